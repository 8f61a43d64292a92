/*
 * Exposes the activation screen's code input and its two buttons as fields, each found once by id
 * under the inflated root. Callers then reach these views directly, without searching the view
 * tree again.
 */
package com.dalsanor.updater.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalsanor.updater.R;

/**
 * Binding of fragment_activation: its views by id.
 */
public class FragmentActivationBinding extends ViewDataBinding {
    public final EditText activInputCode;
    public final Button activButtonSubmit;
    public final Button activButtonHelp;

    /**
     * The binding component is not used. super(root) must run before the lookups, and a field
     * stays null if the root holds no view with that id.
     */
    public FragmentActivationBinding(DataBindingComponent bindingComponent, View root) {
        super(root);
        activInputCode = root.findViewById(R.id.activ_input_code);
        activButtonSubmit = root.findViewById(R.id.activ_button_submit);
        activButtonHelp = root.findViewById(R.id.activ_button_help);
    }
}
