/*
 * Binds the splash layout, giving typed access to its FrameLayout root, the content LinearLayout
 * and the logo ImageView. inflate builds the view tree and hands its root to bind. bind looks up
 * both children by ID and throws a NullPointerException naming the first one missing.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutJjSplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout jjSplashContent;

  @NonNull
  public final ImageView jjSplashLogo;

  private LayoutJjSplashBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout jjSplashContent, @NonNull ImageView jjSplashLogo) {
    this.rootView = rootView;
    this.jjSplashContent = jjSplashContent;
    this.jjSplashLogo = jjSplashLogo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutJjSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutJjSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching happens below, so bind receives the
    // inflated root itself rather than the parent.
    View root = inflater.inflate(R.layout.layout_jj_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutJjSplashBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block exits with id still holding the lookup that failed. For example, if the
    // content is found but the logo is not, the message names the logo's ID.
    missingId: {
      id = R.id.jj_splash_content;
      LinearLayout jjSplashContent = ViewBindings.findChildViewById(rootView, id);
      if (jjSplashContent == null) {
        break missingId;
      }

      id = R.id.jj_splash_logo;
      ImageView jjSplashLogo = ViewBindings.findChildViewById(rootView, id);
      if (jjSplashLogo == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      return new LayoutJjSplashBinding((FrameLayout) rootView, jjSplashContent, jjSplashLogo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
