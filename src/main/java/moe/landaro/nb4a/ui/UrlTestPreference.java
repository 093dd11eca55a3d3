package moe.landaro.nb4a.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import io.nekohasekai.sagernet.database.DataStore;

/** 测速地址的设置行：点按打开测速设置卡片，同时编辑测速并发数。 */
public final class UrlTestPreference extends EditTextPreference {
    public UrlTestPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onClick() {
        RequestedUpdates.editUrl(this);
    }

    /** Stores the concurrency typed in the card; the card has already checked it is above 0. */
    public void setConcurrent(EditText concurrent) {
        DataStore.INSTANCE.setConnectionTestConcurrent(
                Integer.parseInt(concurrent.getText().toString().trim()));
    }
}
