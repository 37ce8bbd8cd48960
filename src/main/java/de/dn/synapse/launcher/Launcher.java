/*
 * Starts the server or the viewer as a child JVM from a versioned install tree, and supervises the
 * server across restarts and trial updates. main picks the mode from the first argument, resolves
 * the install root and the data home, opens an appending launcher log and dispatches. runServer
 * loops over the layout state: it abandons a pending trial version that has failed its start limit
 * or lacks a server folder, starts the child process, waits for it (with a deadline while on
 * trial), and then restarts, rolls back through fail, or returns the exit code. say reports each
 * step to both the console and launcher.log.
 */
package de.dn.synapse.launcher;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Startet die Software aus dem Versionsbaum.
 *
 * <pre>
 *   synapse-launcher server [args …]   startet die aktuelle Version,
 *                                      fasst den Neustart auf und macht bei
 *                                      schadhaftem Update zurück
 *   synapse-launcher viewer [args …]   startet die aktuelle Version
 *   synapse-launcher status            zeigt, was läuft
 * </pre>
 *
 * <p><b>Neustart</b> – der Server beendet sich mit {@value #RESTART}, der
 * Launcher startet ihn neu.
 *
 * <p><b>Prüfzeit</b> – eine frisch gelegte Version bekommt
 * {@value #CONFIRM_MINUTES} Minuten, um sich zu bestätigen. Bestätigt sie sich
 * nicht oder endet sie falsch, wird sie aufgegeben.
 */
public final class Launcher {

    /**
     * Exit code a server uses to ask for a relaunch; runServer loops on it, and an unconfirmed
     * trial that ends with it is restarted rather than given up.
     */
    public static final int    RESTART         = 75;
    /**
     * Confirmation window used by await; once it passes, the trial process is terminated and
     * TIMED_OUT is reported.
     */
    public static final long   CONFIRM_MINUTES = 10;

    private final InstallLayout layout;
    private final Path          home;
    private final Path          java;
    private final PrintWriter   log;

    /**
     * All collaborators are passed in; the log writer belongs to main's try-with-resources and is
     * never closed here.
     */
    Launcher(InstallLayout layout, Path home, Path javaPath, PrintWriter log) {
        this.layout = layout;
        this.home   = home;
        this.java   = javaPath;
        this.log    = log;
    }

    /** Einstieg. */
    public static void main(String[] args) throws Exception {
        // With no arguments the mode is server with an empty rest; for example "viewer -x" gives
        // what="viewer" and rest=["-x"].
        String   what = args.length == 0 ? "server" : args[0];
        String[] rest = args.length == 0 ? new String[0]
                                         : Arrays.copyOfRange(args, 1, args.length);

        InstallLayout layout = new InstallLayout(installRoot());
        Path          home   = dataHome(layout.root());
        // The logs folder must exist before the writer opens, because CREATE makes the file but
        // not its parent directories; the viewer redirects also write here.
        Files.createDirectories(home.resolve("logs"));
        Path javaPath = Path.of(System.getProperty("java.home"), "bin",
                windows() ? "java.exe" : "java");

        // Autoflush on println pushes each log line to disk at once, which matters because
        // System.exit below ends the JVM without running the close of this block.
        try (PrintWriter log = new PrintWriter(Files.newBufferedWriter(
                home.resolve("logs").resolve("launcher.log"),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND), true)) {

            Launcher launcher = new Launcher(layout, home, javaPath, log);
            switch (what) {
                case "server" -> System.exit(launcher.runServer(rest));
                case "viewer" -> System.exit(launcher.runViewer(rest));
                case "status" -> launcher.printStatus();
                default -> {
                    System.err.println(
                            "Aufruf: synapse-launcher server|viewer|status [Argumente]");
                    // Exit code 2 marks an unknown mode.
                    System.exit(2);
                }
            }
        }
    }

    // ──────────────────────────── Server ────────────────────────────────────

    /**
     * Fährt den Server, so oft er sich selbst neu starten oder die Version
     * gewechselt haben will.
     */
    int runServer(String[] args) throws IOException, InterruptedException {
        while (true) {
            InstallLayout.State state = layout.state();
            Optional<String> trial = state.pendingVersion();

            // Liegt eine Version zum Bewähren, deren Starten schon zu oft
            // versagt hat, zurück, bevor sie überhaupt läuft.
            if (trial.isPresent() && state.tries() >= 2) {
                fail(trial.get(), "startet nicht (" + state.tries() + " Versuche)");
                // continue rereads the state, so after giveUp the loop proceeds with whatever
                // version the layout now reports.
                continue;
            }

            // Fehlt der Serverordner der Probeversion, wird sie aufgegeben.
            if (trial.isPresent() && !Files.isDirectory(layout.dir(trial.get()).resolve("server"))) {
                fail(trial.get(), "Ordner fehlt");
                continue;
            }

            if (trial.isPresent()) layout.countTry();
            // A trial version takes precedence; currentVersion is only consulted when no trial is
            // pending.
            Optional<String> version = trial.or(state::currentVersion);

            // Steht die Version nicht da, startet die mitgelieferte.
            if (version.isPresent()
                    && !Files.isDirectory(layout.dir(version.get()).resolve("server"))) {
                say("Version " + version.get() + " fehlt – die mitgelieferte startet");
                // An empty version makes serverCommand start the bundled base installation and
                // environment pass an empty SYNAPSE_VERSION.
                version = Optional.empty();
            }

            say("Server startet: "
                    + version.map(v -> "Version " + v).orElse("Grundinstallation")
                    + (trial.isPresent() ? " (auf Probe)" : ""));
            Process process = start(serverCommand(version, args),
                                    environment(version, trial));
            int exit = await(process, trial);

            // Ist die Probeversion noch unbestätigt, zählt ihr Ende als
            // Neustart oder als Scheitern.
            if (trial.isPresent() && trial.get().equals(layout.state().pending())) {
                if (exit == RESTART) {
                    say("Version " + trial.get() + " startet vor der Bestätigung neu");
                } else {
                    fail(trial.get(), exit == TIMED_OUT
                            ? "bestätigt sich nicht" : "beendet mit Code " + exit);
                }
                continue;
            }

            if (exit == RESTART) { say("Neustart"); continue; }
            say("Server beendet (Code " + exit + ")");
            return exit;
        }
    }

    /** Prozesscode für „hat sich nicht gemeldet". */
    static final int TIMED_OUT = -75;

    private int await(Process process, Optional<String> trial)
            throws InterruptedException {
        // Outside a trial there is no deadline.
        if (trial.isEmpty()) return process.waitFor();
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(CONFIRM_MINUTES);
        // Polls every 2 seconds, rereading the state each time; with 10 minutes that is about 300
        // polls before the deadline.
        while (!process.waitFor(2, TimeUnit.SECONDS)) {
            // Hat sich unterdessen gemeldet? Dann ist die Prüfzeit beendet.
            if (!trial.get().equals(layout.state().pending())) return process.waitFor();
            if (System.nanoTime() > deadline) {
                say("Version " + trial.get() + " bestätigt sich nicht – wird beendet");
                // destroy asks for normal termination first; only after a 20 second grace period
                // is the process killed forcibly.
                process.destroy();
                if (!process.waitFor(20, TimeUnit.SECONDS)) {
                    process.destroyForcibly().waitFor();
                }
                return TIMED_OUT;
            }
        }
        // Reached when the process ended within a poll interval.
        return process.exitValue();
    }

    /** Meldet eine Version ab und holt, was sie angerichtet hat, zurück. */
    private void fail(String version, String reason) throws IOException {
        say("Version " + version + " aufgegeben: " + reason + " – zurück zur vorherigen");
        // giveUp may return a backup from before the update; its files are restored into the data
        // home and counted for the message.
        Optional<Path> backup = layout.giveUp(reason);
        if (backup.isPresent()) {
            int files = InstallLayout.restoreBackup(backup.get(), home);
            say("Daten von vor dem Update zurückgeholt (" + files
                    + " Dateien aus " + backup.get() + ")");
        }
    }

    /** Wie der Server von dieser Version aus startet. */
    List<String> serverCommand(Optional<String> version, String[] args) {
        Path server = layout.part(version, "server");
        List<String> command = new ArrayList<>();
        command.add(java.toString());
        command.add("-Dfile.encoding=UTF-8");
        // The extra options are split on runs of whitespace, so "-Xmx2g  -Dx=1" becomes two
        // arguments, and a quoted value containing spaces is not kept together; they go before -cp
        // so the JVM reads them as its own options.
        String extra = System.getenv("SYNAPSE_JAVA_OPTIONS");
        if (extra != null && !extra.isBlank()) {
            command.addAll(Arrays.asList(extra.strip().split("\\s+")));
        }
        command.add("-cp");
        // The lib wildcard reaches the JVM literally, since ProcessBuilder uses no shell, and the
        // JVM expands it to the jars in that folder; the separator is ";" on Windows and ":"
        // elsewhere.
        command.add(server.resolve("synapse-server.jar") + File.pathSeparator
                + server.resolve("lib") + File.separator + "*");
        command.add("de.dn.synapse.server.OsServer");
        // Arguments after the main class are passed to the server itself.
        command.addAll(Arrays.asList(args));
        return command;
    }

    /** Umgebung für den Serverprozess. */
    private Map<String, String> environment(Optional<String> version,
                                            Optional<String> trial) {
        // Map.of rejects null values, so absent versions are given as empty strings.
        return Map.of(
                "SYNAPSE_RESTART",       "exit",
                "SYNAPSE_INSTALL",       layout.root().toString(),
                "SYNAPSE_VERSION",       version.orElse(""),
                "SYNAPSE_UPDATE_TRIAL",  trial.orElse(""),
                "SYNAPSE_HOME",          home.toString());
    }

    // ──────────────────────────── Viewer ────────────────────────────────────

    int runViewer(String[] args) throws IOException, InterruptedException {
        // The viewer neither uses trial handling nor a restart loop; it simply takes the active
        // version.
        Optional<String> version = layout.active();
        // Fehlt der Viewer in dieser Version, startet der mitgelieferte.
        if (version.isPresent()
                && !Files.isDirectory(layout.dir(version.get()).resolve("viewer"))) {
            version = Optional.empty();
        }
        Path viewer = layout.part(version, "viewer");
        List<String> command = new ArrayList<>(List.of(
                java.toString(),
                "--add-exports=java.desktop/sun.awt=ALL-UNNAMED",
                "--add-exports=java.desktop/sun.java2d=ALL-UNNAMED",
                "-cp", viewer.resolve("synapse-viewer.jar") + File.pathSeparator
                 + viewer.resolve("lib") + File.separator + "*",
                "de.dn.synapse.viewer.ViewerMain"));
        command.addAll(Arrays.asList(args));
        // Standard output and standard error go to separate appending files in the logs folder.
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(
                        home.resolve("logs").resolve("viewer.out.log").toFile()))
                .redirectError(ProcessBuilder.Redirect.appendTo(
                        home.resolve("logs").resolve("viewer.log").toFile()));
        builder.environment().put("SYNAPSE_HOME", home.toString());
        // The viewer's exit code is passed on by main to System.exit.
        return builder.start().waitFor();
    }

    // ──────────────────────────── Status ────────────────────────────────────

    void printStatus() {
        // The state is read once, so every line below reflects the same snapshot.
        InstallLayout.State state = layout.state();
        System.out.println("Installation: " + layout.root());
        System.out.println("Daten:        " + home);
        System.out.println("Aktuell:      " + state.currentVersion().orElse("Grundinstallation"));
        state.previousVersion().ifPresent(v -> System.out.println("Vorherige:    " + v));
        state.pendingVersion().ifPresent(v ->
                System.out.println("Auf Probe:    " + v + " (" + state.tries() + " Versuche)"));
        state.failedVersion().ifPresent(v ->
                System.out.println("Gescheitert:  " + v + " – " + state.failedReason()));
        System.out.println("Installiert:  " + String.join(", ", layout.installed()));
    }

    // ──────────────────────────── Ablauf ────────────────────────────────────

    private Process start(List<String> command, Map<String, String> environment)
            throws IOException {
        // The server shares the launcher's console; the given variables are added on top of the
        // inherited environment.
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        builder.environment().putAll(environment);
        return builder.start();
    }

    /** Eine Zeile ins Launcherlog und, in Umschrift, auf die Konsole. */
    private void say(String line) {
        // The log keeps the timestamp and the original characters in UTF-8, while the console gets
        // an unstamped, transliterated line.
        String stamped = LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "  " + line;
        System.out.println("  [Launcher] " + plain(line));
        log.println(stamped);
    }

    /** Ersetzt Umlaute, ß und Gedankenstrich durch Umschrift. */
    static String plain(String text) {
        // For example "Prüfzeit – groß" becomes "Pruefzeit - gross".
        return text.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
                   .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue")
                   .replace("ß", "ss").replace("–", "-");
    }

    // ──────────────────────────── Pfade ─────────────────────────────────────

    static Path installRoot() throws URISyntaxException {
        // A non-blank synapse.install property wins; otherwise the root is derived from where the
        // launcher classes were loaded.
        String set = System.getProperty("synapse.install");
        if (set != null && !set.isBlank()) return Path.of(set);
        Path source = Path.of(
                Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // For a jar at /x/lib/launcher.jar this gives dir=/x/lib and root=/x; a class folder
        // /x/classes likewise gives /x, and a dir without a parent is used as is.
        Path dir = Files.isDirectory(source) ? source : source.getParent();
        return dir.getParent() == null ? dir : dir.getParent();
    }

    static Path dataHome(Path root) {
        // A non-blank SYNAPSE_HOME is made absolute; otherwise the data lives in the "daten"
        // folder under the install root.
        String set = System.getenv("SYNAPSE_HOME");
        return set != null && !set.isBlank()
                ? Path.of(set).toAbsolutePath() : root.resolve("daten");
    }

    private static boolean windows() {
        // The empty default avoids null when os.name is unset; the check is a case-insensitive
        // prefix match.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
