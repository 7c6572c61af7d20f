/*
 * Robolectric tests for the cleaner's main screen, run on a simulated device whose storage, RAM
 * and installed packages each test sets before launching the activity. AsyncTask work is held in a
 * paused executor until a test calls runAll, and delayed UI work runs only when the main looper is
 * idled, so each test decides when background work and timed waits finish. The helpers set the
 * fake device figures, launch the screen, read its text views and drive the menu, and the tests
 * check the text, dialogs, toasts and intents that come out.
 */
package com.veltevan.minimalcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** ShadowStatFs counts in blocks of 4096 bytes: 262144 blocks are 1 GB. */
    private static final int GB_BLOCKS = 262144;

    /**
     * Handed to AsyncTask in setUp so background work queues here and runs only on runAll, not on
     * its own thread.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Must run before any launch, or tasks the activity starts would go to the real executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // The default device has 16 GB of storage with 6 GB free and 2048 MB of RAM with 512 MB
        // free; tests that need other figures override them before calling launch.
        setStorage(16 * GB_BLOCKS, 6 * GB_BLOCKS);
        setRam(2048, 512);
    }

    private static void setStorage(int blocks, int availableBlocks) {
        // The same count is passed as both free and available blocks, so either reading the
        // activity takes gives the same figure.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, availableBlocks, availableBlocks);
    }

    private static void setRam(long totalMb, long availableMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Long arithmetic matters here: 2048 * 1024 * 1024 is 2^31, one past the largest int.
        info.totalMem = totalMb * 1024 * 1024;
        info.availMem = availableMb * 1024 * 1024;
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(manager).setMemoryInfo(info);
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible, so its views hold
        // their first figures once this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idling may move the clock on by a frame or so, so waits are checked with some room. */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits, in real time, for the refresh thread's next tick to reach the UI thread. */
    private void awaitFreeRam(String expected) throws InterruptedException {
        // Up to 100 tries of 50 ms, about 5 s, before the final assert reports the text last seen.
        for (int i = 0; i < 100 && !text(R.id.tvfram).equals(expected); i++) {
            Thread.sleep(50);
            // The refresh thread posts to the main looper, which only runs posted work when idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, text(R.id.tvfram));
    }

    /** Opens the options menu as the activity fills it and picks the item at the given place. */
    private void selectMenuItem(int index) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(index));
    }

    /** Starts clearing cache; the system leaves availableBlocks free by the end of the wait. */
    private void startClearingCache(int availableBlocks) {
        activity.findViewById(R.id.xml_cache).performClick();
        // Runs the queued background task, then drains what it posted to the UI thread.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Storage changes only after the task has run, so only the reading taken when the wait
        // ends sees the new free space.
        setStorage(16 * GB_BLOCKS, availableBlocks);
    }

    private void clearCache(int availableBlocks) {
        startClearingCache(availableBlocks);
        // 6500 ms covers the clearing wait, which the next test shows ends between 6400 and 6500
        // ms.
        idle(6500);
    }

    @Test
    public void openingTheAppShowsStorageAndRamFigures() {
        launch();
        assertEquals("16.0 GB", text(R.id.tvtsp));
        assertEquals("6.0 GB Free", text(R.id.tvasp));
        assertEquals("10.0 GB used", text(R.id.tvusp));
        assertEquals("2048 MB", text(R.id.tvtram));
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // Menu indexes used below: 0 about, 1 more apps, 2 share, 3 rate, 4 donate.
        assertEquals(5, menu.size());
    }

    @Test
    public void refreshThreadShowsLiveRamFigures() throws InterruptedException {
        launch();
        awaitFreeRam("512 MB free");
        // 2048 total minus 512 free gives 1536 in use, which also sets the RAM bar against a max
        // of 2048.
        assertEquals("1536 MB in use", text(R.id.tvuram));
        ProgressBar ram = (ProgressBar) activity.findViewById(R.id.xmlpbram);
        ProgressBar storage = (ProgressBar) activity.findViewById(R.id.xmlpbcache);
        assertEquals(1536, ram.getProgress());
        assertEquals(2048, ram.getMax());
        // The storage bar counts blocks: 16 minus 6 GB gives 10 * 262144 used.
        assertEquals(10 * GB_BLOCKS, storage.getProgress());
        assertEquals(16 * GB_BLOCKS, storage.getMax());

        setRam(2048, 1024);
        awaitFreeRam("1024 MB free");
        assertEquals("1024 MB in use", text(R.id.tvuram));

        // Once the screen is gone its thread stops; a tick posted just before lands first.
        controller.pause().stop().destroy();
        // The pause lets any tick already on its way reach the looper, so the later check sees
        // only ticks sent after destroy.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        setRam(2048, 256);
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        // After 1.2 s of real time the figure still shows 1024, not the new 256, so no tick
        // arrived once the screen was gone.
        assertEquals("1024 MB free", text(R.id.tvfram));
    }

    @Test
    public void clearingCacheReportsWhatWasFreedAfterTheWait() {
        launch();
        startClearingCache(8 * GB_BLOCKS + GB_BLOCKS / 2);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Clearing cache...", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        idle(6400);
        assertTrue(dialog.isShowing());
        // At 6400 ms the free figure is still the old reading, so the screen updates only when the
        // wait ends.
        assertEquals("6.0 GB Free", text(R.id.tvasp));

        idle(100);
        assertFalse(dialog.isShowing());
        // 8.5 minus 6.0 GB freed is 2.5 GB, reported as whole gigabytes, so "2GB".
        assertEquals("2GB Freed", ShadowToast.getTextOfLatestToast());
        assertEquals("8.5 GB Free", text(R.id.tvasp));
        assertEquals("7.5 GB used", text(R.id.tvusp));

        // Turning the screen during the wait closes the dialog with the old screen.
        startClearingCache(9 * GB_BLOCKS);
        dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        controller.recreate();
        assertFalse(dialog.isShowing());
        // Lets the pending end of the wait run after the old screen is destroyed; the test fails
        // if that throws.
        idle(6500);
    }

    @Test
    public void freeingRamKillsBackgroundProcessesOfInstalledApps() {
        PackageInfo other = new PackageInfo();
        other.packageName = "zz.other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Registers one extra package so the RAM cleaner has an app whose name sorts after the
        // others.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        launch();

        activity.findViewById(R.id.xml_ram).performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Freeing up RAM...", shadowOf(dialog).getMessage().toString());

        executor.runAll();
        // The last of the installed apps, in order of name, is killed last.
        assertEquals("zz.other.app", shadowOf(activity.getSystemService(ActivityManager.class)).getBackgroundPackage());
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog stays up at 400 ms and is gone by 500 ms after the background work has
        // finished.
        idle(400);
        assertTrue(dialog.isShowing());
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals("RAM Freed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersionAndCopyright() {
        launch();
        selectMenuItem(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Minimal Cleaner v1.1", shadowOf(dialog).getTitle().toString());
        assertEquals("\u00a9 2015 SampleSoft", shadowOf(dialog).getMessage().toString());
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void moreAppsRateAndDonateOpenTheirStorePages() {
        launch();
        assertOpens(1, "https://play.google.com/store/apps/developer?id=SampleSoft");
        assertOpens(3, "https://play.google.com/store/apps/details?id=com.veltevan.minimalcleaner");
        assertOpens(4, "https://play.google.com/store/apps/details?id=com.veltevan.minimalcleanerdonate");
    }

    private void assertOpens(int menuIndex, String page) {
        selectMenuItem(menuIndex);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(page, intent.getDataString());
    }

    @Test
    public void shareSendsTheStoreLinkAsText() {
        launch();
        selectMenuItem(2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("Try Minimal Cleaner:\nhttps://play.google.com/store/apps/details?id=com.veltevan.minimalcleaner",
                intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storageFiguresPickTheirUnitAndRoundToTwoDecimals() {
        // Half of 1 GB is 536870912 bytes, which is below a gigabyte and so shows as 512.0 MB.
        setStorage(GB_BLOCKS, GB_BLOCKS / 2);
        launch();
        assertEquals("1.0 GB", text(R.id.tvtsp));
        assertEquals("512.0 MB Free", text(R.id.tvasp));
        assertEquals("512.0 MB used", text(R.id.tvusp));

        setStorage(1000, 100);
        launch();
        // 1000 blocks are 4096000 bytes, 3.906 MB, rounded to 3.91; the 900 used blocks are 3.5156
        // MB, giving 3.52.
        assertEquals("3.91 MB", text(R.id.tvtsp));
        assertEquals("400.0 KB Free", text(R.id.tvasp));
        assertEquals("3.52 MB used", text(R.id.tvusp));

        setStorage(1, 0);
        launch();
        assertEquals("4.0 KB", text(R.id.tvtsp));
        // Zero bytes still uses a unit, Bytes, and one decimal place.
        assertEquals("0.0 Bytes Free", text(R.id.tvasp));
        assertEquals("4.0 KB used", text(R.id.tvusp));
    }

    @Test
    public void eachCacheClearingReportsTheChangeSinceThePreviousReading() {
        launch();
        clearCache(6 * GB_BLOCKS);
        assertEquals("No cache to be freed", ShadowToast.getTextOfLatestToast());
        // Each reading is compared with the free space left by the clearing before it: here 3 more
        // blocks, 12288 bytes, shows as 12 KB.
        clearCache(6 * GB_BLOCKS + 3);
        assertEquals("12 KB Freed", ShadowToast.getTextOfLatestToast());
        clearCache(6 * GB_BLOCKS + 303);
        // 300 blocks over the previous reading are 1228800 bytes, 1.17 MB, cut down to 1MB.
        assertEquals("1MB Freed", ShadowToast.getTextOfLatestToast());
        clearCache(7 * GB_BLOCKS + 303);
        // The change is one whole GB; the 303 extra blocks were already counted in the previous
        // reading.
        assertEquals("1GB Freed", ShadowToast.getTextOfLatestToast());
    }
}
