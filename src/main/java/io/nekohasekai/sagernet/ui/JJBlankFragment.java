/*
 * Supplies a screen whose whole content is a TrafficDashboardView that fills its CoordinatorLayout
 * parent and is styled by LocalAppearanceSettings.home. onViewCreated is overridden with an empty
 * body and does not call the base version.
 */
package io.nekohasekai.sagernet.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import moe.landaro.nb4a.ui.LocalAppearanceSettings;

public final class JJBlankFragment extends ToolbarFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // No layout is inflated; the dashboard is built in code from the inflater's context.
        TrafficDashboardView view = new TrafficDashboardView(inflater.getContext());
        view.setLayoutParams(new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LocalAppearanceSettings.home(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    }
}
