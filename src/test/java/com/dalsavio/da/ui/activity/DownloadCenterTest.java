/*
 * Robolectric tests that drive the download center, its add, QR and clipboard screens, the
 * download service and two custom views as a user would. setUp resets AppHost, mounts a storage
 * directory under the app's files dir, turns the Wi-Fi-only preference off and starts a
 * LocalHttpServer. Tests serve byte arrays from that server and hand the URL to the service
 * through add(), which takes the start intent off the shadow application and feeds it to the
 * ServiceController with a rising start id. Progress is watched by polling through waitFor, which
 * idles the main looper between checks, and by reading the provider's status column. Rows are
 * reached through the pager adapter's fragments, and the intro is skipped by a shared preference
 * written before launch.
 */
package com.dalsavio.da.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.app.AppHost;
import com.dalsavio.app.DeviceStorage;
import com.dalsavio.app.LocalHttpServer;
import com.dalsavio.app.R;
import com.dalsavio.app.data.download.DownloadTransaction;
import com.dalsavio.app.ui.fragment.DownloadContentFragment;
import com.dalsavio.da.data.adapter.DownloadPagerAdapter;
import com.dalsavio.da.data.provider.DownloadUri;
import com.dalsavio.da.service.DownloadService;
import com.dalsavio.da.ui.view.DownloadSlidingMenu;
import com.dalsavio.da.ui.view.LeftSlideItemView;
import com.dalsavio.da.util.DownloadUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The download center's screens, driven as a user drives them, with the service downloading from a
 * local server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCenterTest {
    /**
     * A well-formed link for tests that only need one; the add-by-link test expects the typed form
     * without a scheme to come back as exactly this string.
     */
    private static final String LINK = "http://files.example.com/a.zip";
    private Application app;
    private LocalHttpServer server;
    private ServiceController<DownloadService> service;
    private ActivityController<DownloadCenterActivity> center;
    private DownloadCenterActivity activity;
    /**
     * Pre-incremented in start(), so the first command carries id 1 and every later one a larger
     * id, as the platform hands them out.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reset before prepareServices, so services are prepared on state this test starts from
        // rather than what an earlier test left.
        AppHost.resetStatics();
        AppHost.prepareServices(app);
        DeviceStorage.mount(new File(app.getFilesDir(), "sdcard"), false);
        // With this preference off, downloads run on any network; the row-button test turns it on
        // later to make the row ask before resuming.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("download_in_environment", false).commit();
        server = new LocalHttpServer();
    }

    @After
    public void tearDown() {
        // Stopped here because every test builds a server in setUp.
        server.stop();
        // Only tests that called startService have a controller; the rest leave it null.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void introShowsOnFirstLaunchOnly() {
        // No need_show preference has been written, so this first launch shows the intro.
        launch();
        View intro = activity.findViewById(R.id.coordinator_layout);
        assertEquals(View.VISIBLE, intro.getVisibility());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The start button is on page 2; the loop below checks that exactly one child page shows
        // it, since assertNull fails on a second visible button.
        pager.setCurrentItem(2);
        idle();
        View start = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.intro_start_btn);
            if (button.getVisibility() == View.VISIBLE) {
                assertNull(start);
                start = button;
            }
        }
        start.performClick();
        idle();
        assertEquals(View.GONE, intro.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_sliding_menu).getVisibility());
        // The activity is torn down fully before relaunching, so a hidden intro on the second
        // launch shows the choice was stored, not held in the activity.
        center.pause().stop().destroy();
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.coordinator_layout).getVisibility());
    }

    @Test
    public void tabsCountRowsSectionsShowOneTypeHeaderShowsSpeed() throws Exception {
        startCenter();
        // Each download is awaited before the next is added, so the tasks get ids 1, 2 and 3 in
        // order, which status(3) relies on.
        add(server.serve("/a.zip", new byte[1000], LocalHttpServer.WHOLE));
        waitDone("a.zip");
        add(server.serve("/b.mp3", new byte[2000], LocalHttpServer.WHOLE));
        waitDone("b.mp3");
        // The server is held before serving c.mp4, so that transfer is still running while the
        // tabs and header are read.
        server.hold(100_000);
        add(server.serve("/c.mp4", new byte[300_000], LocalHttpServer.RANGE));
        // The pattern allows only digits and dots and needs at least one non-zero digit: "12.5"
        // passes, while "0.00" or an empty text keeps waiting.
        waitFor(() -> text(R.id.download_total_speed_tv).matches("[0-9.]*[1-9][0-9.]*"));
        assertEquals(10, status(3));
        assertEquals(app.getString(R.string.all_tab, 3), text(R.id.all_tv));
        assertEquals(app.getString(R.string.downloading_tab, 1), text(R.id.downloading_tv));
        assertEquals(app.getString(R.string.downloaded_tab, 2), text(R.id.downloaded_tv));
        // Tab 0 lists all three tasks, tab 1 only the running c.mp4, tab 2 the two finished ones.
        assertEquals(3, list(0).getCount());
        assertEquals("c.mp4", rowText(1, 0, R.id.download_fn_tv));
        assertEquals(2, list(2).getCount());
        int[] sections = {R.id.archive_item, R.id.music_item, R.id.vedio_item};
        String[] names = {"a.zip", "b.mp3", "c.mp4"};
        // Each type section filters the all-tab to a single row, in the order archive to a.zip,
        // music to b.mp3, video to c.mp4.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(sections[i]).performClick();
            idle();
            assertEquals(1, list(0).getCount());
            assertEquals(names[i], rowText(0, 0, R.id.download_fn_tv));
        }
    }

    @Test
    public void rowButtonOpensRedownloadsPausesAndResumes() throws Exception {
        startCenter();
        // The URL is kept to compare with the intent the redownload button sends later.
        String url = server.serve("/a.mp4", new byte[300_000], LocalHttpServer.RANGE);
        add(url);
        waitDone("a.mp4");
        // The success toast can come before the row's label changes, so the label gets its own
        // wait.
        waitFor(() -> button(0).getText().equals(app.getString(R.string.download_open)));
        button(0).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        File file = new File(view.getData().getPath());
        assertEquals("a.mp4", file.getName());
        // Deleting the downloaded file is what later makes this row offer a new download.
        assertTrue(file.delete());

        server.hold(100_000);
        add(server.serve("/b.mp4", new byte[300_000], LocalHttpServer.RANGE));
        // Task 2 is the newest, so it is row 0; the wait needs both the status the tests read on a
        // running task and a pause label.
        waitFor(() -> status(2) == 10 && button(0).getText().equals(app.getString(R.string.download_pause)));
        button(0).performClick();
        waitFor(() -> button(0).getText().equals(app.getString(R.string.download_start)));
        // Kept to show that the dialog alone changes nothing until it is confirmed.
        int paused = status(2);
        // Wi-Fi only, on mobile data: the row asks first.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("download_in_environment", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        // Released before resuming, so the resumed transfer can run to the end once the dialog is
        // confirmed.
        server.release();
        button(0).performClick();
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(paused, status(2));
        ask.findViewById(R.id.clipper_ok_btn).performClick();
        waitDone("b.mp4");

        // Back in the app, on Wi-Fi, the row whose file is gone offers to download again.
        network(ConnectivityManager.TYPE_WIFI);
        // Pausing and resuming the center makes it rebind its rows; row 1 is task 1, whose file
        // was deleted above.
        center.pause().resume();
        idle();
        assertEquals(app.getString(R.string.redownload), button(1).getText());
        // Earlier start intents are dropped, so nextStarted returns the one this click sends.
        drainServices();
        button(1).performClick();
        // The finished row goes and the link is handed to the service as a new task.
        Intent again = nextStarted(DownloadService.class);
        assertEquals(url, again.getDataString());
        start(again);
        // Task 1 is gone (-1), the new task 3 reaches the status finished tasks keep in the batch
        // test, and the same path is filled again to 300,000 bytes.
        waitFor(() -> status(1) == -1 && status(3) == 7381 && file.length() == 300_000);
    }

    @Test
    public void batchDeleteRemovesSelectedRowsWithOrWithoutFiles() throws Exception {
        startCenter();
        File[] files = new File[5];
        for (int i = 0; i < 5; i++) {
            add(server.serve("/" + i + ".mp3", new byte[1000], LocalHttpServer.WHOLE));
            waitDone(i + ".mp3");
            // Task ids start at 1, so files[i] belongs to task i + 1; files[4] and files[3] are
            // tasks 5 and 4.
            files[i] = new File(DownloadTransaction.findById(i + 1).getSavePath());
        }
        // Newest first: rows 0 and 1 are tasks 5 and 4; the box deletes their files.
        deleteRows(true, 0, 1);
        assertEquals(3, list(0).getCount());
        assertEquals(-1, status(5));
        assertEquals(-1, status(4));
        assertFalse(files[4].exists() || files[3].exists());
        // Then tasks 3 and 2, keeping their files.
        deleteRows(false, 0, 1);
        assertEquals(1, list(0).getCount());
        // After tasks 5, 4, 3 and 2 are removed, only task 1, named 0.mp3, is left.
        assertEquals("0.mp3", rowText(0, 0, R.id.download_fn_tv));
        assertEquals(7381, status(1));
        assertTrue(files[2].exists() && files[1].exists() && files[0].exists());
        // Deleting leaves batch mode, so the delete button is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.download_del_btn).getVisibility());
    }

    @Test
    public void addByLinkRefusesWhatIsNoLink() {
        skipIntro();
        launch();
        activity.findViewById(R.id.add_ab_btn).performClick();
        idle();
        // The add button's dialog offers add_new_tv, which asks the center to open the add-by-link
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.add_new_tv).performClick();
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AddNewDownloadTaskActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities without running them, so the add screen is built
        // from the captured intent.
        Activity add = Robolectric.buildActivity(AddNewDownloadTaskActivity.class, intent).setup().get();
        EditText field = add.findViewById(R.id.add_link_et);
        // Emptied here so the null check after the loop sees only starts made by this screen.
        drainServices();
        // Both an empty field and text that is no link give the invalid-link toast and keep the
        // screen open.
        for (String text : new String[] {"", "not a link"}) {
            ShadowToast.reset();
            field.setText(text);
            add.findViewById(R.id.add_link_ok_btn).performClick();
            assertEquals(app.getString(R.string.invalide_link_result), ShadowToast.getTextOfLatestToast());
            assertFalse(add.isFinishing());
        }
        assertNull(shadowOf(app).getNextStartedService());
        // Typed without a scheme; the screen must add it so the service receives LINK itself, then
        // finish.
        field.setText("files.example.com/a.zip");
        add.findViewById(R.id.add_link_ok_btn).performClick();
        assertEquals(LINK, nextStarted(DownloadService.class).getDataString());
        assertTrue(add.isFinishing());
    }

    @Test
    public void moreOperationsStartPauseBatchAndSettings() {
        skipIntro();
        // One task exists before launch so batch mode has a row whose checkbox can be checked.
        DownloadUtils.addImmediate(app, Uri.parse(LINK));
        launch();
        drainServices();
        more(R.id.start_all_rl);
        // The action travels as a string extra and is compared literally.
        assertEquals("com.wifiguarder.download.service.START_ALL_TASKS_ACTION",
                nextStarted(DownloadService.class).getStringExtra("action"));
        more(R.id.pause_all_rl);
        assertEquals("com.wifiguarder.download.service.PAUSE_ALL_TASKS_ACTION",
                nextStarted(DownloadService.class).getStringExtra("action"));
        more(R.id.batch_opt_rl);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_del_btn).getVisibility());
        // In batch mode the first row's checkbox is shown.
        assertTrue(activity.findViewById(R.id.all_download_lv).findViewById(R.id.download_cb).isShown());
        more(R.id.setting_rl);
        // Settings is opened for a result, so it shows up among activities started for result.
        assertEquals(DownloadSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void copiedLinkPromptsUntilDeclined() throws Exception {
        skipIntro();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Set before launch, so the center finds a link on the clipboard as it starts and prompts.
        clipboard.setPrimaryClip(ClipData.newPlainText("", LINK));
        launch();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.clipper_cancel_btn).performClick();
        idle();
        // The center is destroyed and relaunched with the same clip still copied.
        center.pause().stop().destroy();
        launch();
        // If no new dialog was made, getLatestDialog returns the dismissed prompt, so "not
        // showing" holds either way.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Links copied while the service runs: the declined one is not asked for again.
        startService();
        // Copying the declined link again still opens the prompt activity, but it finishes at
        // once.
        assertTrue(copied(clipboard, LINK).isFinishing());
        String other = LINK.replace("a.zip", "b.zip");
        Activity ask = copied(clipboard, other);
        assertFalse(ask.isFinishing());
        // Dropped so the assertion below sees only the start sent by the OK button.
        drainServices();
        ask.findViewById(R.id.clipper_ok_btn).performClick();
        assertEquals(other, nextStarted(DownloadService.class).getDataString());
        assertTrue(ask.isFinishing());
    }

    /** Copies link; the service opens its prompt a second later. */
    private Activity copied(ClipboardManager clipboard, String link) throws InterruptedException {
        clipboard.setPrimaryClip(ClipData.newPlainText("", link));
        Intent prompt = null;
        // A wall-clock bound of ten seconds; each pass advances the main looper by 200 ms and
        // sleeps 20 ms of real time so other threads can run.
        long end = System.currentTimeMillis() + 10_000;
        while (prompt == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
            prompt = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(link, prompt.getDataString());
        // The prompt's own intent is used to build the activity, so its data is the copied link.
        return Robolectric.buildActivity(ClipperBoardCopiedActivity.class, prompt).setup().get();
    }

    @Test
    public void qrPictureWithLinkAddsTask() throws Exception {
        // A QR picture of LINK sends LINK to the service.
        scan(qr(LINK));
        assertEquals(LINK, nextStarted(DownloadService.class).getDataString());
        // A blank picture holds no code, and a code holding "no link" holds no link; both give the
        // invalid-link toast and start no service.
        for (Bitmap picture : new Bitmap[] {Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), qr("no link")}) {
            ShadowToast.reset();
            scan(picture);
            assertEquals(app.getString(R.string.invalide_link_result), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void notificationCountsTasksAndOpensCenter() throws Exception {
        skipIntro();
        // Two tasks: one added directly from LINK and a.zip, which is downloaded to the end.
        DownloadUtils.addImmediate(app, Uri.parse(LINK));
        startService();
        add(server.serve("/a.zip", new byte[1000], LocalHttpServer.WHOLE));
        waitDone("a.zip");
        // A plain start command with no data, after which the service's notification is read.
        start(new Intent(app, DownloadService.class));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        // The tip is formatted with 1 and 1 for this state of one task from each kind of add.
        assertEquals(app.getString(R.string.downloading_notification_tip, 1, 1),
                shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DownloadCenterActivity.class.getName(), open.getComponent().getClassName());
        // The activity is built from the notification's saved intent, as tapping it would open.
        center = Robolectric.buildActivity(DownloadCenterActivity.class, open).setup();
        activity = center.get();
        idle();
        // The opened center lists both tasks.
        assertEquals(app.getString(R.string.all_tab, 2), text(R.id.all_tv));
    }

    @Test
    public void backWithNothingToCloseMovesTheCenterBehindAndKeepsIt() {
        skipIntro();
        launch();
        // Down and up are both dispatched, as a real back press delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // Back moves the task behind without finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void listsOfContentGivenItsHandlerBeforeItsViewReportToIt() {
        List<Integer> sent = new ArrayList<>();
        DownloadContentFragment content = new DownloadContentFragment();
        // The handler is set before the fragment is added, so it is in place when the fragment
        // builds its view.
        content.setHandler(new Handler(Looper.getMainLooper(), message -> sent.add(message.what)));
        // A plain AppCompatActivity hosts the fragment, so the handler is the only thing that can
        // receive the report.
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, content).commitNow();
        idle();
        // The empty list's add button, then "add by link": the host is asked to open the add screen.
        content.getPagerAdapter().getItem(0).getView().findViewById(R.id.create_new_task_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_new_tv).performClick();
        idle();
        // Exactly one message went out, with what equal to 2.
        assertEquals(Arrays.asList(2), sent);
    }

    @Test
    public void batchPicksGoOnPastFiveHundredRows() {
        skipIntro();
        // Each link gets its index appended, so the 505 tasks are distinct.
        for (int i = 0; i < 505; i++) {
            DownloadUtils.addImmediate(app, Uri.parse(LINK + i));
        }
        launch();
        more(R.id.batch_opt_rl);
        ListView list = list(0);
        // The first pick enters the selection at position 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Binds the other rows one by one, as scrolling down to the last row does.
        View row = null;
        // The previous row is passed back as convertView, so one view is rebound for every
        // position as ListView recycling does.
        for (int i = 1; i < 505; i++) {
            row = list.getAdapter().getView(i, row, list);
        }
        // After selecting 504 and idling, the last child laid out is row 504.
        list.setSelection(504);
        idle();
        list.performItemClick(list.getChildAt(list.getChildCount() - 1), 504, 0);
        // The delete button stays enabled once the picks reach past 500 rows.
        assertTrue(activity.findViewById(R.id.download_del_btn).isEnabled());
    }

    /** Opens the QR activity, which asks the camera app; the camera answers with the picture. */
    private void scan(Bitmap picture) {
        drainServices();
        // Built without an intent; on setup it asks the camera for a picture for result.
        Activity qr = Robolectric.buildActivity(AddQrcDownloadTaskActivity.class).setup().get();
        Intent capture = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The picture is returned under the "data" extra, where ACTION_IMAGE_CAPTURE puts its
        // thumbnail.
        shadowOf(qr).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertTrue(qr.isFinishing());
    }

    private static Bitmap qr(String text) throws Exception {
        // The matrix is asked for 200 by 200, the same size as the bitmap filled from it below.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Set modules become opaque black and the rest opaque white.
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return bitmap;
    }

    /** At the top of the list, long-presses the first row, taps the given rows and deletes them. */
    private void deleteRows(boolean withFiles, int... rows) {
        ListView list = list(0);
        // Scrolling to the top makes a row's child index equal its position, which getChildAt(row)
        // relies on.
        list.setSelection(0);
        idle();
        // The long press on the first given row is what turns batch mode on before the taps.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(rows[0]), rows[0], 0);
        for (int row : rows) {
            list.performItemClick(list.getChildAt(row), row, 0);
        }
        activity.findViewById(R.id.download_del_btn).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (withFiles) {
            // Checking this box makes the delete remove the files too; left alone, the files stay.
            confirm.findViewById(R.id.tip_top_cb_rl).performClick();
        }
        confirm.findViewById(R.id.tip_ok_btn).performClick();
        idle();
    }

    private void more(int item) {
        // The more button opens a dialog; the given item in it is tapped.
        activity.findViewById(R.id.more_ab_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        idle();
    }

    private void network(int type) {
        // The active network is replaced by a connected one of the given type.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private TextView button(int position) {
        ListView list = list(0);
        // Subtracting the first visible position turns an adapter position into a child index; the
        // row must be on screen.
        return (TextView) list.getChildAt(position - list.getFirstVisiblePosition())
                .findViewById(R.id.download_status_tv);
    }

    private String rowText(int tab, int row, int id) {
        // Here row is a child index, so it matches a position only while the list is at its top.
        return ((TextView) list(tab).getChildAt(row).findViewById(id)).getText().toString();
    }

    private ListView list(int tab) {
        ViewPager pager = activity.findViewById(R.id.download_viewPager);
        // Pages are read from the adapter's fragments; the fragment's view must already exist.
        return ((DownloadPagerAdapter) pager.getAdapter()).getFragments().get(tab).getView()
                .findViewById(R.id.all_download_lv);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void skipIntro() {
        // Must be written before launch, since the intro choice is read as the center starts.
        app.getSharedPreferences("downloads", 0).edit().putBoolean("need_show", false).commit();
    }

    private void startCenter() {
        skipIntro();
        startService();
        launch();
    }

    private void launch() {
        // setup runs the activity through create, start and resume and makes it visible.
        center = Robolectric.buildActivity(DownloadCenterActivity.class).setup();
        activity = center.get();
        idle();
    }

    private void startService() {
        // Only created; each command reaches it through start().
        service = Robolectric.buildService(DownloadService.class).create();
    }

    private void add(String url) {
        // Earlier starts are dropped, so nextStarted returns the intent startDownloadUrl just
        // sent.
        drainServices();
        DownloadUtils.startDownloadUrl(app, url);
        start(nextStarted(DownloadService.class));
    }

    private void start(Intent intent) {
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void drainServices() {
        // Each call removes one recorded start; the loop stops when none is left.
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    private Intent nextStarted(Class<?> type) {
        return AppHost.nextStarted(app, type);
    }

    private void waitDone(String name) throws InterruptedException {
        // Done means the success toast formatted with this file name has been shown.
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.task_download_successed, name)));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls the condition, with idle run between checks so main-thread work and rows keep
        // moving.
        AppHost.waitFor(condition, this::idle);
    }

    /** Runs the main thread's due work and a frame, so lists lay out their rows. */
    private void idle() {
        // Advances the main looper by 20 ms of its own clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The row's status, or -1 when there is no row. */
    private int status(int id) {
        // Reads only the status column from the "all" path, filtered by _id; try-with-resources
        // closes the cursor.
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DownloadUri.uri, "all"),
                new String[] {"status"}, "_id = ?", new String[] {"" + id}, null)) {
            // A missing row gives -1, so deleted tasks read -1.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    // Rows, the type menu and batch mode, drawn as the list and the menu lay them out.

    /** Rows read Robolectric's clock here, which stands still while the test does not idle. */
    @Test
    @Config(instrumentedPackages = "com.dalsavio.da.ui.view")
    public void rowBoundInTheMillisecondItsTaskStartsShowsTimeUnknown() throws Exception {
        startCenter();
        server.hold(100_000);
        add(server.serve("/a.mp4", new byte[300_000], LocalHttpServer.RANGE));
        waitFor(() -> status(1) == 10 && DownloadUtils.getDownloadedBytes(app, 1) > 0
                && button(0).getText().equals(app.getString(R.string.download_pause)));
        // The field is set on the task object findById returns, and the row is rebound to read it.
        Field start = DownloadTransaction.class.getDeclaredField("startTime");
        start.setAccessible(true);
        ListView list = list(0);
        // The task started a second ago, then (again) in the millisecond the list binds its row.
        for (long ago : new long[] {1000, 0}) {
            // With the clock standing still, an ago of 0 makes the elapsed time zero at the moment
            // of binding.
            start.setLong(DownloadTransaction.findById(1), ShadowSystem.currentTimeMillis() - ago);
            // The row is rebound onto its current child so its time text is computed again.
            list.getAdapter().getView(0, list.getChildAt(0), list);
            // Only a zero-millisecond start shows the unknown-time tip; a second ago gives a time.
            assertEquals(ago == 0, rowText(0, 0, R.id.download_timeneed_tv)
                    .equals(app.getString(R.string.download_time_unknown_tip)));
        }
    }

    @Test
    public void typeButtonTurnsWithTheShareOfTheMenuShown() throws Exception {
        skipIntro();
        launch();
        List<Float> shares = new ArrayList<>();
        ((DownloadSlidingMenu) activity.findViewById(R.id.download_sliding_menu)).addListener(shares::add);
        // The first click opens the menu until the share ends at 1, the second closes it until it
        // ends at 0.
        for (float end : new float[] {1, 0}) {
            activity.findViewById(R.id.type_ab_btn).performClick();
            // At least two reports are needed, so the wait doesn't pass on a single reported end
            // value.
            waitFor(() -> shares.size() > 1 && shares.get(shares.size() - 1) == end);
            for (float share : shares) {
                assertTrue("share " + share, share >= 0 && share <= 1);
            }
        }
    }

    @Test
    public void rowSlidesAsGentlyEachTimeBatchModeTurns() throws Exception {
        skipIntro();
        DownloadUtils.addImmediate(app, Uri.parse(LINK));
        launch();
        more(R.id.batch_opt_rl);
        ListView list = list(0);
        // In batch mode the row's first child slides to a left of -56 inside this container.
        ViewGroup slider = (ViewGroup) list.getChildAt(0).findViewById(R.id.download_content_rl);
        waitFor(() -> slider.getChildAt(0).getLeft() == -56);
        // The back key is sent straight to onKeyDown to leave batch mode.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The list binds the row out of batch mode, then lays it out wherever it slides to.
        list.getAdapter().getView(0, list.getChildAt(0), list);
        Set<Integer> places = new HashSet<>();
        long end = System.currentTimeMillis() + 10_000;
        // The row's slide is read back through layout alone; the loop ends when it is back at 0,
        // within ten seconds.
        while (slider.getChildAt(0).getLeft() != 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // forceLayout makes measure and layout run again even though the size is unchanged.
            slider.forceLayout();
            slider.measure(MeasureSpec.makeMeasureSpec(slider.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(slider.getHeight(), MeasureSpec.EXACTLY));
            slider.layout(slider.getLeft(), slider.getTop(), slider.getRight(), slider.getBottom());
            // Only distinct offsets are kept, so the check below is on the set of places the row
            // visited.
            places.add(slider.getChildAt(0).getLeft());
        }
        // Back by 56 px in steps of a tenth, each a fifth longer than the one before.
        assertTrue("places " + places, Set.of(-56, -50, -43, -35, -26, -15, -3, 0).containsAll(places));
    }

    /** In the center both views sit at their parent's corner, so they are built here alone. */
    @Test
    public void slidingViewsLayChildrenOutFromTheirOwnCorner() {
        // Each view is 300 wide and placed at 30, 20, so child offsets relative to the view's own
        // corner are 0 and 100, not 30 and 130.
        for (ViewGroup view : new ViewGroup[] {new LeftSlideItemView(app), new DownloadSlidingMenu(app)}) {
            view.addView(new View(app), new ViewGroup.LayoutParams(100, 40));
            view.addView(new View(app), new ViewGroup.LayoutParams(50, 40));
            view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
            view.layout(30, 20, 330, 60);
            assertEquals(0, view.getChildAt(0).getLeft());
            assertEquals(0, view.getChildAt(0).getTop());
            // The second child starts right after the first one's width of 100.
            assertEquals(100, view.getChildAt(1).getLeft());
        }
    }
}
