package com.dalsanor.updater;

import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import accounts.AccountService;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void login() throws Exception {
        AccountService svc = AccountService.start();
        svc.addAccount("ann", Tools.Hash("secret"), true);
        Host h = new Host().start();
        ((EditText) h.view(R.id.login_user)).setText("ann");
        ((EditText) h.view(R.id.login_pw)).setText("secret");
        h.view(R.id.login_button).performClick();
        h.settle();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " " + svc.requests);
        assertEquals("VRPlatformFragment", h.screen());
    }
}
