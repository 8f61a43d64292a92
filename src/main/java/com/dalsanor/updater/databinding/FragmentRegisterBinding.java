/*
 * Exposes the registration form as fields: four text inputs for email, name, password and its
 * confirmation, plus the register and cancel buttons. Each is found by id under the inflated root.
 */
package com.dalsanor.updater.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalsanor.updater.R;

/**
 * Binding of fragment_register: its views by id.
 */
public class FragmentRegisterBinding extends ViewDataBinding {
    public final EditText regEmail;
    public final EditText regUser;
    public final EditText regPw;
    public final EditText regPwConfirm;
    public final Button regBtnRegister;
    public final Button regBtnCancel;

    /**
     * The lookups run once, after super(root). The binding component plays no part, and a missing
     * id leaves that field null.
     */
    public FragmentRegisterBinding(DataBindingComponent bindingComponent, View root) {
        super(root);
        regEmail = root.findViewById(R.id.reg_email);
        regUser = root.findViewById(R.id.reg_user);
        regPw = root.findViewById(R.id.reg_pw);
        regPwConfirm = root.findViewById(R.id.reg_pw_confirm);
        regBtnRegister = root.findViewById(R.id.reg_btn_register);
        regBtnCancel = root.findViewById(R.id.reg_btn_cancel);
    }
}
