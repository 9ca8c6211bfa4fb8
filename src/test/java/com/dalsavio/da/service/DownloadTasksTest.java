/*
 * Runs whole downloads end to end. Tasks are added the way the app adds them, DownloadService is
 * started by hand with each intent it would receive, and its worker threads fetch from a
 * LocalHttpServer into a mounted temporary sdcard. Results come from the provider rows: status(id)
 * for the task, parts(id) for each part, and the completion toast marks a finished download.
 * Workers run on real threads while Robolectric queues main-thread work, so every wait goes
 * through waitFor, which idles the main looper between checks. setUp sets five parts, two connect
 * retries and a one-second error pause.
 */
package com.dalsavio.da.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalsavio.app.AppHost;
import com.dalsavio.app.DeviceStorage;
import com.dalsavio.app.LocalHttpServer;
import com.dalsavio.app.R;
import com.dalsavio.app.data.download.DownloadTransaction;
import com.dalsavio.app.data.download.DownloadWorker;
import com.dalsavio.app.data.download.ObjectQueue;
import com.dalsavio.da.data.file.FileTypes;
import com.dalsavio.da.data.provider.DownloadProvider;
import com.dalsavio.da.data.provider.DownloadUri;
import com.dalsavio.da.util.DownloadUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The download jobs, driven through DownloadService as the app starts it, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTasksTest {
    /**
     * Sent in the action extra of the service intent.
     */
    private static final String START_ALL = "com.wifiguarder.download.service.START_ALL_TASKS_ACTION";
    private static final String PAUSE_ALL = "com.wifiguarder.download.service.PAUSE_ALL_TASKS_ACTION";
    /**
     * Five parts of 500,000 bytes are 100,000 each; the hold offsets below are chosen against
     * these bounds.
     */
    private static final int SIZE = 500_000;

    private Application app;
    private LocalHttpServer server;
    private ServiceController<DownloadService> service;
    /**
     * Increased on every startCommand, so each start carries a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.resetStatics();
        // Each of the four authorities used by the download URIs gets a DownloadProvider.
        for (String authority : new String[] {"download", "parts", "path", "ignored"}) {
            Robolectric.setupContentProvider(DownloadProvider.class, authority);
        }
        AppHost.prepareServices(app);
        DeviceStorage.mount(new File(app.getFilesDir(), "sdcard"), false);
        // download_in_environment false lets downloads run on any network; the Wi-Fi test turns it
        // on.
        prefs().putBoolean("download_in_environment", false).putInt("task_divide", 5)
                .putInt("connect_retry", 2).putInt("error_pause", 1).commit();
        server = new LocalHttpServer();
        // Only created here. Intents reach the service through start, which calls startCommand.
        service = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // No reader of this test may report into the next one.
        waitFor(this::workersEnded);
        service.destroy();
    }

    @Test
    public void downloadsWholeFile() throws Exception {
        byte[] body = bytes(300_000);
        add(server.serve("/a.zip", body, LocalHttpServer.WHOLE));
        waitDone("a.zip");
        // 7381 is the status a finished download keeps. The folder holds only the final file, with
        // no temporary file left beside it.
        assertEquals(7381, status(1));
        assertArrayEquals(body, Files.readAllBytes(target("a.zip").toPath()));
        assertEquals(1, target("a.zip").getParentFile().list().length);
    }

    @Test
    public void splitsIntoFivePartsOnRangeServer() throws Exception {
        byte[] body = bytes(SIZE);
        add(server.serve("/a.zip", body, LocalHttpServer.RANGE));
        waitDone("a.zip");
        assertArrayEquals(body, Files.readAllBytes(target("a.zip").toPath()));
        // Five parts, because task_divide is 5 and the server answers Range.
        assertEquals(5, parts(1).length);
    }

    @Test
    public void oneByteFileAndOneBytePartsArriveWhole() throws Exception {
        byte[] one = bytes(1);
        byte[] seven = bytes(7);
        add(server.serve("/one.zip", one, LocalHttpServer.WHOLE));
        waitDone("one.zip");
        // Five parts of 7 bytes: 0, 1, 2-3, 4 and 5-6.
        add(server.serve("/seven.zip", seven, LocalHttpServer.RANGE));
        waitDone("seven.zip");
        assertArrayEquals(one, Files.readAllBytes(target("one.zip").toPath()));
        assertArrayEquals(seven, Files.readAllBytes(target("seven.zip").toPath()));
    }

    @Test
    public void partStoppedOneByteShortIsFetchedToItsEnd() throws Exception {
        byte[] body = bytes(SIZE);
        // Every body stops at offset 99,999. Part 0 (0-99,999) gets all but its last byte; the
        // other parts start at or past 100,000, send one byte and wait.
        server.hold(SIZE / 5 - 1);
        add(server.serve("/a.zip", body, LocalHttpServer.RANGE));
        // Waits until part 0 is one byte short of its end before releasing.
        waitFor(() -> parts(1).length == 5 && parts(1)[0] == SIZE / 5 - 1);
        server.release();
        waitDone("a.zip");
        assertArrayEquals(body, Files.readAllBytes(target("a.zip").toPath()));
    }

    @Test
    public void pauseAllThenStartAllContinuesFromSavedParts() throws Exception {
        byte[] body = bytes(SIZE);
        // saved holds each part's downloaded bytes at the moment of the pause.
        long[] saved = pauseMidway(server.serve("/a.zip", body, LocalHttpServer.RANGE));
        server.ranges.clear();
        action(START_ALL);
        waitDone("a.zip");
        assertArrayEquals(body, Files.readAllBytes(target("a.zip").toPath()));
        HashSet<String> expected = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            // Bounds of part i: begin SIZE*i/5, end one byte before the next begin; for i = 2 that
            // is 200,000-299,999. A part with bytes left must ask again from begin + saved, and a
            // complete part must not ask at all.
            long begin = (long) SIZE * i / 5, end = (long) SIZE * (i + 1) / 5 - 1;
            if (saved[i] <= end - begin) {
                expected.add("bytes=" + (begin + saved[i]) + "-" + end);
            }
        }
        // As sets, each unfinished part asks exactly for its remainder, in any order, and nothing
        // else is requested.
        assertEquals(expected, new HashSet<>(server.ranges));
    }

    @Test
    public void startAllAtOnceAfterPauseAllWaitsForReadsInProgress() throws Exception {
        // Parts of 200,000 bytes, each more than a block: a reader that wakes after the pause
        // has not ended its part.
        byte[] body = bytes(1_000_000);
        // hold(250,000) against parts of 200,000: part 0 arrives whole, part 1 stops after 50,000,
        // and parts 2-4 stop after one byte.
        server.hold(250_000);
        add(server.serve("/a.zip", body, LocalHttpServer.RANGE));
        waitFor(() -> Arrays.equals(parts(1), new long[] {200_000, 50_000, 1, 1, 1}));
        action(PAUSE_ALL);
        // The test reads 820 after PAUSE_ALL and 10 after START_ALL.
        waitFor(() -> status(1) == 820);
        // Started again while the paused readers still wait in their reads.
        action(START_ALL);
        waitFor(() -> status(1) == 10);
        server.release();
        // Waiting for either end state means a failure (66430) is reported by the assertion rather
        // than as a timeout.
        waitFor(() -> status(1) == 7381 || status(1) == 66430);
        assertEquals(7381, status(1));
        waitDone("a.zip");
        assertArrayEquals(body, Files.readAllBytes(target("a.zip").toPath()));
    }

    @Test
    public void pauseWhileStartWaitsForOldReadsStands() throws Exception {
        byte[] body = bytes(1_000_000);
        server.hold(250_000);
        add(server.serve("/a.zip", body, LocalHttpServer.RANGE));
        waitFor(() -> Arrays.equals(parts(1), new long[] {200_000, 50_000, 1, 1, 1}));
        action(PAUSE_ALL);
        waitFor(() -> status(1) == 820);
        action(START_ALL);
        waitFor(() -> status(1) == 10);
        // The row's Pause, on the main thread, while the service's thread waits for the old reads.
        server.ranges.clear();
        DownloadTransaction.findById(1).autoPause();
        // Four seconds, past the one-second error pause and the workers' 3 s read timeout, so any
        // restart would have made a request by now.
        Thread.sleep(4_000);
        assertEquals(820, status(1));
        assertEquals(List.of(), server.ranges);
        server.release();
        // After release, a new START_ALL must still carry the task to its end.
        action(START_ALL);
        waitFor(() -> status(1) == 7381 || status(1) == 66430);
        assertEquals(7381, status(1));
        waitDone("a.zip");
        assertArrayEquals(body, Files.readAllBytes(target("a.zip").toPath()));
    }

    @Test
    public void restartedServiceRestoresTasks() throws Exception {
        byte[] body = bytes(SIZE);
        pauseMidway(server.serve("/a.zip", body, LocalHttpServer.RANGE));
        // The process ends while downloading: the service and every live task go, the rows stay.
        service.destroy();
        // Empties the static map of live tasks, leaving only the rows, as a new process would find
        // them.
        AppHost.setStatic(DownloadTransaction.class, "transactionMap", new HashMap<>());
        // Task and parts are set back to 10 as if the process had died mid-download. Parts at 820
        // become 10; the others keep their status.
        DownloadUtils.updateTaskStatus(app, 1, 10);
        try (Cursor c = DownloadUtils.queryDivides(app, 1)) {
            while (c.moveToNext()) {
                // Column 0 is the part id, column 7 its status.
                DownloadUtils.updateStatus(app, c.getInt(0), c.getInt(7) == 820 ? 10 : c.getInt(7));
            }
        }
        service = Robolectric.buildService(DownloadService.class).create();
        // A start with no action extra is what must bring the saved tasks back from the rows.
        start(new Intent(app, DownloadService.class));
        waitDone("a.zip");
        assertArrayEquals(body, Files.readAllBytes(target("a.zip").toPath()));
    }

    @Test
    public void sameLinkAgainIsRefused() throws Exception {
        String url = server.serve("/a.zip", bytes(1000), LocalHttpServer.WHOLE);
        add(url);
        add(url);
        // Runs the service thread so the duplicate check and its toast have happened.
        idleWorker();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.task_exist)));
        // The refused link left no second row, so status reads -1.
        assertEquals(-1, status(2));
        waitDone("a.zip");
    }

    @Test
    public void secondTaskWaitsForTheOnlySlot() throws Exception {
        // One concurrent task. a.zip holds the only slot while held at 100,000, so b.zip stays at
        // status 1.
        prefs().putInt("concurrent_task", 1).commit();
        server.hold(100_000);
        add(server.serve("/a.zip", bytes(300_000), LocalHttpServer.WHOLE));
        add(server.serve("/b.zip", bytes(300_000), LocalHttpServer.WHOLE));
        waitFor(() -> status(1) == 10);
        idleWorker();
        assertEquals(1, status(2));
        server.release();
        waitDone("a.zip");
        waitDone("b.zip");
    }

    @Test
    public void failingServersFailTasksAndNextOneStarts() throws Exception {
        prefs().putInt("concurrent_task", 1).commit();
        int port;
        // Binds a free port and closes it at once, so connections there are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        long begin = System.currentTimeMillis();
        add("http://127.0.0.1:" + port + "/a.zip");
        add(server.serve("/b.zip", bytes(1000), LocalHttpServer.ERROR));
        // A file that changes between any two requests.
        HttpServer changing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every answer takes the next number of seconds, so no two requests see the same
        // Last-Modified.
        AtomicInteger requests = new AtomicInteger(10);
        changing.createContext("/d.zip", exchange -> {
            exchange.getResponseHeaders().set("Last-Modified",
                    "Mon, 01 Jan 2024 00:00:" + requests.incrementAndGet() + " GMT");
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        // A file of unknown size: no Content-Length.
        changing.createContext("/e.zip", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        changing.start();
        add("http://127.0.0.1:" + changing.getAddress().getPort() + "/d.zip");
        add("http://127.0.0.1:" + changing.getAddress().getPort() + "/e.zip");
        // With one slot, c.zip runs last and only finishes after the four tasks before it have
        // failed.
        add(server.serve("/c.zip", bytes(2000), LocalHttpServer.WHOLE));
        waitDone("c.zip");
        changing.stop(0);
        assertEquals(66430, status(1));
        assertEquals(66430, status(2));
        assertEquals(66430, status(3));
        assertEquals(66430, status(4));
        // b.zip's first try and two retries, each after the error pause of 1 s.
        assertEquals(3, server.ranges.stream().filter("bytes=0-999"::equals).count());
        assertTrue(System.currentTimeMillis() - begin >= 2000);
    }

    @Test
    public void pausedPartsStayPausedAndFailAfterRetriesOnceResumed() throws Exception {
        // Parts of 200,000 bytes: the first arrives, the others stop after a byte and cannot end
        // in one more block.
        server.hold(200_000);
        add(server.serve("/a.zip", bytes(1_000_000), LocalHttpServer.RANGE));
        waitFor(() -> Arrays.equals(parts(1), new long[] {200_000, 1, 1, 1, 1}));
        action(PAUSE_ALL);
        waitFor(() -> status(1) == 820);
        server.release();
        // Readers must be gone before ranges is cleared, so the check below sees only requests
        // made while paused.
        waitFor(this::workersEnded);
        server.ranges.clear();
        // Past the error pause: no retry takes a paused part up again.
        Thread.sleep(2000);
        assertTrue(server.ranges.isEmpty());
        // Resumed with the server gone, the parts retry and fail, and so does the task.
        server.stop();
        action(START_ALL);
        // parts(1, 7) reads part statuses; none may stay at 10 once the task has failed.
        waitFor(() -> status(1) == 66430 && Arrays.stream(parts(1, 7)).noneMatch(status -> status == 10));
    }

    @Test
    public void taskFailsWhenItsFolderCannotTakeTheFile() throws Exception {
        // A plain file takes the type folder's place, so the folder cannot be created.
        File folder = target("a.zip").getParentFile();
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        add(server.serve("/a.zip", bytes(1000), LocalHttpServer.WHOLE));
        waitFor(() -> status(1) == 66430);
    }

    @Test
    public void restoredFinishedTaskRunsNoProgressTimer() throws Exception {
        add(server.serve("/a.zip", bytes(1000), LocalHttpServer.WHOLE));
        waitDone("a.zip");
        service.destroy();
        AppHost.setStatic(DownloadTransaction.class, "transactionMap", new HashMap<>());
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        service = Robolectric.buildService(DownloadService.class).create();
        start(new Intent(app, DownloadService.class));
        idleWorker();
        // The restored task keeps the finished status.
        assertEquals(7381, DownloadTransaction.findById(1).getState().getStateId());
        // A timer with a periodic task waits timed between runs; an idle one waits untimed.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> !before.contains(thread)
                && thread.getName().startsWith("Timer") && thread.getState() == Thread.State.TIMED_WAITING));
    }

    @Test
    public void fixedQueueKeepsItsCapacityAfterDequeues() {
        // Capacity 2, not growable. After enqueue, enqueue, dequeue, enqueue it holds two again
        // and must report full.
        ObjectQueue<DownloadTransaction> queue = new ObjectQueue<>(app, 2);
        queue.setGrowable(false);
        queue.enqueue(null);
        queue.enqueue(null);
        queue.dequeue();
        queue.enqueue(null);
        assertTrue(queue.isFull());
    }

    @Test
    public void cancelTaskRemovesRowAndTempFile() throws Exception {
        // hold(250,000): parts 0 and 1 finish, part 2 stops half way, and parts 3 and 4 send one
        // byte. Progress in part 4 shows the temporary file is being written.
        server.hold(SIZE / 2);
        add(server.serve("/a.zip", bytes(SIZE), LocalHttpServer.RANGE));
        waitFor(() -> parts(1).length == 5 && parts(1)[4] > 0);
        File temp = new File(DownloadTransaction.findById(1).getSavePath());
        assertTrue(temp.exists());
        // With true, the temporary file must go along with the row.
        DownloadUtils.cancelTask(1, true);
        waitFor(() -> status(1) == -1);
        // A stall past the worker's 3 s read timeout, then the rest: neither brings the file back.
        Thread.sleep(3500);
        server.release();
        idleWorker();
        assertFalse(temp.exists());
        assertEquals(0, parts(1).length);
    }

    @Test
    public void connectivityLossPausesWhenWifiOnly() throws Exception {
        prefs().putBoolean("download_in_environment", true).commit();
        // Only the network type changes between calls; the shadow always reports it as connected.
        network(ConnectivityManager.TYPE_WIFI);
        server.hold(100_000);
        byte[] body = bytes(300_000);
        add(server.serve("/a.zip", body, LocalHttpServer.WHOLE));
        waitFor(() -> status(1) == 10);
        network(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver hands the broadcast to the service as a start intent whose action extra is
        // CONNECTIVITY_ACTION, and the test delivers it itself.
        Intent forwarded = nextStarted(DownloadService.class);
        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, forwarded.getStringExtra("action"));
        start(forwarded);
        waitFor(() -> status(1) == 820);
        // Wi-Fi back: the task goes on from the start, as the server has no Range, and arrives whole.
        server.release();
        waitFor(this::workersEnded);
        network(ConnectivityManager.TYPE_WIFI);
        start(forwarded);
        waitDone("a.zip");
        assertArrayEquals(body, Files.readAllBytes(target("a.zip").toPath()));
    }

    @Test
    public void timeTickStartsTheServiceOnlyWhenItIsNotRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        ShadowActivityManager manager = shadowOf(app.getSystemService(ActivityManager.class));
        manager.setServices(Collections.singletonList(running));
        // Drains earlier started services, so the check below sees only what the tick started.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        manager.setServices(Collections.emptyList());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextStarted(DownloadService.class));
    }

    @Test
    public void servicesRebindEachOther() {
        // Snapshot of the existing connections, so the one the start adds can be singled out.
        List<ServiceConnection> before = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        start(new Intent(app, DownloadService.class));
        reconnects(before, DownloadProtectService.class);
        ServiceController<DownloadProtectService> protect =
                Robolectric.buildService(DownloadProtectService.class).create();
        before = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        protect.startCommand(0, 1);
        reconnects(before, DownloadService.class);
        protect.destroy();
    }

    /** The connection bound since before loses its peer: the peer is started and bound again. */
    private void reconnects(List<ServiceConnection> before, Class<?> peer) {
        // Removing the earlier connections must leave exactly one, the connection bound by the
        // service just started.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        bound.removeAll(before);
        assertEquals(1, bound.size());
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // Reports the peer as gone. The service must start the peer and bind again, so the same
        // connection appears twice in the bound list.
        bound.get(0).onServiceDisconnected(new ComponentName(app, peer));
        assertNotNull(nextStarted(peer));
        assertEquals(2, shadowOf(app).getBoundServiceConnections().stream()
                .filter(bound.get(0)::equals).count());
    }

    /** Five parts: two finish, the third stops half-way, the last two after a byte; then pause all. */
    private long[] pauseMidway(String url) throws Exception {
        // hold(250,000): parts 0 and 1 complete, the check allowing one byte short. Part 2
        // (200,000-299,999) stops at 50,000, which is SIZE / 10, and parts 3 and 4 stop after one
        // byte.
        server.hold(SIZE / 2);
        add(url);
        waitFor(() -> parts(1).length == 5 && parts(1)[2] == SIZE / 10 && parts(1)[3] > 0
                && parts(1)[4] > 0 && parts(1)[0] >= SIZE / 5 - 1 && parts(1)[1] >= SIZE / 5 - 1);
        action(PAUSE_ALL);
        waitFor(() -> status(1) == 820);
        // A reader stopped inside a read takes its last block, then ends.
        server.release();
        waitFor(this::workersEnded);
        return parts(1);
    }

    private boolean workersEnded() {
        // Looks for any thread with a DownloadWorker frame on its stack, since workers run on
        // threads the test does not hold.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().equals(DownloadWorker.class.getName()));
    }

    private void add(String url) {
        // The helper only starts the service; the test takes that intent and delivers it with
        // startCommand.
        DownloadUtils.startDownloadUrl(app, url);
        start(nextStarted(DownloadService.class));
    }

    private void action(String action) {
        start(new Intent(app, DownloadService.class).putExtra("action", action));
    }

    private void start(Intent intent) {
        // Robolectric does not run started intents on its own, so each one is passed here with a
        // new start id.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent nextStarted(Class<?> type) {
        return AppHost.nextStarted(app, type);
    }

    /** Runs the service's HandlerThread until its queue is empty. */
    private void idleWorker() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Finds the service's HandlerThread by name and skips a dead one left by a destroyed
            // service.
            if (looper.getThread().getName().equals("DownloadService") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the completion toast, which follows the rename. */
    private void waitDone(String name) throws InterruptedException {
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.task_download_successed, name)));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The second argument idles the main looper between checks, so toasts and updates posted
        // from the workers run while waiting.
        AppHost.waitFor(condition, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    /** The row's status, or -1 when there is no row. */
    private int status(int id) {
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DownloadUri.uri, "all"),
                new String[] {"status"}, "_id = ?", new String[] {"" + id}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Downloaded bytes of each part, in part order. */
    private long[] parts(int id) {
        return parts(id, 6);
    }

    /** A column of each part (6 downloaded bytes, 7 status), in part order. */
    private long[] parts(int id, int column) {
        try (Cursor c = DownloadUtils.queryDivides(app, id)) {
            // Indexed by cursor position, which follows the part order queryDivides returns.
            long[] downloaded = new long[c.getCount()];
            while (c.moveToNext()) {
                downloaded[c.getPosition()] = c.getLong(column);
            }
            return downloaded;
        }
    }

    private File target(String name) {
        // The type folder comes from the text after the first dot, so a.zip goes to the zip
        // folder.
        String type = FileTypes.getTypeDirectory(FileTypes.getCategory(name.substring(name.indexOf('.') + 1)));
        return new File(DownloadUtils.getDownloadDirectory(app) + File.separator + type, name);
    }

    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private static byte[] bytes(int size) {
        byte[] body = new byte[size];
        // Seeded with the size, so a body is the same on every run and bodies of different sizes
        // differ.
        new Random(size).nextBytes(body);
        return body;
    }
}
