/*
 * Tests splash material downloads into the local caches. The first test gives loadSplashFodders an
 * image order, an H5 zip order and two video orders whose files stopped at 1000 bytes. It waits
 * until each material is cached or finished, then checks the image size, the H5 file, the Range
 * header of the resumes and each video's md5 check. The second test resumes a video against a
 * plain HTTP server that answers 200 with the whole body, and checks the fetcher still ends with
 * the full, valid file.
 */
package com.tencent.tads.fodder;

import static com.tencent.tads.SplashEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;
import com.tencent.ads.AdServer;
import com.tencent.tads.SplashEnv;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.manager.TadExecutor;
import com.tencent.tads.utility.TadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TadFodderFetcherTest {

    /**
     * An order holding only an oid; each test sets the fields for its kind of material.
     */
    static TadOrder order(String oid) {
        TadOrder order = new TadOrder();
        order.oid = oid;
        return order;
    }

    /** A video fetched up to 1000 bytes before, the kept bytes being these. */
    static void halfFetched(String vid, byte[] kept) throws Exception {
        // Creates the cache folder first so the partial file can be written into it.
        File dir = new File(TadVideoManager.get().getFileName(vid)).getParentFile();
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(TadVideoManager.get().getFileName(vid));
        // Only the first 1000 bytes of kept go to disk, so kept must be at least 1000 long.
        out.write(kept, 0, 1000);
        out.close();
        byte[] all = AdServer.video(vid);
        // The record holds the md5 and length of the whole video, so validation compares against
        // the full file, not the partial one.
        TadFodderItem record = new TadFodderItem(vid, AdServer.FODDER + vid + ".mp4", TadUtil.toMd5(new String(all)), all.length);
        // progress 1000 marks where the fetch resumes, and insert stores the record where
        // getRecord finds it.
        record.progress = 1000;
        record.insert();
    }

    @Test
    public void imageVideoAndH5LandInTheCacheAndValidate() throws Exception {
        SplashEnv.init();
        AdServer server = new AdServer();
        try {
            TadOrder image = order("m1");
            // The query sets the served image's size, checked later as 20 by 30.
            image.resourceUrl0 = AdServer.FODDER + "m1.png?w=20&h=30";
            TadOrder h5 = order("m2");
            h5.subType = 2;
            h5.resourceUrl1 = AdServer.FODDER + "m2.zip";
            TadOrder videoA = order("m3");
            videoA.playVid = "vidA";
            TadOrder videoB = order("m4");
            videoB.playVid = "vidB";
            // vidA keeps its real first 1000 bytes, while vidB keeps 1000 zero bytes, so vidB's
            // finished file can't match its md5.
            halfFetched("vidA", AdServer.video("vidA"));
            halfFetched("vidB", new byte[1000]);

            TadExecutor.loadSplashFodders(new ArrayList<TadOrder>(Arrays.asList(image, h5, videoA, videoB)));
            // The H5 cache key is the md5 of the zip URL.
            final String h5Key = TadUtil.toMd5(h5.resourceUrl1);
            // Both video records count as finished; finished does not mean valid, as vidB shows.
            until(() -> TadImageManager.get().validateFile(image.resourceUrl0) && TadH5Manager.get().validateFile(h5Key)
                    && TadFodderItem.getRecord("vidA").isFinished(true) && TadFodderItem.getRecord("vidB").isFinished(true));

            BitmapFactory.Options bounds = TadImageManager.get().decodeBitmapBounds(image.resourceUrl0);
            assertEquals(20, bounds.outWidth);
            assertEquals(30, bounds.outHeight);
            assertTrue(new File(TadH5Manager.get().getFileName(h5Key)).length() > 0);
            // the videos resumed where they stopped
            assertEquals("bytes=1000-", server.await("fodder.l.qq.com/splash/vidA.mp4", null, null, 0).range);
            assertEquals("bytes=1000-", server.await("fodder.l.qq.com/splash/vidB.mp4", null, null, 0).range);
            assertTrue(TadVideoManager.get().validateFile("vidA"));
            // vidB's kept bytes were damaged: its md5 fails and the file is dropped
            assertFalse(TadVideoManager.get().validateFile("vidB"));
            assertFalse(new File(TadVideoManager.get().getFileName("vidB")).exists());
        } finally {
            SplashEnv.flushPings();
            server.stop();
        }
    }

    @Test
    public void aResumeTheServerAnswersWithTheWholeFileIsWrittenFromTheStart() throws Exception {
        SplashEnv.init();
        final byte[] all = AdServer.video("vidC");
        // Port 0 lets the system pick a free port. The handler answers every path with 200 and the
        // full body, whatever Range was asked.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", ex -> {
            ex.sendResponseHeaders(200, all.length);
            ex.getResponseBody().write(all);
            ex.close();
        });
        plain.start();
        try {
            String path = TadVideoManager.get().getFileName("vidC");
            new File(path).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(path);
            out.write(all, 0, 1000);
            out.close();
            TadFodderItem record = new TadFodderItem("vidC", "http://127.0.0.1:" + plain.getAddress().getPort() + "/vidC.mp4",
                    TadUtil.toMd5(new String(all)), all.length);
            record.progress = 1000;
            record.insert();
            // run() on the calling thread, so the results are in place when it returns.
            new TadFodderFetcher(record, path, 1).run();
            // progress equals the full length, not 1000 plus it, and the md5 passes, so the 200
            // body was written from byte 0.
            assertEquals(all.length, record.progress);
            assertTrue(TadVideoManager.get().validateFile("vidC"));
        } finally {
            plain.stop(0);
        }
    }
}
