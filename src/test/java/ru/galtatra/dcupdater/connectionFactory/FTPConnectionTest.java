/*
 * Tests FTPConnection against an in-memory FakeFtpServer that is started fresh for each test, with
 * a Unix-style fake file system. Each test logs in through connected, which asserts that connect
 * succeeded. Results are checked through the IConnection return values and also by reading the
 * fake file system directly. Local files come from a JUnit TemporaryFolder filled with fixed
 * bytes.
 */
package ru.galtatra.dcupdater.connectionFactory;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FTPConnectionTest {
    /**
     * Mixes zero, 0xff, CR and LF bytes, so the exact comparisons fail if a transfer rewrites line
     * endings or alters bytes.
     */
    private static final byte[] BYTES = {'P', 'K', 3, 4, '\n', 0, (byte) 0xff, '\r', '\n'};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final FakeFtpServer server = new FakeFtpServer();
    private final UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();

    @Before
    public void startServer() {
        // Port 0 lets the server pick a free port, which connected reads back through
        // getServerControlPort.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("user", "secret", "/"));
        // The anonymous account backs the null-username login checked at the start of the connect
        // test.
        server.addUserAccount(new UserAccount("anonymous", "anonymous", "/"));
        // The root directory must exist, because both accounts use "/" as their home.
        fileSystem.add(new DirectoryEntry("/"));
        server.setFileSystem(fileSystem);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private IConnection connected(String username, String password) {
        IConnection connection = new FTPConnection("ftp://localhost", server.getServerControlPort(), username, password);
        assertTrue(connection.connect());
        return connection;
    }

    private File localZip() throws Exception {
        File local = temp.newFile();
        Files.write(local.toPath(), BYTES);
        return local;
    }

    @Test
    public void connectLogsInByAccountOrAnonymouslyAndRefusesWrongPassword() {
        connected("user", "secret");
        connected(null, "secret");
        assertFalse(new FTPConnection("localhost", server.getServerControlPort(), "user", "wrong").connect());
    }

    @Test
    public void uploadCreatesRemoteFoldersAndRefusesOtherNamesOrMissingFile() throws Exception {
        // Random UUID names keep remote files distinct, and each name ends in "_<n>.zip", unlike
        // the notes.txt name that upload must refuse.
        String remote = "/updates/dc1/" + UUID.randomUUID() + "_1.zip";
        String second = "/updates/dc2/" + UUID.randomUUID() + "_2.zip";
        IConnection connection = connected("user", "secret");
        assertTrue(connection.upload(localZip().getPath(), remote));
        assertTrue(connection.upload(localZip().getPath(), second));
        // Reads the fake file system directly, so the check does not depend on download.
        assertArrayEquals(BYTES, ((FileEntry) fileSystem.getEntry(remote)).createInputStream().readAllBytes());
        assertTrue(fileSystem.exists(second));
        // Fresh connections are used here so that one refused upload cannot affect the next check.
        assertFalse(connected("user", "secret").upload(localZip().getPath(), "/updates/dc1/notes.txt"));
        assertFalse(connected("user", "secret").upload(temp.getRoot() + "/missing.zip", remote));
    }

    @Test
    public void downloadCreatesLocalFoldersAndGivesNullForMissingFile() throws Exception {
        FileEntry entry = new FileEntry("/updates/a_1.zip");
        entry.setContents(BYTES);
        fileSystem.add(entry);
        IConnection connection = connected("user", "secret");
        assertTrue(connection.upload(localZip().getPath(), "/updates/dc1/" + UUID.randomUUID() + "_1.zip"));
        // The "new" folder does not exist yet, so download has to create the local parent folders.
        File local = connection.download("/updates/a_1.zip", temp.getRoot() + "/new/a_1.zip");
        assertArrayEquals(BYTES, Files.readAllBytes(local.toPath()));
        // A relative local path lands in the working directory, and delete both cleans up and
        // proves that the file was written.
        assertTrue(connection.download("/updates/a_1.zip", "a_1.zip").delete());
        assertNull(connection.download("/updates/missing.zip", temp.getRoot() + "/missing.zip"));
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        IConnection connection = connected("user", "secret");
        connection.disconnect();
        // After disconnect, upload reports false instead of throwing.
        assertFalse(connection.upload(localZip().getPath(), "/updates/" + UUID.randomUUID() + "_1.zip"));
    }
}
