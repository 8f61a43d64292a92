/*
 * Maps layout resource ids and root-view tags to binding classes for seven fragment layouts, and
 * maps bindable ids back to their names. getDataBinder picks a binding by layout id and checks the
 * root view's tag before building it. getLayoutId does the reverse lookup from tag to layout id.
 * convertBrIdToString reads the InnerBrLookup table, whose positions must match the integer
 * constants in BR.
 */
package android.databinding;

import android.view.View;

import com.dalsanor.updater.R;
import com.dalsanor.updater.databinding.FragmentActivationBinding;
import com.dalsanor.updater.databinding.FragmentLoginBinding;
import com.dalsanor.updater.databinding.FragmentOsigBinding;
import com.dalsanor.updater.databinding.FragmentProgressBinding;
import com.dalsanor.updater.databinding.FragmentReadyBinding;
import com.dalsanor.updater.databinding.FragmentRegisterBinding;
import com.dalsanor.updater.databinding.FragmentVrplatformBinding;

/**
 * Holds no state; every lookup depends only on its arguments and static tables.
 */
class DataBinderMapperImpl extends DataBinderMapper {
  public DataBinderMapperImpl() {
  }

  /**
   * Each case accepts a view only when its tag is exactly "layout/<name>_0" for the requested
   * layout; for example, fragment_login with tag "layout/fragment_login_0" yields a
   * FragmentLoginBinding. A missing tag throws RuntimeException, any other tag throws
   * IllegalArgumentException naming the layout, and a layout id not listed falls through to return
   * null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    switch(layoutId) {
      case R.layout.fragment_activation: {
      if ("layout/fragment_activation_0".equals(view.getTag())) {
        return new FragmentActivationBinding(bindingComponent, view);
      }
        // Reached only when the tag check failed; the tag is read again to choose between the two
        // failures.
        Object tag = view.getTag();
        if (tag == null) {
          throw new RuntimeException("view must have a tag");
        } else {
          throw new IllegalArgumentException("The tag for fragment_activation is invalid. Received: " + tag);
        }
      }
      case R.layout.fragment_login: {
      if ("layout/fragment_login_0".equals(view.getTag())) {
        return new FragmentLoginBinding(bindingComponent, view);
      }
        Object tag = view.getTag();
        if (tag == null) {
          throw new RuntimeException("view must have a tag");
        } else {
          throw new IllegalArgumentException("The tag for fragment_login is invalid. Received: " + tag);
        }
      }
      case R.layout.fragment_osig: {
      if ("layout/fragment_osig_0".equals(view.getTag())) {
        return new FragmentOsigBinding(bindingComponent, view);
      }
        Object tag = view.getTag();
        if (tag == null) {
          throw new RuntimeException("view must have a tag");
        } else {
          throw new IllegalArgumentException("The tag for fragment_osig is invalid. Received: " + tag);
        }
      }
      case R.layout.fragment_progress: {
      if ("layout/fragment_progress_0".equals(view.getTag())) {
        return new FragmentProgressBinding(bindingComponent, view);
      }
        Object tag = view.getTag();
        if (tag == null) {
          throw new RuntimeException("view must have a tag");
        } else {
          throw new IllegalArgumentException("The tag for fragment_progress is invalid. Received: " + tag);
        }
      }
      case R.layout.fragment_ready: {
      if ("layout/fragment_ready_0".equals(view.getTag())) {
        return new FragmentReadyBinding(bindingComponent, view);
      }
        Object tag = view.getTag();
        if (tag == null) {
          throw new RuntimeException("view must have a tag");
        } else {
          throw new IllegalArgumentException("The tag for fragment_ready is invalid. Received: " + tag);
        }
      }
      case R.layout.fragment_register: {
      if ("layout/fragment_register_0".equals(view.getTag())) {
        return new FragmentRegisterBinding(bindingComponent, view);
      }
        Object tag = view.getTag();
        if (tag == null) {
          throw new RuntimeException("view must have a tag");
        } else {
          throw new IllegalArgumentException("The tag for fragment_register is invalid. Received: " + tag);
        }
      }
      case R.layout.fragment_vrplatform: {
      if ("layout/fragment_vrplatform_0".equals(view.getTag())) {
        return new FragmentVrplatformBinding(bindingComponent, view);
      }
        Object tag = view.getTag();
        if (tag == null) {
          throw new RuntimeException("view must have a tag");
        } else {
          throw new IllegalArgumentException("The tag for fragment_vrplatform is invalid. Received: " + tag);
        }
      }
    }
    // Unknown layout ids give null rather than an exception, so callers must treat null as meaning
    // no binding exists for that layout.
    return null;
  }

  /**
   * Returns null for any layout id, so none of these layouts can be bound from an array of root
   * views.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    return null;
  }

  /**
   * Inverse of the tag check in getDataBinder: a tag maps to the layout whose binding expects it,
   * and a null or unknown tag gives 0, which is never a valid resource id.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    switch(tag) {
      case "layout/fragment_activation_0": {
        return R.layout.fragment_activation;
      }
      case "layout/fragment_login_0": {
        return R.layout.fragment_login;
      }
      case "layout/fragment_osig_0": {
        return R.layout.fragment_osig;
      }
      case "layout/fragment_register_0": {
        return R.layout.fragment_register;
      }
      case "layout/fragment_ready_0": {
        return R.layout.fragment_ready;
      }
      case "layout/fragment_progress_0": {
        return R.layout.fragment_progress;
      }
      case "layout/fragment_vrplatform_0": {
        return R.layout.fragment_vrplatform;
      }
    }
    return 0;
  }

  /**
   * Bounds-checks the id so that negative or too-large values give null instead of an array
   * exception; id 1 gives "vm", matching BR.vm.
   */
  @Override
  public String convertBrIdToString(int id) {
    if (id < 0 || id >= InnerBrLookup.sKeys.length) {
      return null;
    }
    return InnerBrLookup.sKeys[id];
  }

  /**
   * The array index is the bindable id, so entries must stay in the same order as the constants in
   * BR.
   */
  private static class InnerBrLookup {
    static String[] sKeys = new String[] {
      "_all",
      "vm"};
  }
}
