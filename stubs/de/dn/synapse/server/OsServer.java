/*
 * Platzhalter (Stand-in) für den Server, der nicht Teil dieses Projekts ist. Er tut nur, was der
 * Launcher von ihm erwartet: Neustart, Bestätigung und Update über den Updatestand.
 */
package de.dn.synapse.server;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Stream;

public final class OsServer {

    public static void main(String[] args) throws Exception {
        String version = System.getenv().getOrDefault("SYNAPSE_VERSION", "");
        String trial   = System.getenv().getOrDefault("SYNAPSE_UPDATE_TRIAL", "");
        Path   home    = Path.of(System.getenv("SYNAPSE_HOME"));
        System.out.println("OsServer (Platzhalter) " + (version.isEmpty() ? "Grundinstallation" : "Version " + version)
                + (trial.isEmpty() ? "" : " auf Probe") + ", Argumente " + Arrays.toString(args) + ", Daten " + home);
        // The console is shared with the next server the launcher starts: read it unbuffered.
        InputStream console = new FileInputStream(FileDescriptor.in);
        for (String line; (line = readLine(console)) != null; ) {
            String[] words = line.strip().split("\\s+");
            switch (words[0]) {
                case "restart" -> System.exit(75);
                case "exit" -> System.exit(Integer.parseInt(words[1]));
                case "confirm" -> confirm();
                case "update" -> update(words[1], home);
                default -> System.out.println("restart | confirm | update V | exit N");
            }
        }
        System.exit(0);
    }

    private static void confirm() throws IOException {
        Properties state = read();
        String pending = (String) state.remove("pending");
        if (pending == null) { System.out.println("Nichts auf Probe"); return; }
        state.setProperty("previous", state.getProperty("current", ""));
        state.setProperty("current", pending);
        state.remove("tries");
        state.remove("backup");
        write(state);
        System.out.println("Version " + pending + " bestätigt");
    }

    /** Legt die Version als Kopie dieser an, sichert die Daten und gibt sie zur Probe. */
    private static void update(String version, Path home) throws Exception {
        Path part = Path.of(OsServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().getParent();
        Path target = root().resolve("versions").resolve(version);
        copy(part.resolve("server"), target.resolve("server"));
        copy(part.resolve("viewer"), target.resolve("viewer"));
        Path backup = root().resolve("backups").resolve(version + "-" + System.currentTimeMillis());
        Files.createDirectories(backup);
        try (Stream<Path> files = Files.list(home)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.getFileName().toString().equals("logs")) copy(file, backup.resolve(file.getFileName()));
            }
        }
        Properties state = read();
        state.setProperty("pending", version);
        state.setProperty("tries", "0");
        state.setProperty("backup", backup.toString());
        write(state);
        System.out.println("Version " + version + " gelegt, Daten gesichert in " + backup);
        System.exit(75);
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.exists(from)) return;
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path file : (Iterable<Path>) walk::iterator) {
                Path copy = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Path root() {
        return Path.of(System.getenv("SYNAPSE_INSTALL"));
    }

    private static Properties read() throws IOException {
        Properties state = new Properties();
        Path file = root().resolve("state.properties");
        if (Files.exists(file)) try (InputStream in = Files.newInputStream(file)) { state.load(in); }
        return state;
    }

    /** Schreibt über eine Zwischendatei, damit der Launcher nie eine halbe Datei liest. */
    private static void write(Properties state) throws IOException {
        Path file = root().resolve("state.properties");
        Path next = file.resolveSibling("state.properties.neu");
        try (OutputStream out = Files.newOutputStream(next)) { state.store(out, "Updatestand"); }
        Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
