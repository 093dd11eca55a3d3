/*
 * Wraps the inflated home layout and holds typed references to its root FrameLayout and seven
 * child views, so callers reach them without repeated lookups. Both inflate overloads lead into
 * bind. bind resolves every required child by ID and then either builds the binding through the
 * private constructor or throws, naming the first ID it could not find.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ui.JJGlassCapsule;
import io.nekohasekai.sagernet.ui.JJGlassToolbar;

public final class LayoutJjHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final JJGlassCapsule jjCapsule;

  @NonNull
  public final TextView jjConnectBtn;

  @NonNull
  public final RecyclerView jjNodeList;

  @NonNull
  public final TextView jjStateHint;

  @NonNull
  public final TextView jjStateTitle;

  @NonNull
  public final LinearLayout jjStateView;

  @NonNull
  public final JJGlassToolbar toolbar;

  private LayoutJjHomeBinding(@NonNull FrameLayout rootView, @NonNull JJGlassCapsule jjCapsule,
      @NonNull TextView jjConnectBtn, @NonNull RecyclerView jjNodeList,
      @NonNull TextView jjStateHint, @NonNull TextView jjStateTitle,
      @NonNull LinearLayout jjStateView, @NonNull JJGlassToolbar toolbar) {
    this.rootView = rootView;
    this.jjCapsule = jjCapsule;
    this.jjConnectBtn = jjConnectBtn;
    this.jjNodeList = jjNodeList;
    this.jjStateHint = jjStateHint;
    this.jjStateTitle = jjStateTitle;
    this.jjStateView = jjStateView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutJjHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root gets no layout params from a parent and is never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutJjHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so it can build matching layout params. Attaching is
    // left to the next step, which keeps root as the layout's own top view rather than the parent,
    // and that is the view bind expects.
    View root = inflater.inflate(R.layout.layout_jj_home, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, since addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutJjHomeBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break out of this block leaves id set
    // to the first child that was not found, and the later lookups are skipped.
    missingId: {
      id = R.id.jj_capsule;
      JJGlassCapsule jjCapsule = ViewBindings.findChildViewById(rootView, id);
      if (jjCapsule == null) {
        break missingId;
      }

      id = R.id.jj_connect_btn;
      TextView jjConnectBtn = ViewBindings.findChildViewById(rootView, id);
      if (jjConnectBtn == null) {
        break missingId;
      }

      id = R.id.jj_node_list;
      RecyclerView jjNodeList = ViewBindings.findChildViewById(rootView, id);
      if (jjNodeList == null) {
        break missingId;
      }

      id = R.id.jj_state_hint;
      TextView jjStateHint = ViewBindings.findChildViewById(rootView, id);
      if (jjStateHint == null) {
        break missingId;
      }

      id = R.id.jj_state_title;
      TextView jjStateTitle = ViewBindings.findChildViewById(rootView, id);
      if (jjStateTitle == null) {
        break missingId;
      }

      id = R.id.jj_state_view;
      LinearLayout jjStateView = ViewBindings.findChildViewById(rootView, id);
      if (jjStateView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      JJGlassToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout, or this cast throws ClassCastException even though
      // every child was found.
      return new LayoutJjHomeBinding((FrameLayout) rootView, jjCapsule, jjConnectBtn, jjNodeList,
          jjStateHint, jjStateTitle, jjStateView, toolbar);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message shows which
    // view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
