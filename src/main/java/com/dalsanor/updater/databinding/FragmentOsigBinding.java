/*
 * Exposes the single proceed button of the signature screen, found by id under the inflated root.
 */
package com.dalsanor.updater.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;

import com.dalsanor.updater.R;

/**
 * Binding of fragment_osig: its views by id.
 */
public class FragmentOsigBinding extends ViewDataBinding {
    public final Button osigButtonProceed;

    /**
     * The binding component is unused, and the field is null if the root has no view with that id.
     */
    public FragmentOsigBinding(DataBindingComponent bindingComponent, View root) {
        super(root);
        osigButtonProceed = root.findViewById(R.id.osig_button_proceed);
    }
}
