/*
 * Binds layout_jj_add_subscription, whose JJGlassCapsule root holds two EditText fields for a
 * subscription name and link, plus cancel and OK text views. inflate creates the tree and bind
 * resolves the four children by ID. bind throws a NullPointerException naming the first missing
 * child; otherwise the binding only keeps these references.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ui.JJGlassCapsule;

public final class LayoutJjAddSubscriptionBinding implements ViewBinding {
  @NonNull
  private final JJGlassCapsule rootView;

  @NonNull
  public final TextView jjSubCancel;

  @NonNull
  public final EditText jjSubLink;

  @NonNull
  public final EditText jjSubName;

  @NonNull
  public final TextView jjSubOk;

  private LayoutJjAddSubscriptionBinding(@NonNull JJGlassCapsule rootView,
      @NonNull TextView jjSubCancel, @NonNull EditText jjSubLink, @NonNull EditText jjSubName,
      @NonNull TextView jjSubOk) {
    this.rootView = rootView;
    this.jjSubCancel = jjSubCancel;
    this.jjSubLink = jjSubLink;
    this.jjSubName = jjSubName;
    this.jjSubOk = jjSubOk;
  }

  @Override
  @NonNull
  public JJGlassCapsule getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutJjAddSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutJjAddSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params. When attachToParent is true, addView below
    // attaches the view, which requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_jj_add_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutJjAddSubscriptionBinding bind(@NonNull View rootView) {
    int id;
    // The children are resolved in the order cancel, link, name, ok. If jj_sub_link is missing, id
    // equals R.id.jj_sub_link at the break, so the name and ok lookups are skipped and the message
    // ends with that resource name.
    missingId: {
      id = R.id.jj_sub_cancel;
      TextView jjSubCancel = ViewBindings.findChildViewById(rootView, id);
      if (jjSubCancel == null) {
        break missingId;
      }

      id = R.id.jj_sub_link;
      EditText jjSubLink = ViewBindings.findChildViewById(rootView, id);
      if (jjSubLink == null) {
        break missingId;
      }

      id = R.id.jj_sub_name;
      EditText jjSubName = ViewBindings.findChildViewById(rootView, id);
      if (jjSubName == null) {
        break missingId;
      }

      id = R.id.jj_sub_ok;
      TextView jjSubOk = ViewBindings.findChildViewById(rootView, id);
      if (jjSubOk == null) {
        break missingId;
      }

      // The root must be a JJGlassCapsule, or this cast throws ClassCastException.
      return new LayoutJjAddSubscriptionBinding((JJGlassCapsule) rootView, jjSubCancel, jjSubLink,
          jjSubName, jjSubOk);
    }
    // The numeric ID is turned back into its resource name, so the failure says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
