/*
 * Exposes the ready screen's single launch button, looked up by id under the inflated root.
 */
package com.dalsanor.updater.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;

import com.dalsanor.updater.R;

/**
 * Binding of fragment_ready: its views by id.
 */
public class FragmentReadyBinding extends ViewDataBinding {
    public final Button readyLaunch;

    /**
     * The binding component is ignored, and the field is null if the id is absent.
     */
    public FragmentReadyBinding(DataBindingComponent bindingComponent, View root) {
        super(root);
        readyLaunch = root.findViewById(R.id.ready_launch);
    }
}
