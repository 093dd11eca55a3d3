/*
 * Binds layout_group_list, giving typed access to its ViewPager2 pager, its TabLayout and the
 * top_glass LinearLayout inside a FrameLayout root. inflate builds the tree and calls bind. bind
 * looks up the three children in order and throws a NullPointerException naming the first one
 * missing.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutGroupListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ViewPager2 groupPager;

  @NonNull
  public final TabLayout groupTab;

  @NonNull
  public final LinearLayout topGlass;

  private LayoutGroupListBinding(@NonNull FrameLayout rootView, @NonNull ViewPager2 groupPager,
      @NonNull TabLayout groupTab, @NonNull LinearLayout topGlass) {
    this.rootView = rootView;
    this.groupPager = groupPager;
    this.groupTab = groupTab;
    this.topGlass = topGlass;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutGroupListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutGroupListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only supplies layout params. Attachment happens below and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_group_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutGroupListBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run pager, then tab, then glass, and id is overwritten before each search. A break
    // therefore leaves the failing ID for the message; for example, a missing group_tab means
    // top_glass is never searched.
    missingId: {
      id = R.id.group_pager;
      ViewPager2 groupPager = ViewBindings.findChildViewById(rootView, id);
      if (groupPager == null) {
        break missingId;
      }

      id = R.id.group_tab;
      TabLayout groupTab = ViewBindings.findChildViewById(rootView, id);
      if (groupTab == null) {
        break missingId;
      }

      id = R.id.top_glass;
      LinearLayout topGlass = ViewBindings.findChildViewById(rootView, id);
      if (topGlass == null) {
        break missingId;
      }

      // The FrameLayout cast assumes the layout's root type and throws ClassCastException
      // otherwise.
      return new LayoutGroupListBinding((FrameLayout) rootView, groupPager, groupTab, topGlass);
    }
    // getResourceName converts the numeric ID into its resource name, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
