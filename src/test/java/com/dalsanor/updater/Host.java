package com.dalsanor.updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The device's part under Robolectric, and no more: it creates the real VividService and hands
 * its binder to the bind, starts MainActivity as the launcher does and gives its window focus.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<VividService> service = Robolectric.buildService(VividService.class);
    ActivityController<MainActivity> controller;
    MainActivity activity;

    Host start() {
        Intent bind = new Intent(app, VividService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VividService.class), service.create().get().onBind(bind));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        controller.windowFocusChanged(true);
        idle();
        return this;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the AsyncTasks that it starts have all ended and reported. */
    void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 2000; i++) {
            idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                idle();
                if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                    return;
                }
            }
            Thread.sleep(10);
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
}
