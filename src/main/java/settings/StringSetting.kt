/*
 * A String preference. A missing value gives defaultValue, so get never returns null.
 */
package settings

class StringSetting(private val base: SettingsBase, private val key: String, private val defaultValue: String) {
    fun get(): String = base.preferences.getString(key, defaultValue) ?: defaultValue

    fun set(value: String) = base.preferences.edit().putString(key, value).apply()
}
