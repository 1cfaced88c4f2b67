/*
 * Drives MainActivity under Robolectric against a shadow package manager that holds three apps
 * plus the app itself. Helpers idle the paused main looper, check whether the list or the message
 * panel shows, read rows back through the adapter and open an app's dialog by clicking a list
 * position. Command choices finish on another thread, so their tests sleep in real time until the
 * list returns.
 */
package aldavik.uninstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    /**
     * The packages are installed before the activity is built, so its first load sees them; test.a
     * and test.z have labels that differ only in case.
     */
    @Before
    public void start() {
        install("test.z", "Alpha");
        install("test.b", "beta");
        install("test.a", "alpha");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void install(String packagename, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packagename;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packagename;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * The list is loaded through the main looper, so 100 ms is idled first; the inactive panel is
     * INVISIBLE rather than GONE.
     */
    private void waitForList() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlList).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rlMessage).getVisibility());
    }

    private void assertShows(String message) {
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rlList).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlMessage).getVisibility());
        assertEquals(message, ((TextView) activity.findViewById(R.id.txMessage)).getText().toString());
    }

    /**
     * Each row is built fresh from the adapter as label (text1), then package (text2), then a
     * trailing ", ", which is why the expected strings end that way.
     */
    private String rows() {
        ListView list = (ListView) activity.findViewById(R.id.appList);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(' ')
                    .append(((TextView) row.findViewById(android.R.id.text2)).getText()).append(", ");
        }
        return rows.toString();
    }

    /**
     * The click passes no view and uses the position as the row id; the dialog it opens is the
     * latest one shown.
     */
    private AlertDialog tap(int position) {
        waitForList();
        ((ListView) activity.findViewById(R.id.appList)).performItemClick(null, position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Labels compare without regard to case and ties fall to the package name: alpha and Alpha are
     * equal, so test.a precedes test.z, and both precede beta; the app itself is listed as well,
     * as Uninstaller.
     */
    @Test
    public void startShowsMessageThenAppsSortedByLabelThenPackage() {
        assertShows("Loading apps...");
        waitForList();
        assertEquals("alpha test.a, Alpha test.z, beta test.b, Uninstaller aldavik.uninstaller, ", rows());
    }

    /**
     * Changes made after the first load show only if refresh reloads the list, which also brings
     * the loading message back.
     */
    @Test
    public void refreshShowsMessageAndRebuildsTheList() {
        waitForList();
        install("test.c", "gamma");
        shadowOf(activity.getPackageManager()).removePackage("test.b");
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.mnuRefresh);
        assertEquals("Refresh", refresh.getTitle());
        activity.onOptionsItemSelected(refresh);
        assertShows("Loading apps...");
        waitForList();
        assertEquals("alpha test.a, Alpha test.z, gamma test.c, Uninstaller aldavik.uninstaller, ", rows());
    }

    @Test
    public void tapOffersTheChoicesUnderTheAppsLabel() {
        // Row 2 of the sorted list is test.b, labeled beta; the choice tests use indices 0 to 5 of
        // these items.
        ShadowAlertDialog dialog = shadowOf(tap(2));
        assertEquals("beta", dialog.getTitle().toString());
        assertArrayEquals(new String[]{"Intent UNINSTALL_PACKAGE", "Intent DELETE", "pm uninstall",
                "pm uninstall (ROOT)", "Remove files (ROOT)", "Cancel"}, dialog.getItems());
    }

    private void assertStartsSystemUninstaller(int choice, String toast, String action) {
        shadowOf(tap(2)).clickOnItem(choice);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals("package:test.b", started.getDataString());
    }

    @Test
    public void intentUninstallPackage() {
        assertStartsSystemUninstaller(0, "UNINSTALL_PACKAGE for test.b", Intent.ACTION_UNINSTALL_PACKAGE);
    }

    @Test
    public void intentDelete() {
        assertStartsSystemUninstaller(1, "ACTION_DELETE for test.b", Intent.ACTION_DELETE);
    }

    /**
     * The command runs off the main thread, so real time must pass: up to 500 rounds of a 10 ms
     * sleep and 10 ms of looper time, about 5 s, until the list is visible again.
     */
    private void waitForCommand() throws InterruptedException {
        for (int i = 0; i < 500 && activity.findViewById(R.id.rlList).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        waitForList();
    }

    private void assertCommandSucceedsAndReloads(int choice) throws InterruptedException {
        shadowOf(tap(2)).clickOnItem(choice);
        assertShows("Running command, please wait...");
        // This is checked right after the click: had the command run on the main thread, its
        // success toast would already be there.
        assertFalse("the UI thread waited for the command", ShadowToast.showedToast("Command succeeded."));
        waitForCommand();
        assertTrue(ShadowToast.showedToast("Command succeeded."));
    }

    @Test
    public void pmUninstall() throws InterruptedException {
        assertCommandSucceedsAndReloads(2);
    }

    @Test
    public void pmUninstallAsRoot() throws InterruptedException {
        assertCommandSucceedsAndReloads(3);
    }

    /**
     * Uses real host folders: test.bx-1 shares the prefix test.b and must survive, and deleting it
     * at the end both cleans up and proves it remained.
     */
    @Test
    public void removeFilesDeletesTheAppsFoldersAndRecommendsReboot() throws InterruptedException {
        File app = new File("/data/app/test.b-1"), data = new File("/data/data/test.b");
        File other = new File("/data/app/test.bx-1");
        app.mkdirs();
        data.mkdirs();
        other.mkdirs();
        assertTrue(app.isDirectory() && data.isDirectory() && other.isDirectory());
        assertCommandSucceedsAndReloads(4);
        assertTrue(ShadowToast.showedToast("Reboot is recommended."));
        assertFalse(app.exists() || data.exists());
        assertTrue("another app's folder was removed", other.delete());
    }

    @Test
    public void failedCommandGivesItsExitCode() throws InterruptedException {
        // Calls the command method directly, without the dialog; the toast must carry the exit
        // code.
        activity.Uninstall_PMCLI("");
        waitForCommand();
        assertEquals("Command failed (error 1)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelOnlyClosesTheDialog() {
        AlertDialog dialog = tap(2);
        // Choice 5 is Cancel: the dialog closes, no activity is started and no toast is shown at
        // all.
        shadowOf(dialog).clickOnItem(5);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void escapeshellargKeepsQuotesInsideOneArgument() throws Exception {
        String arg = "it's \"a\" $HOME; `id` '";
        // printf %s prints the argument without a newline, so the output equals the input only if
        // the shell kept the quotes, $, backticks and ; literal inside one argument.
        Process echo = new ProcessBuilder("sh", "-c", "printf %s " + MainActivity.escapeshellarg(arg)).start();
        assertEquals(arg, new String(echo.getInputStream().readAllBytes()));
    }
}
