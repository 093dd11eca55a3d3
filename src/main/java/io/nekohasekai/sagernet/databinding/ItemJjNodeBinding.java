/*
 * Wraps the item_jj_node row layout so callers reach its check image, emblem, name, ping and
 * subtitle views through typed fields instead of repeated lookups. inflate builds the view tree
 * and hands it to bind. bind resolves each child by ID in a fixed order and stops at the first one
 * that is absent. The resulting object only holds those references and returns the root through
 * getRoot.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class ItemJjNodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemJjCheck;

  @NonNull
  public final TextView itemJjEmblem;

  @NonNull
  public final TextView itemJjName;

  @NonNull
  public final TextView itemJjPing;

  /**
   * This is the same object as rootView, because bind casts the root itself instead of searching
   * for a child with this ID.
   */
  @NonNull
  public final LinearLayout itemJjRoot;

  @NonNull
  public final TextView itemJjSubtitle;

  private ItemJjNodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView itemJjCheck,
      @NonNull TextView itemJjEmblem, @NonNull TextView itemJjName, @NonNull TextView itemJjPing,
      @NonNull LinearLayout itemJjRoot, @NonNull TextView itemJjSubtitle) {
    this.rootView = rootView;
    this.itemJjCheck = itemJjCheck;
    this.itemJjEmblem = itemJjEmblem;
    this.itemJjName = itemJjName;
    this.itemJjPing = itemJjPing;
    this.itemJjRoot = itemJjRoot;
    this.itemJjSubtitle = itemJjSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemJjNodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, since addView is called on it directly. The
   * parent is still passed to the inflater with false, so layout params suit that parent without
   * the view being attached twice.
   */
  @NonNull
  public static ItemJjNodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_jj_node, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemJjNodeBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup, so after a break the error names the first missing view.
    // For example, a row lacking both item_jj_ping and item_jj_subtitle reports only item_jj_ping.
    int id;
    missingId: {
      id = R.id.item_jj_check;
      ImageView itemJjCheck = ViewBindings.findChildViewById(rootView, id);
      if (itemJjCheck == null) {
        break missingId;
      }

      id = R.id.item_jj_emblem;
      TextView itemJjEmblem = ViewBindings.findChildViewById(rootView, id);
      if (itemJjEmblem == null) {
        break missingId;
      }

      id = R.id.item_jj_name;
      TextView itemJjName = ViewBindings.findChildViewById(rootView, id);
      if (itemJjName == null) {
        break missingId;
      }

      id = R.id.item_jj_ping;
      TextView itemJjPing = ViewBindings.findChildViewById(rootView, id);
      if (itemJjPing == null) {
        break missingId;
      }

      // If the root is not a LinearLayout, this cast throws ClassCastException.
      LinearLayout itemJjRoot = (LinearLayout) rootView;

      id = R.id.item_jj_subtitle;
      TextView itemJjSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (itemJjSubtitle == null) {
        break missingId;
      }

      return new ItemJjNodeBinding((LinearLayout) rootView, itemJjCheck, itemJjEmblem, itemJjName,
          itemJjPing, itemJjRoot, itemJjSubtitle);
    }
    // getResourceName turns the numeric ID left in id into its resource name, so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
