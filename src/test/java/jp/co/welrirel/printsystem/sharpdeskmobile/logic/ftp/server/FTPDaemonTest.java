/*
 * Runs FTPDaemon on the loopback interface and uploads to it with Apache Commons Net's FTPClient,
 * as a scanner would. startServer takes the port, user, password, home folder, bind address and
 * control encoding. The listener's status holds the last command it reported, which the tests use
 * to tell a refused session from a finished upload. Each test stops the server in finally, so the
 * next test can bind the same port again.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;

/** The app's own FTP server takes a scanned page the way an MFP uploads it. */
@RunWith(RobolectricTestRunner.class)
public class FTPDaemonTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void storesAnUploadInTheUsersHomeAndReportsIt() throws Exception {
        File home = temp.newFolder("scan");
        // The home folder is passed with a trailing slash.
        FTPDaemon daemon = FTPDaemon.startServer(4687, "scanuser", "secret",
                home.getAbsolutePath() + "/", InetAddress.getLoopbackAddress(), "UTF-8");
        assertNotNull(daemon);
        try {
            // A refused login that ends in QUIT is not a finished upload.
            FTPClient refused = new FTPClient();
            refused.connect("127.0.0.1", 4687);
            assertFalse(refused.login("scanuser", "wrong"));
            refused.logout();
            refused.disconnect();
            // The pause gives the server thread time to handle the refused session's QUIT before
            // its status is read.
            Thread.sleep(100);
            // An empty status shows the refused session reported nothing, not even its QUIT.
            assertEquals("", daemon.getListner().getStatus());

            FTPClient client = new FTPClient();
            client.connect("127.0.0.1", 4687);
            assertTrue(client.login("scanuser", "secret"));
            client.setFileType(FTP.BINARY_FILE_TYPE);
            // In passive mode the client opens the data connection to the server, so the server
            // never has to connect back.
            client.enterLocalPassiveMode();
            byte[] page = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
            assertTrue(client.storeFile("page1.jpg", new ByteArrayInputStream(page)));
            // The STOR status is already set when storeFile returns.
            assertEquals("STOR", daemon.getListner().getStatus());
            client.logout();
            client.disconnect();

            assertArrayEquals(page, Files.readAllBytes(new File(home, "page1.jpg").toPath()));
            // QUIT reaches the server's thread after logout returns, so it is polled instead of
            // asserted at once.
            HostEvents.until("the QUIT status", () -> "QUIT".equals(daemon.getListner().getStatus()));
        } finally {
            daemon.stopServer();
        }
    }

    @Test
    public void storesAnUploadInAFolderThatTheClientChangesInto() throws Exception {
        File home = temp.newFolder("scan");
        assertTrue(new File(home, "sub").mkdir());
        FTPDaemon daemon = FTPDaemon.startServer(4687, "scanuser", "secret",
                home.getAbsolutePath() + "/", InetAddress.getLoopbackAddress(), "UTF-8");
        try {
            FTPClient client = new FTPClient();
            client.connect("127.0.0.1", 4687);
            assertTrue(client.login("scanuser", "secret"));
            client.enterLocalPassiveMode();
            // The change of working directory must succeed, and the upload then lands relative to
            // it, in home/sub.
            assertTrue(client.changeWorkingDirectory("sub"));
            assertTrue(client.storeFile("page2.jpg", new ByteArrayInputStream(new byte[] {1, 2})));
            client.logout();
            client.disconnect();
            assertTrue(new File(home, "sub/page2.jpg").isFile());
        } finally {
            daemon.stopServer();
        }
    }
}
