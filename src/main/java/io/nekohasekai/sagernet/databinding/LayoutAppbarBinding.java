/*
 * Binds layout_appbar, whose root view is itself the JJGlassToolbar, so the toolbar field and
 * getRoot return the same object.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ui.JJGlassToolbar;

public final class LayoutAppbarBinding implements ViewBinding {
  @NonNull
  private final JJGlassToolbar rootView;

  @NonNull
  public final JJGlassToolbar toolbar;

  private LayoutAppbarBinding(@NonNull JJGlassToolbar rootView, @NonNull JJGlassToolbar toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public JJGlassToolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAppbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other bindings, attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.layout_appbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAppbarBinding bind(@NonNull View rootView) {
    // No child lookups can fail here, so this check is the only guard against a null root and
    // gives an exception named rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Both references come from this one cast, so a root of another type throws
    // ClassCastException.
    JJGlassToolbar toolbar = (JJGlassToolbar) rootView;
    return new LayoutAppbarBinding((JJGlassToolbar) rootView, toolbar);
  }
}
