/*
 * Runs the launcher jar as a separate java process on an install tree that a bash script lays out
 * before each test, then checks the exit code, the console output and the state file it leaves.
 * launch passes each output line to a Console, which may answer with a line written to the
 * process's standard input. answers gives the next scripted input to each line that starts with
 * OsServer, that is, to each server start. Tests chain jobs in order: a server job changes
 * state.properties, and a later status job reads it.
 */
package de.dn.synapse.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Die Aufträge des Launchers, jeder als eigener Prozess auf einem Baum aus stubs/lay-install.sh. */
class LauncherTest {

    @TempDir Path tree;
    /**
     * Extra environment for the launched process, applied after SYNAPSE_HOME and
     * SYNAPSE_JAVA_OPTIONS are removed, so only what a test puts here reaches it.
     */
    private final Map<String, String> env = new HashMap<>();

    @BeforeEach
    void lay() throws Exception {
        // The script path is relative, so the tests must run from the project root. The script
        // gets the running JVM as JAVA_HOME and must exit with 0, or setup fails.
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/lay-install.sh", tree.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        assertEquals(0, builder.start().waitFor());
    }

    @Test
    void serverRestartsAndEndsWithItsCode() throws Exception {
        Path home = tree.resolve("anderswo");
        env.put("SYNAPSE_HOME", home.toString());
        // "restart" and then "exit 4" make two server starts. Splitting with limit -1 keeps
        // trailing empty pieces, so two banners give three pieces, minus one is 2.
        Run run = launch(answers("restart", "exit 4"), "server", "a", "b");
        assertEquals(4, run.exit);
        assertEquals(2, run.out.split("Grundinstallation, Argumente \\[a, b\\], Daten " + home, -1).length - 1);
        assertTrue(run.out.contains("Neustart"));
    }

