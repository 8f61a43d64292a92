/*
 * Follows the home app update from the platform choice onward: the version check against the
 * catalogue, the download run by VividService, the install prompts and the launch. Each case logs
 * an activated user in, with a chosen installed version or none, and presses the platform button.
 * Host then plays the device's part: starting the requested service, completing or failing the
 * download, and answering started activities. Assertions read toasts, dialog messages, the
 * service's Progress, stored preferences and the visible fragment.
 */
package com.dalsanor.updater;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Update check, download, install and launch, through MainActivity with the real VividService. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The catalogue's APK name. It is also the file's name in the external files dir and the last
     * segment of the install URI.
     */
    private static final String APK = "vividhome-daydream-2.4.0.apk";

    /** Starts with an activated user and the home app at the version (null: none). */
    private static Host host(String user, String installed) throws Exception {
        Host h = Host.signedUp(user, true);
        if (installed != null) {
            h.installHome(installed);
        }
        return h;
    }

    /** Logs the user in and picks Daydream, which starts the update check. */
    private static Host dream(Host h, String user) throws Exception {
        h.login(user, "pw");
        h.click(R.id.vrplat_btn_dream);
        return h;
    }

    private static Host check(String user, String installed) throws Exception {
        return dream(host(user, installed), user);
    }

    /** Presses a button of the latest dialog and returns the dialog's message. */
    private static String press(Host h, int button) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        h.settle();
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * The APK's place on disk: the external files dir joined with the catalogue name.
     */
    private static File apk(Host h) {
        return new File(h.app.getExternalFilesDir(null), APK);
    }

    @Test
    public void outdatedDownloadsAndAnApkAlreadyThereAsks() throws Exception {
        // 2.3.0 is below the catalogue's 2.4.0, so the download service is started with the APK's
        // file URI as its destination extra.
        Host h = check("uma", "2.3.0");
        assertEquals("Updating the home app to 2.4.0 (installed: 2.3.0)", ShadowToast.getTextOfLatestToast());
        Intent go = shadowOf(h.app).getNextStartedService();
        assertEquals("file://" + apk(h).getPath(), go.getStringExtra("com.dalsanor.updater.extra.DL_DEST"));

        // A second Host shares the app's files and finds an APK already there. Declining the
        // prompt deletes the file and starts a fresh download.
        Host again = new Host().start();
        Files.write(apk(again).toPath(), new byte[] { 1 });
        dream(again, "uma");
        assertEquals(again.activity.getString(R.string.dload_prompt_exists), press(again, BUTTON_NEGATIVE));
        assertFalse(apk(again).exists());
        assertNotNull(shadowOf(again.app).getNextStartedService());
    }

    @Test
    public void downloadRunsInTheForegroundThenLeadsToTheInstall() throws Exception {
        // No home app installed. Host starts the requested service by hand, which then runs in the
        // foreground and records the APK name and the DownloadManager id in preferences.
        Host h = check("vic", null);
        h.startService();
        VividService svc = h.service.get();
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        SharedPreferences prefs = h.app.getSharedPreferences("app", 0);
        assertEquals(APK, prefs.getString("lastApk", null));
        long id = prefs.getLong("downloadId", -1);
        assertEquals("https://localhost:18443/apk/" + APK, shadowOf(h.download(id)).getUri().toString());

        // A completion broadcast for a different id is ignored, so progress stays DOWNLOAD.
        h.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        h.settle();
        assertEquals(VividService.Progress.DOWNLOAD, svc.getProgress());

        // completeDownload writes the file and broadcasts. READY and notification 77 are checked
        // before the activity gets its turn.
        h.completeDownload();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the service's receiver alone
        assertEquals(VividService.Progress.READY, svc.getProgress());
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping notification 77 opens MainActivity with ACTION_INSTALL. Settling afterwards lets
        // the activity react and show the install instructions.
        Intent opens = shadowOf(shadowOf(nm).getNotification(77).contentIntent).getSavedIntent();
        assertEquals(MainActivity.ACTION_INSTALL, opens.getAction());
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        h.settle();
        assertEquals(h.activity.getString(R.string.install_instruct),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aFailedDownloadIsNotOfferedAndIsAskedForAgainOnReturn() throws Exception {
        Host h = check("ann", "2.3.0");
        h.startService();
        long id = h.app.getSharedPreferences("app", 0).getLong("downloadId", -1);
        // A failed download sets progress back to INIT and shows no dialog.
        shadowOf(h.download(id)).setStatus(DownloadManager.STATUS_FAILED);
        h.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        h.settle();
        assertEquals(VividService.Progress.INIT, h.service.get().getProgress());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // On the activity's next resume, the download service is started again.
        h.controller.pause().resume();
        h.settle();
        assertNotNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void aDownloadGoneWhileAwayAsksEachReturn() throws Exception {
        // The download is removed from DownloadManager while an APK file is on disk.
        Host h = check("bo", "2.3.0");
        h.startService();
        DownloadManager dm = (DownloadManager) h.app.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.remove(h.app.getSharedPreferences("app", 0).getLong("downloadId", -1));
        Files.write(apk(h).toPath(), new byte[] { 1 });
        // Each of two returns asks about the existing file again, not only the first.
        for (int i = 0; i < 2; i++) {
            h.controller.pause().resume();
            h.settle();
            assertEquals(h.activity.getString(R.string.dload_prompt_exists),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    @Test
    public void aRestartWithoutIntentWaitsForTheNextStart() {
        VividService svc = Robolectric.buildService(VividService.class).create().get();
        // A restart with a null intent leaves the service at INIT until a real start arrives.
        svc.onStartCommand(null, 0, 1);
        assertEquals(VividService.Progress.INIT, svc.getProgress());
    }

    @Test
    public void goWithATimeReportsReadyAfterTheWait() throws Exception {
        ServiceController<VividService> service = Robolectric.buildService(VividService.class).create();
        Host h = new Host().start();
        // Go with 20 and a null source and destination makes the started service report DOWNLOAD.
        // It reports READY once settled, with SIGNAL_DL_FINISH as the first broadcast.
        VividService.Go(h.app, 20, null, null);
        service.withIntent(shadowOf(h.app).getNextStartedService()).startCommand(0, 1);
        assertEquals(VividService.Progress.DOWNLOAD, service.get().getProgress());
        h.settle();
        assertEquals(VividService.Progress.READY, service.get().getProgress());
        assertEquals(VividService.SIGNAL_DL_FINISH, shadowOf(h.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void installAsksForPermissionThenInstallsTheDownload() throws Exception {
        // After the download completes, the instructions come first. While installs are not
        // allowed, the next prompt asks for permission and opens the unknown-sources settings for
        // a result.
        Host h = check("wes", "2.3.0");
        h.startService();
        h.completeDownload();
        h.settle();
        String instruct = h.activity.getString(R.string.install_instruct);
        assertEquals(instruct, press(h, BUTTON_POSITIVE));
        assertEquals(h.activity.getString(R.string.install_permission), press(h, BUTTON_POSITIVE));
        Intent settings = shadowOf(h.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        // With permission granted and the settings closed, the instructions now lead to an install
        // intent. That intent carries the APK's content URI from the file provider.
        h.packages.setCanRequestPackageInstalls(true);
        h.answer(settings, Activity.RESULT_CANCELED);
        assertEquals(instruct, press(h, BUTTON_POSITIVE));
        Intent install = shadowOf(h.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.dalsanor.updater.fileprovider/downloads/" + APK, install.getDataString());

        // A cancelled install with the old version still present reports it as incomplete, and the
        // positive button retries. The result code is cancel in both returns. The installed 2.4.0
        // alone turns the second return into the ready screen.
        h.answer(install, Activity.RESULT_CANCELED);
        assertEquals(h.activity.getString(R.string.install_incomplete), press(h, BUTTON_POSITIVE));
        assertEquals(instruct, press(h, BUTTON_POSITIVE));
        h.installHome("2.4.0");
        h.answer(shadowOf(h.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED);
        assertEquals("ReadyFragment", h.screen());
    }

    @Test
    public void anIncompleteInstallGivenUpLogsOut() throws Exception {
        // The APK already exists and installs are allowed, so no download runs and no permission
        // prompt appears.
        Host h = host("xia", "2.3.0");
        h.packages.setCanRequestPackageInstalls(true);
        Files.write(apk(h).toPath(), new byte[] { 1 });
        // Positive on the exists prompt keeps the file and goes to the instructions. Positive
        // there starts the install.
        assertEquals(h.activity.getString(R.string.dload_prompt_exists), press(dream(h, "xia"), BUTTON_POSITIVE));
        press(h, BUTTON_POSITIVE);
        h.answer(shadowOf(h.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED);
        // Declining the retry after an incomplete install logs out: back to login with the user
        // widget hidden.
        assertEquals(h.activity.getString(R.string.install_incomplete), press(h, BUTTON_NEGATIVE));
        assertEquals("LoginFragment", h.screen());
        assertFalse(h.view(R.id.logo_wgt_user).isShown());
    }

    @Test
    public void readyLaunchesTheHomeAppAndWarnsOffline() throws Exception {
        // With 2.4.0 installed, the check shows the up-to-date toast and the ready screen, with no
        // download.
        Host h = check("yan", "2.4.0");
        assertEquals("The home app is up to date (2.4.0)", ShadowToast.getTextOfLatestToast());
        assertEquals("ReadyFragment", h.screen());

        // Launch starts the home package with the user name, the password hash, and the name again
        // as extras.
        h.click(R.id.ready_launch);
        Intent launch = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Host.HOME, launch.getComponent().getPackageName());
        assertEquals("yan", launch.getStringExtra("u"));
        assertEquals(Tools.Hash("pw"), launch.getStringExtra("p"));
        assertEquals("yan", launch.getStringExtra("arguments"));

        // Returning to the app while the connection check is refused shows the offline warning.
        h.pingRefused(() -> {
            h.controller.pause().resume();
            h.settle();
        });
        assertEquals(h.activity.getString(R.string.msg_offline), ShadowToast.getTextOfLatestToast());
    }
}
