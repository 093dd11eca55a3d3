/*
 * A settings row for the global custom config: a tap hands the row to GlassConfigEditor, and the
 * summary is worked out on every read from whether DataStore's global custom config is empty.
 */
package moe.landaro.nb4a.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import io.nekohasekai.sagernet.database.DataStore;

/** 全局自定义配置的设置行：点按打开玻璃编辑器，摘要显示是否启用。 */
public final class EditConfigPreference extends Preference {
    public EditConfigPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onClick() {
        GlassConfigEditor.open(this);
    }

    /** Public so the editor can rebind the row (and its summary) after saving. */
    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        return DataStore.INSTANCE.getGlobalCustomConfig().isEmpty() ? "未启用" : "已启用";
    }
}
