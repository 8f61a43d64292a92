/*
 * Shows a login form with a remembered-user drop-down, a save checkbox and links for registration
 * and recovery, and forwards each action to an optional listener. Login validates both fields and
 * records the submitted name and password. A text watcher on the name field uses that record to
 * clear the password as soon as the name no longer matches. The public setters that touch views
 * need onCreateView to have run first, except SetUserCache, which stores its list and reapplies it
 * when the view is created.
 */
package com.dalsanor.updater;

import android.app.Fragment;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsanor.updater.databinding.FragmentLoginBinding;

public class LoginFragment extends Fragment
{
    private FragmentLoginBinding _binding;
    private ILoginListener _loginListener;
    private IRegisterListener _regListener;
    private IRecoverListener _recoverListener;
    /**
     * The name and password of the last accepted submit; a non-null _lastPw is what arms the
     * clear-on-rename watcher.
     */
    private String _lastUser, _lastPw;
    /**
     * Kept so that a list supplied before the view exists can be applied in onCreateView.
     */
    private String[] _userCache;

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_binding = DataBindingUtil.inflate(inflater, R.layout.fragment_login, container, false);
		_binding.loginVersion.setText("v" + "1.07");

        _binding.loginUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // If there's a password and the user name changes, clear the password immediately.
                if (_lastPw == null) {
                    return;
                }

                // The comparison ignores case: after submitting "Ann", typing "ann" keeps the
                // password, while "An" clears it.
                String user = s.toString();
                if (!user.equalsIgnoreCase(_lastUser)) {
                    // ClearPassword nulls _lastPw, so later edits do not clear again until the
                    // next successful submit.
                    ClearPassword();
                }
            }
        });
        _binding.loginUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the suggestion list on tap, even before anything is typed.
                _binding.loginUser.showDropDown();
            }
        });
        _binding.loginPw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_GO) {
                    Login();
                }
                // Returning false leaves the action unconsumed for the keyboard's default
                // handling.
                return false;
            }
        });

        View.OnClickListener loginBtn = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Login();
            }
        };
        _binding.loginButton.setOnClickListener(loginBtn);


        View.OnClickListener linkReg = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Register();
            }
        };
        _binding.loginLinkRegister.setOnClickListener(linkReg);

        View.OnClickListener linkRecover = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Recover();
            }
        };
        _binding.loginLinkRecover.setOnClickListener(linkRecover);


        // In case the user cache was set before the view was created.
        SetUserCache(_userCache);

		return _binding.getRoot();
    }

	private void Login()
	{
		// Reset errors.
		_binding.loginUser.setError(null);
		_binding.loginPw.setError(null);

		// Store values at the time of the login attempt.
		String user = _binding.loginUser.getText().toString();
		String password = _binding.loginPw.getText().toString();

		// Both fields are checked so that each empty one gets its own error; focusField ends on
		// the last failing field, so the password field takes focus when both are empty.
		boolean cancel = false;
		EditText focusField = null;

		// Check for a user name.
		if (TextUtils.isEmpty(user)) {
            _binding.loginUser.setError(getString(R.string.error_field_required));
			focusField = _binding.loginUser;
			cancel = true;
		}

        if (TextUtils.isEmpty(password)) {
            _binding.loginPw.setError(getString(R.string.error_field_required));
            focusField = _binding.loginPw;
            cancel = true;
        }

		if (cancel) {
			// There was an error; don't attempt login and focus the last form field with an error.
			focusField.requestFocus();
		}
		else {
			// Recorded only on a valid submit and before the listener call, so the watcher
			// compares later edits against what was actually sent.
			_lastUser = user;
			_lastPw = password;

			if (_loginListener != null) {
				// The third argument is the state of the save checkbox at the moment of submit.
				_loginListener.onLogin_Submit(user, password, _binding.loginCbSave.isChecked());
			}
		}
	}

    private void Register()
    {
        if (_regListener != null) {
            _regListener.onLogin_Register();
        }
    }

    private void Recover()
    {
        if (_recoverListener != null) {
            _recoverListener.onLogin_Recover();
        }
    }

    /**
     * _lastUser is updated before setText because setText fires the name watcher; with the new
     * name already recorded, the watcher sees a match and keeps the password. _lastPw is left
     * unchanged, so a password set here is cleared on rename only if a submit has recorded one.
     */
    public void SetCredentials(String user, String password) {
        _lastUser = user;

		_binding.loginUser.setText(user);
		_binding.loginPw.setText(password);
    }

    /**
     * Also disarms the watcher by nulling _lastPw.
     */
    public void ClearPassword() {
        _lastPw = null;
        ClearField(_binding.loginPw);
    }

    private void ClearField(EditText obj) {
        obj.setText(null);
        obj.setError(null);
    }

    public void SetUserCache(String[] value)
    {
        _userCache = value;

        // With no view yet, the list is only stored; a null list leaves any existing adapter in
        // place.
        if (value != null && _binding != null) {
            // Create an adapter of cached users.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(_binding.loginUser.getContext(),
                    android.R.layout.simple_dropdown_item_1line, value);

            // Populate the auto-complete text box.
            _binding.loginUser.setAdapter(adapter);
        }
    }

    public void SetSaveCheckbox(boolean value) {
        _binding.loginCbSave.setChecked(value);
    }

    public void SetLoginListener(ILoginListener value) {
        _loginListener = value;
    }

    public void SetRegisterListener(IRegisterListener value) {
        _regListener = value;
    }

    public void SetRecoverListener(IRecoverListener value) {
        _recoverListener = value;
    }


    public interface ILoginListener {
        void onLogin_Submit(String userName, String password, boolean nameStored);
    }

    public interface IRegisterListener {
        void onLogin_Register();
    }

    public interface IRecoverListener {
        void onLogin_Recover();
    }
}
