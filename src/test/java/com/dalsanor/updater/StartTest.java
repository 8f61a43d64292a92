/*
 * Checks what MainActivity shows and does at start and in simple navigation. The login form is
 * filled from saved preferences only when saveMe is set. The activity unbinds if it closes before
 * the service connects. The recover link opens a web page. Back pops registration or asks to quit.
 * Editing the name away from the last submitted one clears the password.
 */
package com.dalsanor.updater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsLoginWithSavedCredentialsAndCachedNames() throws Exception {
        // The saved name, the stored password value and saveMe fill the form. Three cached names
        // are stored for the name field's suggestions.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit()
                .putString("user", "ann").putString("pwHash", "secret").putBoolean("saveMe", true)
                .putStringSet("allUsers", new HashSet<>(Arrays.asList("ann", "anna", "bob"))).apply();
        Host h = new Host().start();

        assertEquals("LoginFragment", h.screen());
        assertFalse(h.view(R.id.logo_wgt_user).isShown());
        AutoCompleteTextView user = h.view(R.id.login_user);
        assertEquals("ann", user.getText().toString());
        assertEquals("secret", ((EditText) h.view(R.id.login_pw)).getText().toString());
        assertTrue(((CheckBox) h.view(R.id.login_cb_save)).isChecked());
        // The drop-down offers the cached names that start with the name filled in.
        assertEquals(2, user.getAdapter().getCount());
    }

    @Test
    public void startWithoutSavedCredentialsLeavesTheFormEmpty() throws Exception {
        // Without saveMe, the same saved name and password stay out of the form, and the save box
        // stays unchecked.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit()
                .putString("user", "ann").putString("pwHash", "secret").apply();
        Host h = new Host().start();

        assertEquals("", ((EditText) h.view(R.id.login_user)).getText().toString());
        assertFalse(((CheckBox) h.view(R.id.login_cb_save)).isChecked());
    }

    @Test
    public void closingBeforeTheServiceConnectsUnbinds() {
        // Built without Host, so the bind is never answered. Destroying the activity must still
        // leave no bound service connection behind.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void recoverLinkOpensTheResetPage() throws Exception {
        Host h = new Host().start();
        // The recover link starts an external view intent for the reset page rather than showing a
        // fragment.
        h.click(R.id.login_link_recover);

        Intent opened = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.vision-account.example/reset_password", opened.getDataString());
    }

    @Test
    public void backReturnsFromRegisterElseAsksToQuit() throws Exception {
        Host h = new Host().start();
        h.click(R.id.login_link_register);
        assertEquals("RegisterFragment", h.screen());

        // Back from registration pops to login without finishing the activity.
        h.activity.onBackPressed();
        h.idle();
        assertEquals("LoginFragment", h.screen());
        assertFalse(h.activity.isFinishing());

        // Back on login asks before quitting, and the positive button is what finishes the
        // activity.
        h.activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit the updater?", shadowOf(quit).getTitle());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.idle();
        assertTrue(h.activity.isFinishing());
    }

    @Test
    public void editingTheNameAwayFromTheSubmittedOneClearsThePassword() throws Exception {
        // The failed login records the submitted name, written with a capital letter.
        Host h = new Host().start();
        h.login("Ann", "wrong");
        EditText pw = h.view(R.id.login_pw);

        // Changing only the letter case of the submitted name keeps the password, while a
        // different name clears it.
        h.type(R.id.login_user, "ann");
        assertEquals("wrong", pw.getText().toString());
        h.type(R.id.login_user, "bob");
        assertEquals("", pw.getText().toString());
    }
}
