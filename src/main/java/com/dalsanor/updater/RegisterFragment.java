/*
 * Shows a sign-up form of four text fields (email, user, password, confirmation) and passes valid
 * input on to a listener. The register button and the Go key on the confirmation field both run
 * Register. Register clears old errors, marks each empty field and checks that the passwords match
 * only once none is empty. It then either focuses the first bad field or hands email, user and
 * plain password to the submit listener. The cancel button only notifies the cancel listener. Both
 * listeners are optional and may be set at any time. ClearUser and ClearPassword read the binding,
 * so they need the view to have been created.
 */
package com.dalsanor.updater;

import android.app.Fragment;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsanor.updater.databinding.FragmentRegisterBinding;

public class RegisterFragment extends Fragment {
    /**
     * Assigned in onCreateView and null before it, so the public Clear methods must not be called
     * before the view exists.
     */
    private FragmentRegisterBinding _binding;
    private IRegisterListener _registerListener;
    private ICancelListener _cancelListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedState) {
        _binding = DataBindingUtil.inflate(inflater, R.layout.fragment_register, group, false);

        _binding.regPwConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent event) {
                // Returning false leaves the key event to the default editor handling after
                // Register has run.
                if (id == EditorInfo.IME_ACTION_GO)
                    Register();
                return false;
            }
        });
        _binding.regBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { Register(); }
        });
        _binding.regBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { Cancel(); }
        });

        return _binding.getRoot();
    }

    /**
     * Returns true for empty text and sets the required-field error. It never clears an error
     * itself, which is why Register clears each field first.
     */
    private boolean CheckEmpty(EditText textView) {
        String text = textView.getText().toString();
        boolean isEmpty = TextUtils.isEmpty(text);
        if(isEmpty)
            textView.setError(getString(R.string.error_field_required));
        return isEmpty;
    }

    private void Register() {
        View firstErrorField = null;
        EditText[] allFields = new EditText[]{ _binding.regEmail,
                _binding.regUser, _binding.regPw, _binding.regPwConfirm };

        for (EditText editText : allFields) {
            // Drops the error from an earlier attempt, so a field filled in since then no longer
            // shows it.
            editText.setError(null);
            boolean isEmpty = CheckEmpty(editText);
            if (isEmpty) {
                // Keeps only the first empty field in the order email, user, password,
                // confirmation; if user and password are both empty, focus goes to user.
                if (firstErrorField == null)
                    firstErrorField = editText;
            }
        }

        String email = _binding.regEmail.getText().toString();
        String user = _binding.regUser.getText().toString();
        String passPlain = _binding.regPw.getText().toString();
        String passCheck = _binding.regPwConfirm.getText().toString();

        // Runs only when every field is filled, so an empty confirmation gets the required-field
        // error rather than a mismatch. contentEquals compares exact characters, so case
        // differences count as a mismatch.
        if(firstErrorField == null && !passPlain.contentEquals(passCheck)) {
            _binding.regPwConfirm.setError(getString(R.string.error_password_mismatch));
            firstErrorField = _binding.regPwConfirm;
        }

        if(firstErrorField != null) {
            firstErrorField.requestFocus();
        } else {
            // With no listener set, a valid form is accepted but nothing happens.
            if (_registerListener != null)
                _registerListener.onRegister_Submit(email, user, passPlain);
        }
    }

    private void Cancel() {
        if(_cancelListener != null)
            _cancelListener.onRegister_Cancel();
    }

    public void ClearUser() {
        ClearField(_binding.regEmail);
        ClearField(_binding.regUser);
    }

    public void ClearPassword() {
        ClearField(_binding.regPw);
        ClearField(_binding.regPwConfirm);
    }

    /**
     * Leaves the field empty with no error showing.
     */
    private void ClearField(EditText textView) {
        textView.setText(null);
        textView.setError(null);
    }

    public void SetRegisterListener(IRegisterListener listener) {
        _registerListener = listener;
    }

    public void SetCancelListener(ICancelListener listener) {
        _cancelListener = listener;
    }

    /**
     * The password arrives exactly as typed, not hashed.
     */
    public interface IRegisterListener {
        void onRegister_Submit(String email, String user, String pass);
    }

    public interface ICancelListener {
        void onRegister_Cancel();
    }
}
