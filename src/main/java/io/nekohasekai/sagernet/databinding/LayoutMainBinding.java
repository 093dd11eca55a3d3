/*
 * Binds the main layout, whose root is a DrawerLayout, and exposes typed references to the
 * coordinator, fragment holder, navigation button, glass capsule, frame containers and
 * NavigationView. bind checks the required children by ID in a fixed order and stops at the first
 * absent one, reporting its resource name in a NullPointerException. Otherwise it passes them all
 * to the private constructor. The inflate overloads only create the view tree and delegate to
 * bind.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ui.JJGlassCapsule;
import io.nekohasekai.sagernet.ui.JJNavButton;

public final class LayoutMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final CoordinatorLayout coordinator;

  /**
   * This is the same object as rootView. bind takes it from the root by cast, not by ID lookup, so
   * it is exposed both through getRoot and through this field.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final CoordinatorLayout fragmentHolder;

  @NonNull
  public final JJNavButton jjNavButton;

  @NonNull
  public final JJGlassCapsule navGlassLight;

  @NonNull
  public final FrameLayout navGlassOverlay;

  @NonNull
  public final FrameLayout navGlassPageHost;

  @NonNull
  public final FrameLayout navLightContainer;

  @NonNull
  public final NavigationView navViewBlack;

  private LayoutMainBinding(@NonNull DrawerLayout rootView,
      @NonNull CoordinatorLayout coordinator, @NonNull DrawerLayout drawerLayout,
      @NonNull CoordinatorLayout fragmentHolder, @NonNull JJNavButton jjNavButton,
      @NonNull JJGlassCapsule navGlassLight, @NonNull FrameLayout navGlassOverlay,
      @NonNull FrameLayout navGlassPageHost, @NonNull FrameLayout navLightContainer,
      @NonNull NavigationView navViewBlack) {
    this.rootView = rootView;
    this.coordinator = coordinator;
    this.drawerLayout = drawerLayout;
    this.fragmentHolder = fragmentHolder;
    this.jjNavButton = jjNavButton;
    this.navGlassLight = navGlassLight;
    this.navGlassOverlay = navGlassOverlay;
    this.navGlassPageHost = navGlassPageHost;
    this.navLightContainer = navLightContainer;
    this.navViewBlack = navViewBlack;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root DrawerLayout is inflated detached and with no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps root pointing at the DrawerLayout. If the inflater
    // attached it, the call would return the parent instead, and bind would receive the wrong
    // view.
    View root = inflater.inflate(R.layout.layout_main, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, as addView is called on it without a check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMainBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup so that the code after this block can name whichever
    // lookup broke out.
    missingId: {
      id = R.id.coordinator;
      CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
      if (coordinator == null) {
        break missingId;
      }

      // The cast comes after the coordinator check. A root that lacks the coordinator fails with
      // the missing-ID exception first, while a root that has it but is not a DrawerLayout fails
      // here with ClassCastException.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fragment_holder;
      CoordinatorLayout fragmentHolder = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHolder == null) {
        break missingId;
      }

      id = R.id.jj_nav_button;
      JJNavButton jjNavButton = ViewBindings.findChildViewById(rootView, id);
      if (jjNavButton == null) {
        break missingId;
      }

      id = R.id.nav_glass_light;
      JJGlassCapsule navGlassLight = ViewBindings.findChildViewById(rootView, id);
      if (navGlassLight == null) {
        break missingId;
      }

      id = R.id.nav_glass_overlay;
      FrameLayout navGlassOverlay = ViewBindings.findChildViewById(rootView, id);
      if (navGlassOverlay == null) {
        break missingId;
      }

      id = R.id.nav_glass_page_host;
      FrameLayout navGlassPageHost = ViewBindings.findChildViewById(rootView, id);
      if (navGlassPageHost == null) {
        break missingId;
      }

      id = R.id.nav_light_container;
      FrameLayout navLightContainer = ViewBindings.findChildViewById(rootView, id);
      if (navLightContainer == null) {
        break missingId;
      }

      id = R.id.nav_view_black;
      NavigationView navViewBlack = ViewBindings.findChildViewById(rootView, id);
      if (navViewBlack == null) {
        break missingId;
      }

      return new LayoutMainBinding((DrawerLayout) rootView, coordinator, drawerLayout,
          fragmentHolder, jjNavButton, navGlassLight, navGlassOverlay, navGlassPageHost,
          navLightContainer, navViewBlack);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
