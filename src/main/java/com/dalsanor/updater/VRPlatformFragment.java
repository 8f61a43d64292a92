/*
 * Shows two buttons and reports the chosen VR platform to an optional listener. The button bound
 * as vrplatBtnGear reports GearVR, and the one bound as vrplatBtnDream reports Daydream. Clicks
 * made while no listener is set are ignored.
 */
package com.dalsanor.updater;

import android.app.Fragment;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalsanor.updater.databinding.FragmentVrplatformBinding;

public class VRPlatformFragment extends Fragment {
    private FragmentVrplatformBinding _binding;
    private ISelectListener _selectListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup group, Bundle savedState) {
        _binding = DataBindingUtil.inflate(inflater, R.layout.fragment_vrplatform, group, false);

        // The listener field is read on each click rather than captured here, so a listener set
        // after the view is created still takes effect.
        View.OnClickListener gearClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_selectListener != null)
                    _selectListener.onVRPlatform_Select(Tools.VRPlatform.GearVR);
            }
        };
        View.OnClickListener dreamClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_selectListener != null)
                    _selectListener.onVRPlatform_Select(Tools.VRPlatform.Daydream);
            }
        };

        _binding.vrplatBtnGear.setOnClickListener(gearClickListener);
        _binding.vrplatBtnDream.setOnClickListener(dreamClickListener);

        return _binding.getRoot();
    }

    public void SetSelectListener(ISelectListener listener) {
        _selectListener = listener;
    }

    public interface ISelectListener {
        void onVRPlatform_Select(Tools.VRPlatform platform);
    }
}
