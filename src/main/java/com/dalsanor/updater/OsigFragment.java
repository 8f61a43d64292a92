/*
 * Shows a screen with a proceed button that notifies an optional listener, and can show a
 * not-ready message in a dialog placed at the bottom of the window.
 */
package com.dalsanor.updater;

import android.app.AlertDialog;
import android.app.Fragment;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalsanor.updater.databinding.FragmentOsigBinding;

public class OsigFragment extends Fragment
{
	private FragmentOsigBinding _binding;
    private IProceedListener _proceedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _binding = DataBindingUtil.inflate(inflater, R.layout.fragment_osig, container, false);

		View.OnClickListener btnClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no listener set, the click does nothing.
				if (_proceedListener != null) {
					_proceedListener.onOsig_Proceed();
				}
			}
		};
		_binding.osigButtonProceed.setOnClickListener(btnClick);

        return _binding.getRoot();
    }

    /**
     * Uses getActivity for the dialog, so the fragment must be attached when this is called.
     */
    public void ShowMessage_NotReady() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.osig_info_notready))
                .setPositiveButton(getString(R.string.action_ok), null)
                .show().getWindow().setGravity(Gravity.BOTTOM);
    }

    public void SetProceedListener(IProceedListener value) {
        _proceedListener = value;
    }

    public interface IProceedListener {
        void onOsig_Proceed();
    }
}
