/*
 * Drives the account steps end to end through Host: login, registration, activation, the platform
 * choice, logout and the offline checks. Each test starts a fresh Host holding an account with
 * password "pw" at the local account service. It then types and clicks by view id, settles the
 * background work, and asserts on the visible fragment, field errors, toasts, dialogs and the
 * "app" preferences. Comparing the service's request count before and after a step shows whether
 * the input checks stopped a request from being sent.
 */
package com.dalsanor.updater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The steps that talk to the account service, through MainActivity with the real VividService. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Reads a view's current text as a plain string. The id must name a TextView or a subclass, or
     * the cast throws.
     */
    private static String text(Host h, int id) {
        return ((TextView) h.view(id)).getText().toString();
    }

    /**
     * Returns the error set on an input field, or null when none is set. Only EditText views can
     * be read this way.
     */
    private static CharSequence error(Host h, int id) {
        return ((EditText) h.view(id)).getError();
    }

    @Test
    public void login() throws Exception {
        Host h = Host.signedUp("lee", true);
        // The count before the empty login. The last check in this block compares against it to
        // prove that the required-field errors kept the request from being sent.
        int sent = h.accounts.requests.size();
        h.login("", "");
        String required = h.activity.getString(R.string.error_field_required);
        assertEquals(required, error(h, R.id.login_user));
        assertEquals(required, error(h, R.id.login_pw));
        assertEquals(sent, h.accounts.requests.size());

        h.type(R.id.login_user, "lee");
        h.type(R.id.login_pw, "bad");
        ((EditText) h.view(R.id.login_pw)).onEditorAction(EditorInfo.IME_ACTION_GO);
        h.settle();
        // A wrong password keeps the login screen and shows the service's message as a toast.
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertEquals("LoginFragment", h.screen());

        // A correct login on an activated account opens the platform choice. It shows the user
        // widget with the name, and stores the name both as the last user and in the set of all
        // names.
        h.login("lee", "pw");
        assertEquals("VRPlatformFragment", h.screen());
        assertTrue(h.view(R.id.logo_wgt_user).isShown());
        assertEquals("lee", text(h, R.id.logo_text_user));
        SharedPreferences prefs = h.app.getSharedPreferences("app", 0);
        assertEquals("lee", prefs.getString("user", null));
        assertTrue(prefs.getStringSet("allUsers", null).contains("lee"));
        // Not saved: the password is neither kept on the form nor stored.
        assertEquals("", text(h, R.id.login_pw));
        assertNull(prefs.getString("pwHash", null));
    }

    /**
     * Types all four registration fields and presses register. click() settles the background
     * work, so the result is ready to assert.
     */
    private static void fill(Host h, String email, String user, String pw, String confirm)
            throws InterruptedException {
        h.type(R.id.reg_email, email);
        h.type(R.id.reg_user, user);
        h.type(R.id.reg_pw, pw);
        h.type(R.id.reg_pw_confirm, confirm);
        h.click(R.id.reg_btn_register);
    }

    @Test
    public void register() throws Exception {
        // The account exists but is not activated. Its name is the one a later registration tries
        // to take.
        Host h = Host.signedUp("taken", false);
        // Cancel must lead back to login. The form is then opened again for the checks that
        // follow.
        h.click(R.id.login_link_register);
        h.click(R.id.reg_btn_cancel);
        assertEquals("LoginFragment", h.screen());
        h.click(R.id.login_link_register);

        int sent = h.accounts.requests.size();
        // All-empty input marks each of the four fields with the required error, and no request
        // goes out.
        fill(h, "", "", "", "");
        String required = h.activity.getString(R.string.error_field_required);
        for (int id : new int[] { R.id.reg_email, R.id.reg_user, R.id.reg_pw, R.id.reg_pw_confirm }) {
            assertEquals(required, error(h, id));
        }
        // A confirmation that differs marks only the confirm field. The password field carries no
        // error, and the request count is still unchanged.
        fill(h, "kim@example.com", "kim", "pw", "pw2");
        assertEquals(h.activity.getString(R.string.error_password_mismatch), error(h, R.id.reg_pw_confirm));
        assertNull(error(h, R.id.reg_pw));
        assertEquals(sent, h.accounts.requests.size());

        // A name already in use passes the form checks and is refused by the service. The toast
        // names it, and the register screen stays.
        fill(h, "kim@example.com", "taken", "pw", "pw");
        assertEquals("The user name taken is taken", ShadowToast.getTextOfLatestToast());
        assertEquals("RegisterFragment", h.screen());

        // A valid registration clears the name and both password fields, signs the new name in,
        // and opens activation.
        fill(h, "kim@example.com", "kim", "pw", "pw");
        assertEquals("", text(h, R.id.reg_user) + text(h, R.id.reg_pw) + text(h, R.id.reg_pw_confirm));
        assertEquals("kim", text(h, R.id.logo_text_user));
        assertEquals("ActivationFragment", h.screen());
    }

    @Test
    public void activate() throws Exception {
        // Logging in to an account that is not activated leads to the activation screen, not the
        // platform choice.
        Host h = Host.signedUp("ivy", false).login("ivy", "pw");
        assertEquals("ActivationFragment", h.screen());
        int sent = h.accounts.requests.size();
        // A four-character code fails the form's length check and sends nothing. The
        // five-character code used below passes that check.
        h.type(R.id.activ_input_code, "1234");
        h.click(R.id.activ_button_submit);
        assertEquals(h.activity.getString(R.string.error_activation_length), error(h, R.id.activ_input_code));
        assertEquals(sent, h.accounts.requests.size());

        // The help button opens a dialog titled for the activation code.
        h.click(R.id.activ_button_help);
        assertEquals("Activation code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // This code passes the length check and reaches the service. The service refuses it with a
        // toast that quotes the code, and the screen stays.
        h.type(R.id.activ_input_code, "ABCDE");
        h.click(R.id.activ_button_submit);
        assertEquals("The activation code ABCDE is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("ActivationFragment", h.screen());
    }

    @Test
    public void daydreamGoesToTheUpdateCheckWithTheCatalogueApk() throws Exception {
        // Choosing this platform starts the update check right away. With no home app installed,
        // the toast shows None. The progress screen appears, and the started service gets the
        // catalogue's APK address in its source extra.
        Host h = Host.signedUp("dan", true).login("dan", "pw");
        h.click(R.id.vrplat_btn_dream);

        assertEquals("Updating the home app to 2.4.0 (installed: None)", ShadowToast.getTextOfLatestToast());
        assertEquals("ProgressFragment", h.screen());
        Intent download = shadowOf(h.app).getNextStartedService();
        assertEquals("https://localhost:18443/apk/vividhome-daydream-2.4.0.apk",
                download.getStringExtra("com.dalsanor.updater.extra.DL_SOURCE"));
    }

    @Test
    public void gearVrWaitsForTheOsigThenChecks() throws Exception {
        // The other platform first shows the signature step. Proceeding before the service marks
        // this device's serial as processed shows the not-ready message and stays. After
        // markOsigProcessed, proceeding moves on to progress.
        Host h = Host.signedUp("gus", true).login("gus", "pw");
        h.click(R.id.vrplat_btn_gear);
        assertEquals("OsigFragment", h.screen());

        h.click(R.id.osig_button_proceed);
        assertEquals(h.activity.getString(R.string.osig_info_notready),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("OsigFragment", h.screen());

        h.accounts.markOsigProcessed(Build.SERIAL);
        h.click(R.id.osig_button_proceed);
        assertEquals("ProgressFragment", h.screen());
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        // With save checked before the login, the value stored under pwHash equals the typed
        // password text.
        Host h = Host.signedUp("lou", true);
        ((CheckBox) h.view(R.id.login_cb_save)).setChecked(true);
        h.login("lou", "pw");
        SharedPreferences prefs = h.app.getSharedPreferences("app", 0);
        assertEquals("pw", prefs.getString("pwHash", null));

        // Logout is reached through the user widget's popup menu. Its item listener is called
        // directly, then the main looper is idled so the result takes effect.
        h.view(R.id.logo_wgt_user).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menuaction_logout));
        h.idle();

        // Logout returns to login and hides the widget. It also unchecks save and clears both
        // saveMe and the stored password.
        assertEquals("LoginFragment", h.screen());
        assertFalse(h.view(R.id.logo_wgt_user).isShown());
        assertFalse(((CheckBox) h.view(R.id.login_cb_save)).isChecked());
        assertFalse(prefs.getBoolean("saveMe", true));
        assertNull(prefs.getString("pwHash", null));
    }

    @Test
    public void offlineSendsNothing() throws Exception {
        // Two kinds of offline are tried, and neither may send a request. No active network gives
        // the no-gateway toast, while a refused connection check gives the offline toast.
        Host h = Host.signedUp("ola", true);
        int sent = h.accounts.requests.size();
        ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The active network is saved first and put back after, so that only the first login sees
        // no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        h.login("ola", "pw");
        assertEquals(h.activity.getString(R.string.msg_nogateway), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // pingRefused points the connection check at a closed port for this one login and then
        // restores the port.
        h.pingRefused(() -> h.login("ola", "pw"));
        assertEquals(h.activity.getString(R.string.msg_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, h.accounts.requests.size());
        assertEquals("LoginFragment", h.screen());
    }
}
