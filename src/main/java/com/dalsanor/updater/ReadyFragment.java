/*
 * Shows a launch screen whose single button notifies an optional listener; the listener can be set
 * before or after the view is created, since the click reads the field at click time.
 */
package com.dalsanor.updater;

import android.app.Fragment;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalsanor.updater.databinding.FragmentReadyBinding;

public class ReadyFragment extends Fragment
{
    private FragmentReadyBinding _binding;
    private ILaunchListener _launchListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _binding = DataBindingUtil.inflate(inflater, R.layout.fragment_ready, container, false);

        View.OnClickListener btnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click with no listener set is ignored.
                if (_launchListener != null) {
                    _launchListener.onReady_Launch();
                }
            }
        };
        _binding.readyLaunch.setOnClickListener(btnClick);

        return _binding.getRoot();
    }

    public void SetLaunchListener(ILaunchListener value) {
        _launchListener = value;
    }

    public interface ILaunchListener {
        void onReady_Launch();
    }
}
