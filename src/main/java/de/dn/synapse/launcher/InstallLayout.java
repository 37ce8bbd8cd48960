/*
 * Maps the install tree below one root to paths, and reads and rewrites the update state in
 * root/state.properties. Paths come from dir and part: a given version resolves into
 * versions/<version>, and no version resolves into the base install. Every read goes to disk
 * afresh through state(). countTry and giveUp each take that fresh Properties, change a few keys
 * and store the whole set again through write, so keys they do not touch survive. restoreBackup is
 * static and works on any two folders, such as the backup path that giveUp returns and a data
 * folder.
 */
package de.dn.synapse.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Der Installationsbaum und sein Updatestand.
 *
 * <pre>
 *   root/server, root/viewer           Grundinstallation
 *   root/versions/&lt;Version&gt;/…        gelegte Versionen
 *   root/state.properties              Updatestand (Launcher und Server schreiben)
 * </pre>
 */
public final class InstallLayout {

    /**
     * Keys of state.properties: current, previous, pending and failed hold version folder names,
     * tries counts the starts of the pending version, backup holds a path that giveUp resolves
     * against root, and failed.reason holds free text.
     */
    private static final String CURRENT  = "current";
    private static final String PREVIOUS = "previous";
    private static final String PENDING  = "pending";
    private static final String TRIES    = "tries";
    private static final String BACKUP   = "backup";
    private static final String FAILED   = "failed";
    private static final String REASON   = "failed.reason";

    private final Path root;

    public InstallLayout(Path root) {
        this.root = root;
    }

    public Path root() {
        return root;
    }

    /** Der Ordner einer Version im Versionsbaum. */
    public Path dir(String version) {
        // Only builds the path, e.g. dir("2.0") gives root/versions/2.0, whether or not that
        // folder exists.
        return root.resolve("versions").resolve(version);
    }

    /** Der Teil {@code server} oder {@code viewer} einer Version, ohne Version der mitgelieferte. */
    public Path part(Optional<String> version, String part) {
        // With no version, "viewer" gives root/viewer; Optional.of("2.0") with "server" gives
        // root/versions/2.0/server.
        return version.map(this::dir).orElse(root).resolve(part);
    }

    /** Die Versionen, die im Versionsbaum stehen. */
    public List<String> installed() {
        Path versions = root.resolve("versions");
        // A missing versions folder means that nothing is installed, not an error.
        if (!Files.isDirectory(versions)) return List.of();
        try (Stream<Path> list = Files.list(versions)) {
            // Plain files are skipped, and names sort as strings, so "10.0" comes before "9.0".
            return list.filter(Files::isDirectory)
                       .map(dir -> dir.getFileName().toString()).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Liest den Stand jedes Mal neu, denn der Server schreibt ihn, während er läuft. */
    public State state() {
        Properties values = new Properties();
        try (InputStream in = Files.newInputStream(root.resolve("state.properties"))) {
            values.load(in);
        } catch (NoSuchFileException missing) {
            // No state file yet: no versions, the base install runs.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // With no file the Properties stay empty, so every version reads as empty and tries as 0;
        // other read errors surface as UncheckedIOException.
        return new State(values);
    }

    /** Die Version, die jetzt läuft: die auf Probe, sonst die aktuelle. */
    public Optional<String> active() {
        State state = state();
        // Pending wins over current; if both are empty the result is empty, which part turns into
        // the base install.
        return state.pendingVersion().or(state::currentVersion);
    }

    /** Zählt einen Start der Version auf Probe. */
    public void countTry() throws IOException {
        State state = state();
        // Reads, adds one and writes back the whole state: with no tries key, 0 becomes 1, and a
        // value that is not a number throws NumberFormatException.
        state.values.setProperty(TRIES, String.valueOf(state.tries() + 1));
        write(state.values);
    }

    /**
     * Gibt die Version auf Probe auf: sie gilt als gescheitert und liegt nicht mehr auf Probe,
     * die aktuelle bleibt.
     *
     * @return die Datensicherung von vor dem Update, falls der Stand eine nennt
     */
    public Optional<Path> giveUp(String reason) throws IOException {
        Properties values = state().values;
        // Needs a pending version: without one, getProperty gives null and setProperty throws
        // NullPointerException before anything is written.
        values.setProperty(FAILED, values.getProperty(PENDING));
        values.setProperty(REASON, reason);
        // current is left as it was, so active() falls back to it afterwards.
        values.remove(PENDING);
        values.remove(TRIES);
        // The backup key is removed, so no later giveUp returns it again; an absolute value comes
        // back unchanged from resolve, while a relative one lands under root.
        Optional<Path> backup = Optional.ofNullable((String) values.remove(BACKUP)).map(root::resolve);
        write(values);
        return backup;
    }

    /** Kopiert jede Datei der Sicherung über die im Datenordner und gibt ihre Zahl zurück. */
    public static int restoreBackup(Path backup, Path home) throws IOException {
        List<Path> files;
        // All files are collected and the walk is closed before any copy. Only regular files
        // count, so an empty backup returns 0, and a missing one makes Files.walk throw.
        try (Stream<Path> walk = Files.walk(backup)) {
            files = walk.filter(Files::isRegularFile).toList();
        }
        for (Path file : files) {
            // The relative path is resolved by its string form, e.g. backup/welt/b.txt becomes
            // home/welt/b.txt. Files in home that the backup lacks stay as they are.
            Path target = home.resolve(backup.relativize(file).toString());
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return files.size();
    }

    private void write(Properties values) throws IOException {
        // Truncates and rewrites state.properties in place with every key that was read before,
        // plus the changes.
        try (OutputStream out = Files.newOutputStream(root.resolve("state.properties"))) {
            values.store(out, "Updatestand");
        }
    }

    /** Ein gelesener Updatestand. */
    public static final class State {

        /**
         * Each state() call builds a fresh Properties, so countTry and giveUp can change it
         * without touching any other State object.
         */
        private final Properties values;

        State(Properties values) {
            this.values = values;
        }

        public Optional<String> currentVersion()  { return version(CURRENT); }
        public Optional<String> previousVersion() { return version(PREVIOUS); }
        public Optional<String> pendingVersion()  { return version(PENDING); }
        public Optional<String> failedVersion()   { return version(FAILED); }

        /** Der rohe Wert, {@code null} ohne Version auf Probe. */
        public String pending() {
            // Unlike pendingVersion, a blank value comes back as it is.
            return values.getProperty(PENDING);
        }

        public int tries() {
            return Integer.parseInt(values.getProperty(TRIES, "0"));
        }

        public String failedReason() {
            return values.getProperty(REASON, "");
        }

        private Optional<String> version(String key) {
            // A blank value counts as absent, so "current=" reads as empty.
            return Optional.ofNullable(values.getProperty(key)).filter(v -> !v.isBlank());
        }
    }
}
