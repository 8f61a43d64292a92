/*
 * Binds the progress screen: it finds its icon, header and description views by id, and fills all
 * three from a ProgressFragment.ProgressVM in one call.
 */
package com.dalsanor.updater.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsanor.updater.R;
import com.dalsanor.updater.ProgressFragment;

/**
 * Binding of fragment_progress: its views by id.
 */
public class FragmentProgressBinding extends ViewDataBinding {
    public final ImageView progIcon;
    public final TextView progHeader;
    public final TextView progDesc;

    public FragmentProgressBinding(DataBindingComponent bindingComponent, View root) {
        super(root);
        progIcon = root.findViewById(R.id.prog_icon);
        progHeader = root.findViewById(R.id.prog_header);
        progDesc = root.findViewById(R.id.prog_desc);
    }

    /**
     * Copies the model's three values into the views each time it is called, and does nothing
     * else. Icon goes to setImageResource, so it must be a drawable resource id. A null vm throws
     * a NullPointerException.
     */
    public void setVm(ProgressFragment.ProgressVM vm) {
        progIcon.setImageResource(vm.Icon);
        progHeader.setText(vm.Header);
        progDesc.setText(vm.Desc);
    }
}
