/*
 * Tests HttpDownload against a JDK HttpServer on a free loopback port, with one handler per server
 * behaviour: ranged serving, ignoring Range, 404, no Content-Length, a first failure and then
 * success, and a body that stalls. Each test creates a download with HttpDownload.create and
 * usually runs it through finish, which calls start and polls isDone. It then checks the save
 * file, the ".tmp" file beside it, the byte counters, getError, and the Range headers gathered in
 * ranges. The release latch keeps the /slow handler blocked until a test or stop() counts it down.
 */
package com.zenlelix.t3game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpDownloadTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final byte[] data = new byte[10000];
    /**
     * The Range header of each /file and /whole request, in order of arrival (null when absent);
     * /flaky also adds "500" here to remember that it has already failed once.
     */
    private final List<String> ranges = new ArrayList<>();
    /**
     * Keeps the /slow handler parked after its first 100 bytes. stop() always counts it down, so
     * no handler thread stays blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private File save;

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + 7);
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file", this::serveFile);
        server.createContext("/whole", ex -> { ranges.add(ex.getRequestHeaders().getFirst("Range")); send(ex, 200, data, data.length); });
        // A length of -1 tells the JDK server that the response has no body.
        server.createContext("/missing", ex -> send(ex, 404, new byte[0], -1));
        // A length of 0 makes the JDK server send the body chunked, so the reply carries no
        // Content-Length header.
        server.createContext("/chunked", ex -> send(ex, 200, data, 0));
        // The first request gets a 500. Every later one is served like /file, because ranges is no
        // longer empty.
        server.createContext("/flaky", ex -> { if (ranges.isEmpty()) { ranges.add("500"); send(ex, 500, new byte[0], -1); } else serveFile(ex); });
        server.createContext("/slow", ex -> {
            // Announces all 10000 bytes but writes only 100 and then blocks, so the client sees a
            // stalled read rather than an end of stream.
            ex.sendResponseHeaders(200, data.length);
            OutputStream out = ex.getResponseBody();
            out.write(data, 0, 100);
            out.flush();
            try { release.await(); } catch (InterruptedException ignored) { }
            ex.close();
        });
        server.start();
        save = new File(folder.getRoot(), "save.bin");
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    private void serveFile(HttpExchange ex) throws java.io.IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(range);
        // The start offset is found by stripping every non-digit, so "bytes=8192-" gives 8192 and
        // a missing header gives 0.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // A non-zero start is answered with 206 and a Content-Range such as "bytes
        // 8192-9999/10000", plus a body of the remaining 1808 bytes.
        if (from > 0) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        send(ex, from > 0 ? 206 : 200, Arrays.copyOfRange(data, from, data.length), data.length - from);
    }

    /**
     * length is the declared Content-Length: -1 means no body and 0 means chunked. The given body
     * is always written, and close ends the exchange.
     */
    private static void send(HttpExchange ex, int code, byte[] body, long length) throws java.io.IOException {
        ex.sendResponseHeaders(code, length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static HttpDownload finish(HttpDownload download) throws InterruptedException {
        download.start();
        // Polls for up to about 5 seconds (500 polls of 10 ms); the assert fails the test if the
        // download is still running.
        for (int i = 0; i < 500 && !download.isDone(); i++) Thread.sleep(10);
        assertTrue(download.isDone());
        return download;
    }

    private File tmpWith(byte[] head) throws Exception {
        // The partial file is expected at the save path plus ".tmp"; resuming tests seed it here
        // before starting.
        File tmp = new File(save.getPath() + ".tmp");
        tmp.getParentFile().mkdirs();
        Files.write(tmp.toPath(), head);
        return tmp;
    }

    @Test
    public void wholeDownloadAppearsAtSavePathWithServedBytes() throws Exception {
        HttpDownload download = finish(HttpDownload.create(url("/file"), save.getPath(), false));
        assertNull(download.getError());
        assertArrayEquals(data, Files.readAllBytes(save.toPath()));
        assertFalse(new File(save.getPath() + ".tmp").exists());
        assertEquals(10000, download.getCurrentBytes());
        assertEquals(10000, download.getTotalBytes());
        assertEquals(10000, download.getDownloadBytes());
    }

    @Test
    public void resumeRequestsFromThe4096BoundaryOfTheTmpFile() throws Exception {
        // The tmp file holds 10000 bytes with the last 1808 zeroed. The download should resume at
        // 8192, the largest multiple of 4096 within 10000, fetch only the 1808 bytes after it and
        // replace the zeros. The total still reports 10000.
        byte[] head = Arrays.copyOf(data, 10000);
        Arrays.fill(head, 8192, 10000, (byte) 0);
        tmpWith(head);
        HttpDownload download = finish(HttpDownload.create(url("/file"), save.getPath(), true));
        assertEquals(List.of("bytes=8192-"), ranges);
        assertEquals(10000, download.getTotalBytes());
        assertEquals(1808, download.getDownloadBytes());
        assertArrayEquals(data, Files.readAllBytes(save.toPath()));
    }

    @Test
    public void serverIgnoringRangeIsWrittenFromZero() throws Exception {
        // An all-zero tmp file still leads to a request for bytes=8192-. /whole answers 200 with
        // the whole body, and the final file equals data only if that body was written from offset
        // 0 and not appended at 8192.
        tmpWith(new byte[10000]);
        HttpDownload download = finish(HttpDownload.create(url("/whole"), save.getPath(), true));
        assertEquals(List.of("bytes=8192-"), ranges);
        assertEquals(10000, download.getTotalBytes());
        assertArrayEquals(data, Files.readAllBytes(save.toPath()));
    }

    @Test
    public void existingSaveFileCompletesAtOnceWithoutRequest() throws Exception {
        save.getParentFile().mkdirs();
        // An existing save file counts as finished: start() completes without polling, reports the
        // file's 1234 bytes as both current and total, and sends no request.
        Files.write(save.toPath(), new byte[1234]);
        HttpDownload download = HttpDownload.create(url("/file"), save.getPath(), true);
        download.start();
        assertTrue(download.isDone());
        assertNull(download.getError());
        assertEquals(1234, download.getCurrentBytes());
        assertEquals(1234, download.getTotalBytes());
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void httpErrorsAndMalformedUrl() throws Exception {
        // A 404 becomes "http: 404", and a chunked reply without Content-Length is an error too;
        // neither leaves a save file.
        assertEquals("http: 404", finish(HttpDownload.create(url("/missing"), save.getPath(), false)).getError());
        assertEquals("http: Content-Length is null.", finish(HttpDownload.create(url("/chunked"), save.getPath(), false)).getError());
        assertFalse(save.exists());
        List<String> errors = new ArrayList<>();
        // Collects what create logs as errors, then passes null back to setLogger after the call.
        HttpDownload.setLogger(new HttpDownload.HttpDownloadLogger() {
            public void log(String value) { }
            public void logError(String value) { errors.add(value); }
        });
        // For a URL without a scheme, create returns null instead of throwing, and it logs one
        // error that starts with the MalformedURLException message "no protocol".
        assertNull(HttpDownload.create("not a url", save.getPath(), false));
        HttpDownload.setLogger(null);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("HttpDownload: no protocol"));
    }

    private static boolean isOpen(File file) throws Exception {
        // Works only on Linux. Each entry in /proc/self/fd is a symbolic link to something this
        // process holds open, so a match means a handle on the file is still open. An fd closed
        // between listing and reading throws, and it is skipped.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(file.toPath().toAbsolutePath())) return true;
                } catch (java.io.IOException closedMeanwhile) { }
            }
        }
        return false;
    }

    @Test
    public void errorsCloseTheTmpFileAndLeaveTheDownloadRestartable() throws Exception {
        // The first run of /flaky ends with "http: 500". Running the same object again succeeds
        // and leaves the full file, so a failed download can be restarted.
        HttpDownload download = finish(HttpDownload.create(url("/flaky"), save.getPath(), false));
        assertEquals("http: 500", download.getError());
        assertNull(finish(download).getError());
        assertArrayEquals(data, Files.readAllBytes(save.toPath()));

        File slowSave = new File(folder.getRoot(), "slow.bin");
        HttpDownload slow = HttpDownload.create(url("/slow"), slowSave.getPath(), false);
        // A 1 ms read timeout ends the stalled /slow read with a SocketTimeoutException. After
        // that, the tmp file must not be held open, and a second run must fail the same way.
        slow.setReadTimeout(1);
        assertTrue(finish(slow).getError(), slow.getError().startsWith("http: java.net.SocketTimeoutException"));
        assertFalse(isOpen(new File(slowSave.getPath() + ".tmp")));
        assertTrue(finish(slow).getError(), slow.getError().startsWith("http: java.net.SocketTimeoutException"));
    }

    @Test
    public void missingSaveFolderIsCreatedWithOrWithoutResume() throws Exception {
        // Both a path whose folders don't exist yet and a bare name relative to the working
        // directory must work.
        File nested = new File(folder.getRoot(), "a/b/save.bin");
        assertNull(finish(HttpDownload.create(url("/file"), nested.getPath(), false)).getError());
        assertArrayEquals(data, Files.readAllBytes(nested.toPath()));
        File plainName = new File("HttpDownloadTest-save.bin");
        try {
            assertNull(finish(HttpDownload.create(url("/file"), plainName.getPath(), true)).getError());
            assertArrayEquals(data, Files.readAllBytes(plainName.toPath()));
        } finally {
            // The bare name lies outside the TemporaryFolder, so it and its tmp file are deleted
            // here by hand.
            plainName.delete();
            new File(plainName.getPath() + ".tmp").delete();
        }
    }

    @Test
    public void disposeCancelsRunningDownload() throws Exception {
        HttpDownload download = HttpDownload.create(url("/slow"), save.getPath(), false);
        download.start();
        // Waits until the first 100 bytes of /slow have arrived, so that dispose hits a download
        // blocked in the middle of a read.
        for (int i = 0; i < 500 && download.getDownloadBytes() == 0; i++) Thread.sleep(10);
        assertEquals(100, download.getDownloadBytes());
        download.dispose();
        assertTrue(download.isDone());
        assertEquals("cancel", download.getError());
        // Releasing the server and waiting 200 ms checks that the cancelled worker neither
        // produces a save file nor overwrites the "cancel" error afterwards.
        release.countDown();
        Thread.sleep(200);
        assertFalse(save.exists());
        assertEquals("cancel", download.getError());
    }
}
