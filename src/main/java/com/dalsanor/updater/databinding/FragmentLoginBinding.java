/*
 * Gives the login screen's seven views as fields, each looked up by id under the root passed in:
 * the name and password inputs, the save checkbox, the submit button and three text views.
 */
package com.dalsanor.updater.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsanor.updater.R;

/**
 * Binding of fragment_login: its views by id.
 */
public class FragmentLoginBinding extends ViewDataBinding {
    /**
     * The name field is an auto-complete view, so it can take an adapter of name suggestions that
     * drops down as the user types.
     */
    public final AutoCompleteTextView loginUser;
    public final EditText loginPw;
    public final CheckBox loginCbSave;
    public final Button loginButton;
    public final TextView loginLinkRegister;
    public final TextView loginLinkRecover;
    public final TextView loginVersion;

    /**
     * Every lookup runs against the given root after super(root), and the binding component is
     * ignored. An id missing from the inflated layout leaves its field null rather than failing
     * here.
     */
    public FragmentLoginBinding(DataBindingComponent bindingComponent, View root) {
        super(root);
        loginUser = root.findViewById(R.id.login_user);
        loginPw = root.findViewById(R.id.login_pw);
        loginCbSave = root.findViewById(R.id.login_cb_save);
        loginButton = root.findViewById(R.id.login_button);
        loginLinkRegister = root.findViewById(R.id.login_link_register);
        loginLinkRecover = root.findViewById(R.id.login_link_recover);
        loginVersion = root.findViewById(R.id.login_version);
    }
}
