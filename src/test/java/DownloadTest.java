/*
 * Runs a local HTTP server with three fixed bodies and checks, through the events a DownloadThread
 * reports to its listener, how each download ends. A whole body must finish with rising progress
 * and a full buffer. A body cut short, or one whose length header disagrees with its size, must
 * end in an error with a null buffer. The server starts once before all tests and stops after
 * them, and every test goes through download() to collect its events.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** DownloadThread against a server this test runs on 127.0.0.1. */
public class DownloadTest {
    static HttpServer server;
    static byte[] pak;

    @BeforeClass
    public static void serve() throws Exception {
        pak = new byte[40000]; // 00 00 9C 40: its middle bytes are over 127 as signed bytes
        // Bytes 0 and 1 stay zero and bytes 2 and 3 are set below to 0x9C40, which is 40000, the
        // array's own length; the loop starts at 4 so it cannot overwrite that header.
        for (int i = 4; i < pak.length; i++) {
            pak[i] = (byte) i;
        }
        pak[2] = (byte) 0x9C;
        pak[3] = 0x40;
        // Only byte 2 is set, so the header's length and the body's real 600 bytes disagree.
        byte[] bad = new byte[600];
        bad[2] = 3; // says 768 bytes
        // Port 0 lets the system pick a free port, which download() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/big.pak", ex -> {
            ex.sendResponseHeaders(200, pak.length);
            ex.getResponseBody().write(pak);
            ex.close();
        });
        server.createContext("/short.pak", ex -> { // says and sends a length of 40,000, ends at 600
            ex.sendResponseHeaders(200, pak.length);
            ex.getResponseBody().write(pak, 0, 600);
            ex.close();
        });
        server.createContext("/bad.pak", ex -> {
            ex.sendResponseHeaders(200, bad.length);
            ex.getResponseBody().write(bad);
            ex.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** Downloads a path and returns the events, each as {id, value}. */
    static List<int[]> download(DownloadThread thread, String path) throws Exception {
        List<int[]> events = new ArrayList<>();
        // The listener is called from the download's own thread, so every access to events locks
        // the list.
        thread.setListener((id, value) -> {
            synchronized (events) {
                events.add(new int[] {id, value});
            }
        });
        thread.startDownload("http://127.0.0.1:" + server.getAddress().getPort() + path);
        // Polls every 20 ms for up to 10 s until the latest event is neither progress nor start,
        // that is, a final one; on timeout the events so far are returned and the asserts fail
        // instead.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (events) {
                if (!events.isEmpty() && events.get(events.size() - 1)[0] != DownloadThread.EVENT_PROGRESS
                        && events.get(events.size() - 1)[0] != DownloadThread.EVENT_START) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        // The extra 100 ms lets any event sent after the final one arrive, so the size checks
        // would count it.
        Thread.sleep(100);
        return events;
    }

    @Test
    public void aPakArrivesWholeWithRisingProgress() throws Exception {
        DownloadThread thread = new DownloadThread();
        List<int[]> events = download(thread, "/big.pak");
        assertArrayEquals(new int[] {DownloadThread.EVENT_START, 0}, events.get(0));
        int last = -1;
        // subList skips the first and last events; starting last at -1 lets the first progress be
        // 0, and each later one must be strictly higher.
        for (int[] e : events.subList(1, events.size() - 1)) {
            assertEquals(DownloadThread.EVENT_PROGRESS, e[0]);
            assertTrue(e[1] > last);
            last = e[1];
        }
        assertEquals(100, last);
        // More than 10 events means at least nine progress steps between start and done.
        assertTrue(events.size() > 10);
        assertArrayEquals(new int[] {DownloadThread.EVENT_DONE, 0}, events.get(events.size() - 1));
        assertArrayEquals(pak, thread.buffer);
    }

    @Test
    public void aBodyWhoseHeaderDisagreesWithItsLengthIsRejected() throws Exception {
        DownloadThread thread = new DownloadThread();
        List<int[]> events = download(thread, "/bad.pak");
        assertArrayEquals(new int[] {DownloadThread.EVENT_START, 0}, events.get(0));
        assertArrayEquals(new int[] {DownloadThread.EVENT_ERROR, DownloadThread.ERROR_CODE}, events.get(1));
        assertEquals(2, events.size());
        assertNull(thread.buffer);
    }

    @Test
    public void aBodyThatEndsBeforeItsLengthIsAnError() throws Exception {
        DownloadThread thread = new DownloadThread();
        List<int[]> events = download(thread, "/short.pak");
        // Only the last event is checked, as progress may be reported for the 600 bytes that do
        // arrive.
        assertArrayEquals(new int[] {DownloadThread.EVENT_ERROR, DownloadThread.ERROR_CODE}, events.get(events.size() - 1));
        assertNull(thread.buffer);
    }
}
