/*
 * Backs the preference screen and DataStore with one private SharedPreferences file named by the
 * caller. Each typed get reads that file, and each put writes one key in its own editor. Writes
 * use apply, so the in-memory value changes at once and reaches disk later.
 */
package io.nekohasekai.sagernet.database

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceDataStore
import io.nekohasekai.sagernet.ktx.app

/** A PreferenceDataStore over the application's SharedPreferences file [name]. */
class SharedPreferencesStore(private val name: String) : PreferenceDataStore() {

    /**
     * Resolved from app on every access, so the store follows the application object when it is
     * replaced.
     */
    private val preferences: SharedPreferences
        get() = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun getBoolean(key: String, defValue: Boolean): Boolean = preferences.getBoolean(key, defValue)

    override fun getFloat(key: String, defValue: Float): Float = preferences.getFloat(key, defValue)

    override fun getInt(key: String, defValue: Int): Int = preferences.getInt(key, defValue)

    override fun getLong(key: String, defValue: Long): Long = preferences.getLong(key, defValue)

    override fun getString(key: String, defValue: String?): String? = preferences.getString(key, defValue)

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? =
        preferences.getStringSet(key, defValues)

    /**
     * Each put is its own edit, so several puts in a row are not written as one atomic change.
     */
    override fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    override fun putFloat(key: String, value: Float) {
        preferences.edit().putFloat(key, value).apply()
    }

    override fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    override fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    /**
     * A null value removes the key, so the matching get falls back to its default.
     */
    override fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * A null set removes the key, as with putString.
     */
    override fun putStringSet(key: String, values: MutableSet<String>?) {
        preferences.edit().putStringSet(key, values).apply()
    }
}
