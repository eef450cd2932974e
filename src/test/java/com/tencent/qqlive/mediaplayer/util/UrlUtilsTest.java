/*
 * Drives UrlUtils.sendRequest against an in-process HttpServer whose /getvkey handler echoes back
 * the query it got and its User-Agent header. A Result callback records the status, body, error
 * and thread, then releases a latch. The tests show that a caller on the main looper gets its
 * callback on that looper, while a caller on a plain thread gets it on another thread. They also
 * cover a 404 reply and a refused connection, with their NetworkErrorCodes.
 */
package com.tencent.qqlive.mediaplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.qqlive.mediaplayer.http.FileParams;
import com.tencent.qqlive.mediaplayer.http.TextHttpCallback;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {
    private HttpServer server;
    private String base;

    /** What a callback saw, and on which thread. */
    private static class Result extends TextHttpCallback {
        final CountDownLatch done = new CountDownLatch(1);
        int status = -1;
        String body;
        Throwable error;
        Thread thread;

        Result() {
            super("UTF-8");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            status = statusCode;
            body = responseString;
            thread = Thread.currentThread();
            done.countDown();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            status = statusCode;
            error = throwable;
            thread = Thread.currentThread();
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/getvkey", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                // The reply is QZOutputJson= followed by the raw query, a semicolon and the
                // User-Agent, so one string shows how the parameters were encoded and which header
                // was sent.
                byte[] out = ("QZOutputJson=" + ex.getRequestURI().getQuery() + ";"
                        + ex.getRequestHeaders().getFirst("User-Agent")).getBytes("UTF-8");
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Result send(String url) {
        Result r = new Result();
        // The space in a b is form-encoded as a plus, and charge follows vid in the query.
        FileParams params = new FileParams(Collections.singletonMap("vid", "a b"));
        params.put("charge", 1);
        UrlUtils.sendRequest(RuntimeEnvironment.getApplication(), url,
                new Header[] {new BasicHeader("User-Agent", "qqlive")}, params, null, r);
        return r;
    }

    /** Idles the main looper until the callback ran, for at most 10 s. */
    private static void awaitOnMain(Result r) throws InterruptedException {
        // A callback posted to the main looper runs only when the test idles it; 1000 rounds of 10
        // ms cap the wait at about 10 s.
        for (int i = 0; i < 1000 && r.done.getCount() > 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, r.done.getCount());
    }

    @Test
    public void looperThreadGetsResultOnItsLooper() throws Exception {
        Result r = send(base + "/getvkey");
        awaitOnMain(r);
        assertEquals(200, r.status);
        assertEquals("QZOutputJson=vid=a+b&charge=1;qqlive", r.body);
        // Under Robolectric the test thread is the main looper's thread, so the callback came back
        // to the caller's looper.
        assertSame(Looper.getMainLooper().getThread(), r.thread);

        Result notFound = send(base + "/none");
        awaitOnMain(notFound);
        assertEquals(404, notFound.status);
        // The 404 arrives through onFailure as an HttpResponseException, which toErrorCode maps to
        // -10404.
        assertTrue(notFound.error instanceof HttpResponseException);
        assertEquals(-10404, NetworkErrorCodes.toErrorCode(notFound.error));
    }

    @Test
    public void plainThreadGetsResultOnPoolThread() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        final String refusedUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/getvkey";
        closed.close();
        final Result[] r = new Result[2];
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                r[0] = send(base + "/getvkey");
                r[1] = send(refusedUrl);
            }
        });
        caller.start();
        // The join only waits until both requests are sent; their results come later, so each
        // latch is awaited.
        caller.join(10000);
        assertTrue(r[0].done.await(10, TimeUnit.SECONDS));
        assertEquals(200, r[0].status);
        // stripJsonPrefix takes the QZOutputJson= prefix off the body.
        assertEquals("vid=a+b&charge=1;qqlive", UrlUtils.stripJsonPrefix(r[0].body));
        assertNotSame(Looper.getMainLooper().getThread(), r[0].thread);

        assertTrue(r[1].done.await(10, TimeUnit.SECONDS));
        // A refused connection reports status 0 with a ConnectException, which maps to -10002.
        assertEquals(0, r[1].status);
        assertTrue(r[1].error instanceof ConnectException);
        assertEquals(-10002, NetworkErrorCodes.toErrorCode(r[1].error));
    }
}
