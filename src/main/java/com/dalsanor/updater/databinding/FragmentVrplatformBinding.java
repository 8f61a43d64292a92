/*
 * Exposes the two platform-choice buttons of the platform screen, each found by id under the
 * inflated root.
 */
package com.dalsanor.updater.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;

import com.dalsanor.updater.R;

/**
 * Binding of fragment_vrplatform: its views by id.
 */
public class FragmentVrplatformBinding extends ViewDataBinding {
    public final Button vrplatBtnGear;
    public final Button vrplatBtnDream;

    /**
     * The binding component is unused, and each field is null when its id is absent.
     */
    public FragmentVrplatformBinding(DataBindingComponent bindingComponent, View root) {
        super(root);
        vrplatBtnGear = root.findViewById(R.id.vrplat_btn_gear);
        vrplatBtnDream = root.findViewById(R.id.vrplat_btn_dream);
    }
}
