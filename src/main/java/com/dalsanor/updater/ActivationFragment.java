/*
 * Shows an activation-code form and hands a code of exactly five characters to a registered
 * listener. onCreateView inflates the binding and wires the help button, the submit button and the
 * keyboard's Go action. Both submit paths run Submit, which validates the text and either marks
 * the field with an error or calls the listener.
 */
package com.dalsanor.updater;

import android.app.AlertDialog;
import android.app.Fragment;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsanor.updater.databinding.FragmentActivationBinding;

public class ActivationFragment extends Fragment
{
	/**
	 * Set only in onCreateView; Submit runs only from listeners attached there, so it always sees
	 * a non-null binding.
	 */
	private FragmentActivationBinding _binding;
    private IActivationListener _activationListener;

    public ActivationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_binding = DataBindingUtil.inflate(inflater, R.layout.fragment_activation, container, false);

		View.OnClickListener helpListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is moved to the bottom of the window once it is shown.
				new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.activ_help_title))
					.setMessage(getString(R.string.activ_help_desc))
					.setPositiveButton(getString(R.string.action_ok), null)
					.show().getWindow().setGravity(Gravity.BOTTOM);
			}
		};
		_binding.activButtonHelp.setOnClickListener(helpListener);

		_binding.activInputCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == EditorInfo.IME_ACTION_GO) {
					Submit();
				}
				// Returning false leaves the action unconsumed, so the keyboard still performs its
				// default handling after Submit.
				return false;
			}
		});
		_binding.activButtonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Submit();
			}
		});

		return _binding.getRoot();
    }

	private void Submit()
	{
		// Reset errors.
		_binding.activInputCode.setError(null);

		// Store values at the time of the submit attempt.
		String code = _binding.activInputCode.getText().toString();

		// Only the length is checked: "1234" or "123456" sets cancel and shows the error on the
		// field, while "12345" reaches the listener unchanged.
		boolean cancel = false;
		EditText errorField = null;
		String errMsg = null;

		// Check for a valid code length.
		if (code.length() != 5) {
			errorField = _binding.activInputCode;
			errMsg = getString(R.string.error_activation_length);
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt the operation and focus the form field with the error.
			errorField.setError(errMsg);
			errorField.requestFocus();
		}
		else {
			// Without a listener, a valid code is dropped silently.
			if (_activationListener != null) {
				// Hand off to the listener.
				_activationListener.onActivation_Submit(code);
			}
		}
	}

    public void SetActivationListener(IActivationListener value) {
        _activationListener = value;
    }

    public interface IActivationListener {
        void onActivation_Submit(String activationKey);
    }
}
