package com.dalsanor.updater;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsLogin() {
        Host h = new Host().start();
        View login = h.activity.findViewById(R.id.login_user);
        assertNotNull(login);
        assertTrue(login.isShown());
        assertFalse(h.activity.findViewById(R.id.logo_wgt_user).isShown());
    }

    @Test
    public void startFillsSaved() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit()
            .putString("user", "bob").putString("pwHash", "pw").putBoolean("saveMe", true).apply();
        Host h = new Host().start();
        assertEquals("bob", ((android.widget.TextView) h.activity.findViewById(R.id.login_user)).getText().toString());
    }
}