    @Test
    void confirmedUpdateBecomesCurrent() throws Exception {
        // "confirm\nexit 0" is one answer of two lines for the second start, which is the trial
        // one, so it confirms and then ends with 0.
        Run run = launch(answers("update 2.0", "confirm\nexit 0"), "server");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("Version 2.0 auf Probe"));
        // Without inputs: status must start no server, or next.next() would throw
        // NoSuchElementException.
        String status = launch(answers(), "status").out;
        assertTrue(status.contains("Aktuell:      2.0"));
        assertFalse(status.contains("Auf Probe"));
    }

    @Test
    void failedUpdateIsGivenUpAndDataRestored() throws Exception {
        // With SYNAPSE_HOME unset, the test expects the data folder at tree/daten.
        Path world = Files.createDirectories(tree.resolve("daten")).resolve("welt.txt");
        Files.writeString(world, "alt");
        Iterator<String> next = List.of("update 2.0", "exit 3", "exit 0").iterator();
        // The trial start's banner triggers a write of "neu" before "exit 3" is sent, so the data
        // differs when the launcher gives up. The third start gets "exit 0", and the file must be
        // back to "alt".
        Run run = launch(line -> {
            if (line.contains("auf Probe,")) Files.writeString(world, "neu");
            return line.startsWith("OsServer") ? next.next() : null;
        }, "server");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("Version 2.0 aufgegeben: beendet mit Code 3"));
        assertEquals("alt", Files.readString(world));
        assertTrue(launch(answers(), "status").out.contains("Gescheitert:  2.0"));
    }

    @Test
    void trialRunsOutOfTriesOrFolderAndMissingCurrentFallsBack() throws Exception {
        // The starts are: base gets update, trial gets restart, trial gets restart, base gets exit
        // 0. That makes two base banners, so the split gives three pieces.
        Run run = launch(answers("update 2.0", "restart", "restart", "exit 0"), "server");
        assertTrue(run.out.contains("Version 2.0 aufgegeben: startet nicht (2 Versuche)"));
        assertEquals(3, run.out.split("OsServer \\(Platzhalter\\) Grundinstallation", -1).length);

        // The state names folders that do not exist: pending 9.9 must be given up, and the missing
        // current 8.8 must fall back to the base install.
        Files.writeString(tree.resolve("state.properties"), "current=8.8\npending=9.9\n");
        run = launch(answers("exit 0"), "server");
        assertTrue(run.out.contains("Version 9.9 aufgegeben: Ordner fehlt"));
        assertTrue(run.out.contains("Version 8.8 fehlt - die mitgelieferte startet"));
        assertTrue(run.out.contains("OsServer (Platzhalter) Grundinstallation"));
    }

    @Test
    void viewerRunsActiveVersionOrBase() throws Exception {
        // 2.0 has a viewer but 3.0 only a server. With pending 2.0 the viewer comes from
        // versions/2.0/viewer; with current 3.0 alone, it is expected from the base tree/viewer.
        Path viewer = Files.createDirectories(tree.resolve("versions/2.0/viewer"));
        Files.copy(tree.resolve("viewer/synapse-viewer.jar"), viewer.resolve("synapse-viewer.jar"));
        Files.createDirectories(tree.resolve("versions/3.0/server"));
        Files.writeString(tree.resolve("state.properties"), "current=3.0\npending=2.0\n");
        assertEquals(0, launch(answers(), "viewer", "a", "b").exit);
        Files.writeString(tree.resolve("state.properties"), "current=3.0\n");
        assertEquals(0, launch(answers(), "viewer").exit);

        // Both runs must appear in the one log, so the viewer output is expected to be added to
        // the file, not to replace it.
        String log = Files.readString(tree.resolve("daten/logs/viewer.out.log"));
        assertTrue(log.contains("aus " + viewer + ", Argumente [a, b]"));
        assertTrue(log.contains("aus " + tree.resolve("viewer") + ", Argumente []"));
    }

    @Test
    void statusShowsTheState() throws Exception {
        Files.createDirectories(tree.resolve("versions/1.0"));
        Files.createDirectories(tree.resolve("versions/2.0"));
        // Sets every key, so each status line, including the sorted installed list joined with ",
        // ", must appear.
        Files.writeString(tree.resolve("state.properties"), "current=1.0\nprevious=0.9\npending=2.0\n"
                + "tries=1\nfailed=1.5\nfailed.reason=Ordner fehlt\n");
        String out = launch(answers(), "status").out;
        for (String line : List.of("Aktuell:      1.0", "Vorherige:    0.9", "Auf Probe:    2.0 (1 Versuche)",
                "Gescheitert:  1.5", "Ordner fehlt", "Installiert:  1.0, 2.0")) {
            assertTrue(out.contains(line), line);
        }
    }

    @Test
    void unknownCommandPrintsUsage() throws Exception {
        // "stop" is no command: the test expects exit code 2 and the usage as the first output.
        Run run = launch(answers(), "stop");
        assertEquals(2, run.exit);
        assertTrue(run.out.startsWith("Aufruf: synapse-launcher server|viewer|status"));
    }

    /** Antwortet auf eine Zeile der Konsole mit der nächsten Eingabe, oder mit {@code null}. */
    interface Console {
        /**
         * May throw IOException so that an answer can also write files, as the give-up test does.
         */
        String answer(String line) throws IOException;
    }

    /** Gibt jedem Start des Servers die nächste Eingabe. */
    private static Console answers(String... inputs) {
        // One iterator serves all lines of a single launch; a server start with no input left
        // throws NoSuchElementException out of launch.
        Iterator<String> next = List.of(inputs).iterator();
        return line -> line.startsWith("OsServer") ? next.next() : null;
    }

    /**
     * exit is the launcher's exit code; out is all of its output, standard error included.
     */
    record Run(int exit, String out) { }

    private Run launch(Console console, String... args) throws Exception {
        // Uses the java binary of the JVM that runs the tests.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", tree.resolve("lib/synapse-launcher.jar").toString()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().remove("SYNAPSE_HOME");
        builder.environment().remove("SYNAPSE_JAVA_OPTIONS");
        builder.environment().putAll(env);
        Process process = builder.start();
        // A broken job may never end: after a minute the launcher and its server are killed.
        CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(() -> {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        });
        StringBuilder out = new StringBuilder();
        // Output is read to its end, and each answer is flushed at once because a server waits for
        // it. The input stays open across server starts, so each new server reads its line from
        // the same pipe.
        try (BufferedReader reader = process.inputReader(); Writer input = process.outputWriter()) {
            for (String line; (line = reader.readLine()) != null; ) {
                out.append(line).append('\n');
                String answer = console.answer(line);
                if (answer != null) {
                    input.write(answer + "\n");
                    input.flush();
                }
            }
        }
        // The output has closed by now, so waitFor only collects the exit code.
        return new Run(process.waitFor(), out.toString());
    }
}
