/*
 * Tests BackgroundDownload under Robolectric against a loopback HttpServer with three routes.
 * /file serves 3000 patterned bytes, /flaky answers 404 to the first request for each path and the
 * data afterwards, and /slow sends 100 bytes, then blocks until the release latch opens. Each test
 * launches GamePlayerActivity, drives BackgroundDownload through Setup, AddDownload, Start and the
 * other calls, and polls GetStatus while idling the main looper. It then checks the saved files
 * and the rows left in the activity's DownloadManager. tearDown opens the latch before stopping
 * the server, so no /slow handler stays blocked.
 */
package com.zenlelix.bgdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenlelix.t3game.GamePlayerActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * setUp fills the bytes as i * 13 + 1, so a shifted, truncated or reordered copy fails the
     * array comparisons.
     */
    private final byte[] data = new byte[3000];
    /**
     * A concurrent set, because handlers run on a thread pool. add returns true only for the first
     * request of a path, and that request is the one that gets the 404.
     */
    private final Set<String> failedOnce = ConcurrentHashMap.newKeySet();
    /**
     * Holds /slow handlers mid-body until a test, or tearDown, counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final BackgroundDownload.DownloadLogger logger = new BackgroundDownload.DownloadLogger() {
        public void onLog(String msg) { logs.add(msg); }
        public void onError(String errMsg) { errors.add(errMsg); }
    };
    private HttpServer server;
    private ActivityController<GamePlayerActivity> game;
    private DownloadManager manager;
    private BackgroundDownload bg;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13 + 1);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The default executor would run every handler on the server's single thread. The pool
        // lets a blocked /slow handler coexist with other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/file", ex -> send(ex, 200, data.length, data));
        server.createContext("/flaky", ex -> {
            boolean first = failedOnce.add(ex.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no response body.
            send(ex, first ? 404 : 200, first ? -1 : data.length, first ? new byte[0] : data);
        });
        server.createContext("/slow", ex -> {
            // The declared length is 3000, but only 100 bytes are sent and flushed before the
            // wait. The client sees a partial download that stalls.
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data, 0, 100);
            ex.getResponseBody().flush();
            try { release.await(); } catch (InterruptedException ignored) { }
            ex.getResponseBody().write(data, 100, data.length - 100);
            ex.close();
        });
        server.start();
        game = Robolectric.buildActivity(GamePlayerActivity.class).setup();
        manager = (DownloadManager) game.get().getSystemService(Context.DOWNLOAD_SERVICE);
        bg = new BackgroundDownload();
    }

    @After
    public void tearDown() {
        // The latch opens before the stop, so handlers still waiting in /slow can finish.
        release.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange ex, int code, long length, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(code, length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String dest(String name) {
        return "file://" + new File(folder.getRoot(), name).getPath();
    }

    private byte[] saved(String name) throws Exception {
        // The download is expected to leave no "<name>_cache.t3" file behind, only the final file.
        assertFalse(new File(folder.getRoot(), name + "_cache.t3").exists());
        return Files.readAllBytes(new File(folder.getRoot(), name).toPath());
    }

    private void waitForStatus(int status) throws InterruptedException {
        // Up to 300 rounds of 50 ms (about 15 s). Each round idles the main looper so posted work
        // and broadcasts run.
        for (int i = 0; i < 300 && bg.GetStatus() != status; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(status, bg.GetStatus());
    }

    private List<String> managerRows(int statusFlags) {
        List<String> rows = new ArrayList<>();
        DownloadManager.Query query = new DownloadManager.Query();
        // A flag value of 0 means no status filter, so every row is listed.
        if (statusFlags != 0) query.setFilterByStatus(statusFlags);
        try (Cursor cursor = manager.query(query)) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Each row is the first column, which the tests compare with ids returned by
                // enqueue, followed by the description.
                rows.add(cursor.getLong(0) + " " + cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)));
            }
        }
        return rows;
    }

    private void waitForManager(int statusFlags, int count) throws InterruptedException {
        // Polls the manager every 20 ms for about 6 s, without touching the looper.
        for (int i = 0; i < 300 && managerRows(statusFlags).size() != count; i++) Thread.sleep(20);
        assertEquals(count, managerRows(statusFlags).size());
    }

    @Test
    public void twoDownloadsEndDoneThroughCompletionReceiver() throws Exception {
        bg.Setup(game.get(), 60, 1, logger);
        bg.AddDownload(url("/file/a"), dest("a"), 3000);
        bg.AddDownload(url("/file/b"), dest("b"), 3000);
        bg.Start();
        waitForStatus(4);
        assertEquals(1.0, bg.GetProgress(), 0);
        // Two 3000-byte files give 6000 current bytes. The finished tasks must also be gone from
        // the manager.
        assertEquals(6000, bg.GetCurrentBytes());
        assertArrayEquals(data, saved("a"));
        assertArrayEquals(data, saved("b"));
        assertTrue(logs.stream().anyMatch(l -> l.contains("downloadCompleted")));
        assertTrue(managerRows(0).isEmpty());
    }

    @Test
    public void addDownloadRefusesRepeatedUrlAndWaitsForSetup() {
        // Before Setup, AddDownload only logs under the BGDownloader tag and adds nothing. After
        // Setup, a repeated url is refused even with a different destination.
        bg.AddDownload(url("/file/a"), dest("a"), 3000);
        assertEquals(0, bg.GetTotalBytes());
        assertTrue(ShadowLog.getLogsForTag("BGDownloader").stream().anyMatch(l -> l.msg.contains("need invoke setup first!")));
        bg.Setup(game.get(), 60, 1, logger);
        bg.AddDownload(url("/file/a"), dest("a"), 3000);
        bg.AddDownload(url("/file/a"), dest("other"), 3000);
        assertEquals(3000, bg.GetTotalBytes());
        assertTrue(errors.stream().anyMatch(e -> e.contains("url has added")));
        bg.Clear();
    }

    @Test
    public void concurrentCountLimitsTasksInManager() throws Exception {
        // A count of 0 must throw. With 1, only one of the two tasks is in the manager right after
        // Start.
        assertThrows(Exception.class, () -> bg.SetConcurrentCount(0));
        bg.SetConcurrentCount(1);
        bg.Setup(game.get(), 60, 1, logger);
        bg.AddDownload(url("/file/a"), dest("a"), 3000);
        bg.AddDownload(url("/file/b"), dest("b"), 3000);
        bg.Start();
        assertEquals(1, managerRows(0).size());
        waitForStatus(4);
        assertArrayEquals(data, saved("a"));
        assertArrayEquals(data, saved("b"));
    }

    @Test
    public void failedDownloadWaitsForRetryInForeground() throws Exception {
        bg.Setup(game.get(), 60, 1, logger);
        bg.AddDownload(url("/flaky/a"), dest("a"), 3000);
        bg.Start();
        // In the foreground, a failure ends at status 3 with "has failed task" and removes the
        // failed row. Retry then gets the /flaky data on its second request.
        waitForStatus(3);
        assertTrue(bg.GetError(), bg.GetError().contains("has failed task"));
        assertTrue(managerRows(0).isEmpty());
        bg.Retry();
        waitForStatus(4);
        assertArrayEquals(data, saved("a"));
    }

    @Test
    public void failedDownloadRetriesByItselfInBackground() throws Exception {
        // Pausing and stopping the activity first puts it in the background. There the failed task
        // is retried without a Retry call.
        game.pause().stop();
        bg.Setup(game.get(), 60, 1, logger);
        bg.AddDownload(url("/flaky/a"), dest("a"), 3000);
        bg.Start();
        waitForStatus(4);
        assertTrue(logs.stream().anyMatch(l -> l.contains("begin retry, total 1, undone 1")));
        assertArrayEquals(data, saved("a"));
    }

    @Test
    public void noSpeedInForegroundFailsAfterTimeout() throws Exception {
        // With 1.0 as Setup's second argument, the /slow download, stalled after 100 bytes, ends
        // at status 3 with the "no speed" error.
        bg.Setup(game.get(), 1.0, 1, logger);
        bg.AddDownload(url("/slow"), dest("a"), 3000);
        bg.Start();
        waitForStatus(3);
        assertTrue(bg.GetError(), bg.GetError().contains("no speed in 1.00 seconds"));
    }

    private long enqueue(String path, String name) {
        String url = url(path);
        // Builds the manager request directly from a DownloadConfig: its destCache as destination
        // and its JSON as description, so Setup can find the task afterwards.
        BackgroundDownload.DownloadConfig cfg = new BackgroundDownload.DownloadConfig(url, dest(name), 3000, 1);
        return manager.enqueue(new DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.parse(cfg.destCache))
                .setDescription(BackgroundDownload.DownloadConfig.ToJson(cfg)));
    }

    @Test
    public void setupLoadsWhatTheManagerHolds() throws Exception {
        long running = enqueue("/slow", "running");
        enqueue("/file/done", "done");
        long failed = enqueue("/flaky/failed", "failed");
        // Before Setup, "done" and "failed" must have finished (two rows) while "running" is still
        // held by /slow.
        waitForManager(DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED, 2);
        waitForManager(DownloadManager.STATUS_RUNNING, 1);
        // Setup must move the done file into place and drop its row, and keep the running row
        // under its id. It must re-enqueue the failed task under a new id whose description names
        // failed_cache.t3.
        bg.Setup(game.get(), 60, 1, logger);
        assertArrayEquals(data, saved("done"));
        List<String> rows = managerRows(0);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith(running + " "));
        assertTrue(rows.get(1).contains("failed_cache.t3") && !rows.get(1).startsWith(failed + " "));
        release.countDown();
        waitForStatus(4);
        assertArrayEquals(data, saved("running"));
        assertArrayEquals(data, saved("failed"));
    }

    @Test
    public void downloadPolicyResetsTasksOfAnotherPolicy() throws Exception {
        bg.Setup(game.get(), 60, 1, logger);
        bg.AddDownload(url("/slow"), dest("a"), 3000);
        bg.Start();
        // The fresh manager hands out id 1 first. After SetDownloadPolicy(3) empties the manager,
        // the next Start gets id 2.
        assertTrue(managerRows(0).get(0).startsWith("1 "));
        bg.SetDownloadPolicy(3);
        assertEquals(3, bg.GetDownloadPolicy());
        assertTrue(managerRows(0).isEmpty());
        bg.Start();
        assertTrue(managerRows(0).get(0).startsWith("2 "));
        release.countDown();
        waitForStatus(4);
        assertArrayEquals(data, saved("a"));
    }

    @Test
    public void clearRemovesEveryTask() {
        bg.Setup(game.get(), 60, 1, logger);
        bg.AddDownload(url("/slow"), dest("a"), 3000);
        bg.Start();
        assertEquals(1, bg.GetStatus());
        // Clear takes the task out of the manager and brings totals and status back to 0 from
        // status 1.
        bg.Clear();
        assertTrue(managerRows(0).isEmpty());
        assertEquals(0, bg.GetTotalBytes());
        assertEquals(0, bg.GetStatus());
    }
}
