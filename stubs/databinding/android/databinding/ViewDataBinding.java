/*
 * Stand-in for the data binding runtime (android.databinding), which no served release provides
 * with this API: only the members that the app calls.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View mRoot;

    protected ViewDataBinding(View root) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }
}
