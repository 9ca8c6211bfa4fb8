/*
 * Robolectric tests that drive the download center's settings the way a user does: open settings
 * from the center's menu, step the number rows, tick rows, pick a folder on a mounted card, back
 * out of the picker and leave through the exit dialog. setUp mounts a phone volume and a card
 * volume before each test. openSettings fills the center, request and settings fields, and list()
 * and the row helpers read from them, so it must run before those helpers. Downloads are served by
 * a LocalHttpServer and run by a DownloadService the test starts by hand, then polled until the
 * success toast appears.
 */
package com.dalsavio.da.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.app.AppHost;
import com.dalsavio.app.DeviceStorage;
import com.dalsavio.app.LocalHttpServer;
import com.dalsavio.app.R;
import com.dalsavio.da.data.file.FileTypes;
import com.dalsavio.da.data.provider.DownloadUri;
import com.dalsavio.da.service.DownloadService;
import com.dalsavio.da.ui.view.IncreaseReduceWidget;
import com.dalsavio.da.util.DownloadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Settings, the folder picker and the exit path, opened from the download center as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class SettingsTest {
    private Application app;
    /**
     * Roots returned by DeviceStorage.mount in setUp; tests create folders in them before opening
     * the picker so the directory list has an entry to tap.
     */
    private File phone;
    private File card;
    /**
     * Set by openSettings; settingsResumedShowOneList assigns settings directly and leaves center
     * and request unset.
     */
    private ActivityController<DownloadCenterActivity> center;
    private IntentForResult request;
    private ActivityController<DownloadSettingActivity> settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.resetStatics();
        // Written with commit rather than apply, so the value is stored before any activity in the
        // test reads it.
        app.getSharedPreferences("downloads", 0).edit().putBoolean("need_show", false).commit();
        phone = DeviceStorage.mount(new File(app.getFilesDir(), "phone"), false);
        card = DeviceStorage.mount(new File(app.getFilesDir(), "card"), true);
    }

    @Test
    public void rowsShowStoredValuesAndSteppersStoreInts() throws Exception {
        ListView list = openSettings();
        // Rows 0 to 3 are steppers, rows 4 to 7 checkboxes and row 8 the folder row, whose summary
        // adds downloadbooster under the volume.
        assertEquals("3", number(list, 0));
        assertEquals("5", number(list, 1));
        assertEquals("3", number(list, 2));
        assertEquals("10 s", number(list, 3));
        for (int row = 4; row < 8; row++) {
            assertTrue(checkBox(list, row).isChecked());
        }
        assertEquals("Folder: Phone storage/downloadbooster", summary(list, 8));
        screenshot(settings.get(), "settings.png");

        // Trace: row 0 goes 3 to 4; row 1 goes 5 down to 1, where minus stops, then up to 2; row 2
        // goes 3 to 5, where plus stops; row 3 goes 10 to 9. The getters below read back 4, 2, 5
        // and 9.
        press(list, 0, 2, 1);
        press(list, 1, 0, 4);
        assertStops(list, 1, 0, "1");
        press(list, 1, 2, 1);
        press(list, 2, 2, 2);
        assertStops(list, 2, 2, "5");
        press(list, 3, 0, 1);
        assertEquals("9 s", number(list, 3));
        assertEquals(4, DownloadUtils.getConcurrentTaskCount(app));
        assertEquals(2, DownloadUtils.getTaskDivideCount(app));
        assertEquals(5, DownloadUtils.getConnectRetryCount(app));
        assertEquals(9, DownloadUtils.getErrorPauseSeconds(app));
        // Wi-Fi only off, so the task below runs on the host's network.
        shadowOf(list).performItemClick(4);
        idle();
        assertFalse(checkBox(list, 4).isChecked());
        assertFalse(DownloadUtils.isDownloadInEnvironment(app));

        LocalHttpServer server = new LocalHttpServer();
        // The 100000-byte file is served with range support, so the task can be split into the two
        // parts the divide row now asks for.
        download(server.serve("/a.zip", new byte[100_000], LocalHttpServer.RANGE), "a.zip");
        server.stop();
        // The task stores the values the steppers left (2 parts, 5 retries, 9 s), not the
        // defaults.
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DownloadUri.uri, "all/joinparams"),
                new String[] {"divided_count", "rc", "ep"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
            assertEquals(5, c.getInt(1));
            assertEquals(9, c.getInt(2));
        }
        // The task with id 1 has two part rows, matching the divide count of 2.
        try (Cursor parts = DownloadUtils.queryDivides(app, 1)) {
            assertEquals(2, parts.getCount());
        }
    }

    @Test
    public void chosenFolderIsShownAndTakesTheNextTask() throws Exception {
        // Made before the picker opens so the card's directory list shows it.
        new File(card, "Music").mkdirs();
        shadowOf(openSettings()).performItemClick(8);
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(DownloadPathSelectActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the picker is built from it by hand.
        DownloadPathSelectActivity picker =
                Robolectric.buildActivity(DownloadPathSelectActivity.class, intent).setup().get();
        assertBar(picker.findViewById(R.id.internal_cp));
        assertBar(picker.findViewById(R.id.external_cp));
        screenshot(picker, "picker.png");
        // The first tap ticks the volume, the second opens it.
        tap(picker.findViewById(R.id.external_sdcard_rl));
        tap(picker.findViewById(R.id.external_sdcard_rl));
        TextView tip = (TextView) picker.findViewById(R.id.directory_tip_tv);
        assertEquals("SD card", tip.getText().toString());
        tap(shadowOf((ListView) picker.findViewById(R.id.directory_list)).findItemContainingText("Music"));
        assertEquals("SD card/Music", tip.getText().toString());
        // Confirms the shown folder, and the picker then finishes.
        tap(picker.findViewById(R.id.directory_btn));
        assertTrue(picker.isFinishing());

        // The picker was built apart from settings, so returning to settings is played by pausing
        // and resuming it before the folder row is read.
        settings.pause().resume();
        idle();
        assertEquals("Folder: SD card/Music/downloadbooster", summary(list(), 8));
        // Unticks Wi-Fi only, which starts ticked, so the task runs on the host's network.
        shadowOf(list()).performItemClick(4);
        LocalHttpServer server = new LocalHttpServer();
        download(server.serve("/b.zip", new byte[1000], LocalHttpServer.WHOLE), "b.zip");
        server.stop();
        // Trace: folder SD card/Music gives card/Music/downloadbooster, then the zip category's
        // type directory, then the file name.
        String archives = FileTypes.getTypeDirectory(FileTypes.getCategory("zip"));
        assertTrue(new File(card, "Music/downloadbooster/" + archives + "/b.zip").isFile());
    }

    @Test
    public void backGoesUpAndClosesAtTheVolumeRoot() {
        new File(phone, "Music").mkdirs();
        // No volume chosen yet: back closes at once.
        ActivityController<DownloadPathSelectActivity> picker =
                Robolectric.buildActivity(DownloadPathSelectActivity.class).setup();
        pressBack(picker.get());
        assertTrue(picker.get().isFinishing());
        // The first picker has finished, so a fresh one is needed.
        picker = Robolectric.buildActivity(DownloadPathSelectActivity.class).setup();
        tap(picker.get().findViewById(R.id.internal_sdcard_rl));
        tap(picker.get().findViewById(R.id.internal_sdcard_rl));
        ListView directories = (ListView) picker.get().findViewById(R.id.directory_list);
        tap(shadowOf(directories).findItemContainingText("Music"));
        TextView tip = (TextView) picker.get().findViewById(R.id.directory_tip_tv);
        assertEquals("Phone storage/Music", tip.getText().toString());
        // Back one level below the volume root goes up instead of closing.
        pressBack(picker.get());
        assertFalse(picker.get().isFinishing());
        assertEquals("Phone storage", tip.getText().toString());
        pressBack(picker.get());
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void exitWithPauseAllPausesAndClosesTheCenter() {
        openSettings();
        // Cleared so the next started service is the one the exit dialog sends.
        shadowOf(app).clearStartedServices();
        tap(settings.get().findViewById(R.id.setting_bottom_btn));
        // Clicked without tap's check, so this row is clicked even if checkedPerformClick would
        // refuse it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tip_top_cb_rl).performClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tip_ok_btn));
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), pause.getComponent().getClassName());
        assertEquals("com.wifiguarder.download.service.PAUSE_ALL_TASKS_ACTION", pause.getStringExtra("action"));
        assertEquals(19, shadowOf(settings.get()).getResultCode());
        assertTrue(settings.get().isFinishing());
        // Hands the result code 19 and the result intent back to the center, which then finishes.
        shadowOf(center.get()).receiveResult(request.intent, 19, shadowOf(settings.get()).getResultIntent());
        assertTrue(center.get().isFinishing());
    }

    @Test
    public void settingsResumedShowOneList() {
        // Built with no intent and no center; pausing and resuming must still leave
        // setting_content with one child.
        settings = Robolectric.buildActivity(DownloadSettingActivity.class).setup();
        settings.pause().resume();
        idle();
        assertEquals(1, ((ViewGroup) settings.get().findViewById(R.id.setting_content)).getChildCount());
    }

    /** The center's more button, then the settings row: settings start for result 19. */
    private ListView openSettings() {
        center = Robolectric.buildActivity(DownloadCenterActivity.class).setup();
        idle();
        tap(center.get().findViewById(R.id.more_ab_btn));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.setting_rl));
        request = shadowOf(center.get()).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, since a request started through a fragment carries
        // the fragment's index in the upper bits.
        assertEquals(19, request.requestCode & 0xffff);
        // Built with the center's intent so settings sees the same extras as when launched for
        // real.
        settings = Robolectric.buildActivity(DownloadSettingActivity.class, request.intent).setup();
        idle();
        return list();
    }

    /** The list of the settings fragment on top. */
    private ListView list() {
        // Looked up again on each call, so it returns the list of whichever fragment holds
        // setting_content at that moment.
        return ((PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(R.id.setting_content)).getListView();
    }

    /** Adds a task as the app does and waits for it to finish. */
    private void download(String url, String name) throws Exception {
        AppHost.prepareServices(app);
        // Cleared so getNextStartedService below returns the intent that startDownloadUrl sends.
        shadowOf(app).clearStartedServices();
        DownloadUtils.startDownloadUrl(app, url);
        // Robolectric does not run started services, so the service is created and given the
        // intent here.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Polls every 20 ms for up to 20 s, idling the main looper so the success toast can be
        // posted.
        long end = System.currentTimeMillis() + 20_000;
        while (!ShadowToast.showedToast(app.getString(R.string.task_download_successed, name))) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
        // Ends this service, since each call builds its own.
        service.destroy();
    }

    private static View row(ListView list, int row) {
        // getChildAt counts only visible children: with first visible position 2, row 4 is child
        // 2; a row scrolled off gives null.
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    private static ViewGroup widget(ListView list, int row) {
        return (ViewGroup) row(list, row).findViewById(R.id.setting_number_widget);
    }

    private static String number(ListView list, int row) {
        // Child 0 is minus, 1 the number text, 2 plus.
        return ((TextView) widget(list, row).getChildAt(1)).getText().toString();
    }

    private static CheckBox checkBox(ListView list, int row) {
        return (CheckBox) row(list, row).findViewById(android.R.id.checkbox);
    }

    private static String summary(ListView list, int row) {
        return ((TextView) row(list, row).findViewById(android.R.id.summary)).getText().toString();
    }

    /** Presses a stepper's button (0 is minus, 2 is plus) times times. */
    private static void press(ListView list, int row, int button, int times) {
        for (int i = 0; i < times; i++) {
            tap(widget(list, row).getChildAt(button));
        }
    }

    /** At a bound the button is off, and pressing it anyway changes nothing. */
    private static void assertStops(ListView list, int row, int button, String value) {
        View end = widget(list, row).getChildAt(button);
        assertFalse(end.isEnabled());
        // performClick is used rather than tap, because tap would fail on the disabled button
        // before the value could be checked.
        end.performClick();
        assertEquals(value, number(list, row));
    }

    /** The bar fills in an animation up to the used share, the rest in the free colour. */
    private void assertBar(View bar) throws InterruptedException {
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        // Waits up to 250 × 20 ms = 5 s; the blank bitmap never matches, so the bar is drawn at
        // least once.
        for (int i = 0; i < 250 && bitmap.getPixel(1, 2) != app.getColor(R.color.primary); i++) {
            Thread.sleep(20);
            idle();
            bar.draw(new Canvas(bitmap));
        }
        assertEquals(app.getColor(R.color.primary), bitmap.getPixel(1, 2));
        // A pixel two from the right edge still shows the free colour, so the used share is below
        // full.
        assertEquals(app.getColor(R.color.progress_bg), bitmap.getPixel(bar.getWidth() - 2, 2));
    }

    /** A user's tap: the view must be shown and enabled. */
    private static void tap(View view) {
        // checkedPerformClick returns false for a view that is hidden or disabled, which fails the
        // test.
        assertTrue(shadowOf(view).checkedPerformClick());
        idle();
    }

    private static void pressBack(Activity activity) {
        // Calls the activity's onKeyDown directly with a down event only; no up event is sent.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including those the last action posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come from the class's native graphics mode at the fixed 360×780 dp screen.
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // The steppers of the settings rows.

    /** A row turns both buttons on before it sets the number, so the stepper is built here alone. */
    @Test
    public void stepperSetToABoundStepsOffIt() {
        // 1 and 30 are the seconds widget's bounds; at each, the button pointing away from the
        // bound must be on.
        for (int bound : new int[] {1, 30}) {
            IncreaseReduceWidget widget = (IncreaseReduceWidget) LayoutInflater.from(app)
                    .inflate(R.layout.setting_seconds_widget, null);
            widget.setNumber(bound);
            // At 1 the away button is plus (child 2), at 30 it is minus (child 0).
            View away = widget.getChildAt(bound == 1 ? 2 : 0);
            assertTrue(away.isEnabled());
            away.performClick();
            // Trace: 1 becomes "2 s", 30 becomes "29 s".
            assertEquals((bound == 1 ? 2 : 29) + " s", ((TextView) widget.getChildAt(1)).getText().toString());
        }
    }
}
