/*
 * Checks how DownloadInfo and FileTypes turn a file name into a type code, a type folder and a
 * free target name. Also checks how DownloadUtils.fetchDownloadInfo reads a ranged response of
 * unknown length. The type tests need no network. The fetch test mounts a temporary sdcard through
 * DeviceStorage and runs its own HttpServer, so it can send a body that never states its size.
 */
package com.dalsavio.app.data.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.dalsavio.app.DeviceStorage;
import com.dalsavio.da.data.file.FileTypes;
import com.dalsavio.da.util.DownloadUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void typeCodesMatchTheSectionsAndFolders() {
        // Position gives the expected code: names[i] must map to i + 1, suffix case is ignored
        // (APK, Mp3), and the unknown xyz falls into the last code, 7.
        String[] names = { "zip", "APK", "mp4", "Mp3", "png", "pdf", "xyz" };
        HashSet<String> folders = new HashSet<String>();
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], i + 1, FileTypes.getCategory(names[i]));
            folders.add(FileTypes.getTypeDirectory(i + 1));
        }
        // Seven distinct folders means no two of the seven codes share a type directory.
        assertEquals(7, folders.size());
        assertEquals(7, FileTypes.getTypeCode("noextension"));
        assertEquals(7, FileTypes.getCategory(null));
        // An unknown suffix has suffix code 0 even though its category is 7.
        assertEquals(0, FileTypes.getSuffixCode("xyz"));
        HashSet<Integer> codes = new HashSet<Integer>();
        for (String suffix : new String[] { "exe", "apk", "pdf" }) {
            codes.add(FileTypes.getSubTypeCode(suffix));
        }
        assertEquals(3, codes.size());
        // The sub-type code of APK equals the suffix code of apk, so case is ignored here too.
        assertEquals(FileTypes.getSuffixCode("apk"), FileTypes.getSubTypeCode("APK"));
    }

    @Test
    public void typeComesFromTheNameAndAdvancingFindsAFreeName() throws Exception {
        DownloadInfo info = new DownloadInfo();
        // A fresh info with no name reports the fallback type 7.
        assertEquals(7, info.getType());
        // Runs before any path or name is set; the test only needs it not to throw.
        info.advanceFileIndex();
        info.setPath(folder.getRoot().getAbsolutePath());
        info.setFileName("Setup.APK");
        assertEquals("apk", info.getSuffix());
        // The suffix and type follow setFileName: Setup.APK gives suffix apk and type 2.
        assertEquals(2, info.getType());

        info.setFileName("a.zip");
        File dir = new File(DownloadUtils.getDownloadDir(info));
        // The download folder is the chosen path plus the folder of type 1, the zip type.
        assertEquals(new File(folder.getRoot(), FileTypes.getTypeDirectory(1)), dir);
        dir.mkdirs();
        new File(dir, "a.zip").createNewFile();
        new File(dir, "a(1).zip").createNewFile();
        // With a.zip and a(1).zip taken, advancing picks a(2).zip. The type stays 1 because the
        // suffix is unchanged.
        info.advanceFileIndex();
        assertEquals("a(2).zip", info.getFileName());
        assertEquals(1, info.getType());
        assertFalse(new File(DownloadUtils.getTargetFilePath(info)).exists());
    }

    /** A server that streams a file of unknown size: 206 without Content-Length, total "*". */
    @Test
    public void fetchTakesAnUnknownTotalAndClosesItsConnection() throws Exception {
        DeviceStorage.mount(folder.newFolder("sdcard"), false);
        CountDownLatch bodyEnded = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.zip", exchange -> {
            // A 206 whose Content-Range total is * and whose length argument is 0, a chunked body,
            // leaves the client no size to read.
            exchange.getResponseHeaders().set("Content-Range", "bytes 0-67108863/*");
            exchange.sendResponseHeaders(206, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 64 << 20 is 67,108,864 bytes, which matches the 0-67108863 range above.
                out.write(new byte[64 << 20]);
            } finally {
                bodyEnded.countDown();
            }
        });
        server.start();
        try {
            DownloadInfo info = DownloadUtils.fetchDownloadInfo(RuntimeEnvironment.getApplication(),
                    Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/a.zip"));
            // -1 is the total for a size the response never gives; range support is still taken
            // from the 206.
            assertEquals(-1, info.getTotal());
            assertTrue(info.isRangeSupported());
            assertEquals("a.zip", info.getFileName());
            // The server's write ends only when the client reads the 64 MB or closes the socket.
            assertTrue(bodyEnded.await(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
