/*
 * A switch preference whose tap opens the per-app proxy card instead of changing its value. When
 * bound, its switch widget is hidden, so it appears as a plain entry.
 */
package moe.landaro.nb4a.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

public final class AppProxyEntry extends SwitchPreference {
    public AppProxyEntry(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onClick() {
        // Opens the card instead of toggling the switch.
        AppProxyCard.open(getContext());
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The base bind runs first, so the widget frame exists and its default state is set before
        // it is hidden.
        super.onBindViewHolder(holder);
        // Hide the switch widget.
        View widget = holder.itemView.findViewById(android.R.id.widget_frame);
        if (widget != null) widget.setVisibility(View.GONE);
    }
}
