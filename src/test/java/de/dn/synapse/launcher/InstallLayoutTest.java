/*
 * Checks InstallLayout on a fresh JUnit temporary folder per test: giving up a trial version,
 * restoring a backup over data, and resolving paths when neither state nor versions exist.
 */
package de.dn.synapse.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallLayoutTest {

    @TempDir Path root;

    @Test
    void giveUpRecordsFailureKeepsCurrentAndHandsBackBackup() throws Exception {
        // Pending 2.0 after one try, with an absolute backup path; giveUp must hand that path back
        // unchanged.
        Files.writeString(root.resolve("state.properties"),
                "current=1.0\npending=2.0\ntries=1\nbackup=" + root.resolve("sicherung") + "\n");
        InstallLayout layout = new InstallLayout(root);
        assertEquals(Optional.of(root.resolve("sicherung")), layout.giveUp("kaputt"));
        InstallLayout.State state = layout.state();
        assertEquals(Optional.empty(), state.pendingVersion());
        assertEquals(0, state.tries());
        assertEquals(Optional.of("2.0"), state.failedVersion());
        assertEquals("kaputt", state.failedReason());
        // Once pending is removed, active falls back to current 1.0.
        assertEquals(Optional.of("1.0"), layout.active());
    }

    @Test
    void restoreBackupCopiesEveryFileOverTheData() throws Exception {
        Path backup = root.resolve("sicherung");
        Files.createDirectories(backup.resolve("welt"));
        Files.writeString(backup.resolve("a.txt"), "alt");
        Files.writeString(backup.resolve("welt/b.txt"), "alt");
        Path home = Files.createDirectories(root.resolve("daten"));
        // home has an a.txt to be overwritten and no welt folder, so the restore must create it;
        // the two regular files give the count 2.
        Files.writeString(home.resolve("a.txt"), "neu");
        assertEquals(2, InstallLayout.restoreBackup(backup, home));
        assertEquals("alt", Files.readString(home.resolve("a.txt")));
        assertEquals("alt", Files.readString(home.resolve("welt/b.txt")));
    }

    @Test
    void partOfNoVersionIsTheBaseInstall() {
        InstallLayout layout = new InstallLayout(root);
        assertEquals(root.resolve("viewer"), layout.part(Optional.empty(), "viewer"));
        assertEquals(root.resolve("versions/2.0/server"), layout.part(Optional.of("2.0"), "server"));
        // With no versions folder at all, the result is an empty list, not an exception.
        assertTrue(layout.installed().isEmpty());
    }
}
