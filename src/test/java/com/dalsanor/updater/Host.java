package com.dalsanor.updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import accounts.AccountService;

/**
 * The device's part under Robolectric, and no more: it creates the real VividService and hands
 * its binder to the bind, starts MainActivity as the launcher does and gives its window focus,
 * and plays what a device would do where Robolectric only records the app's request.
 */
class Host {
    static final String HOME = "com.dalsanor.vividvisionhome";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<VividService> service = Robolectric.buildService(VividService.class);
    final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    AccountService accounts;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** AsyncTasks run one after another on a real thread, as on a device, and are counted. */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    private static final AtomicInteger PENDING = new AtomicInteger();

    Host start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            PENDING.incrementAndGet();
            BACKGROUND.execute(() -> {
                try {
                    task.run();
                } finally {
                    PENDING.decrementAndGet();
                }
            });
        });
        accounts = AccountService.start();
        // Each test has its own files dir, while FileProvider keeps the first one it saw.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        Intent bind = new Intent(app, VividService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VividService.class), service.create().get().onBind(bind));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        controller.windowFocusChanged(true);
        idle();
        shadowOf(app).clearStartedServices(); // Robolectric records the bind as a start, too
        return this;
    }

    /** Starts with an account of password "pw" at the account service. */
    static Host signedUp(String user, boolean activated) throws Exception {
        Host h = new Host().start();
        h.accounts.addAccount(user, Tools.Hash("pw"), activated);
        return h;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the AsyncTasks that it starts have all ended and reported. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            if (PENDING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            idle();
            Thread.sleep(PENDING.get() == 0 ? 0 : 5);
        }
        throw new AssertionError("background work did not end");
    }

    /** The screen that shows: the visible one of the header's fragments. */
    String screen() {
        for (Fragment f : activity.getFragmentManager().findFragmentById(R.id.main_frame)
                .getChildFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f.getClass().getSimpleName();
            }
        }
        return null;
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    void click(int id) throws InterruptedException {
        view(id).performClick();
        settle();
    }

    Host login(String user, String password) throws InterruptedException {
        type(R.id.login_user, user);
        type(R.id.login_pw, password);
        click(R.id.login_button);
        return this;
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the connection check's port closed, as when the device is offline. */
    void pingRefused(Step step) throws Exception {
        String port = System.getProperty("updater.ping.port");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("updater.ping.port", Integer.toString(closed.getLocalPort()));
        }
        try {
            step.run();
        } finally {
            System.setProperty("updater.ping.port", port);
        }
    }

    /** Starts the bound service with the intent that the app asked to start it with. */
    void startService() {
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    DownloadManager.Request download(long id) {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
    }

    /** Writes the file where the request said, then reports the download complete. */
    void completeDownload() throws Exception {
        long id = app.getSharedPreferences("app", 0).getLong("downloadId", -1);
        File file = new File(shadowOf(download(id)).getDestination().getPath());
        Files.write(file.toPath(), new byte[] { 'P', 'K' });
        shadowOf(download(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** Marks the home app installed at the version, with its launcher activity. */
    void installHome(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = HOME;
        info.versionName = version;
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(HOME, HOME + ".Launcher");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    /** The user comes back from the started activity with its answer, as on a device. */
    void answer(Intent started, int resultCode) throws InterruptedException {
        controller.pause();
        shadowOf(activity).receiveResult(started, resultCode, null);
        controller.resume();
        controller.windowFocusChanged(true);
        settle();
    }
}
