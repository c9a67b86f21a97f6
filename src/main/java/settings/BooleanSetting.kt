/*
 * One boolean preference of a SettingsBase. Reads fall back to defaultValue, and writes are
 * applied asynchronously.
 */
package settings

class BooleanSetting(private val base: SettingsBase, private val key: String, private val defaultValue: Boolean) {
    fun get(): Boolean = base.preferences.getBoolean(key, defaultValue)

    fun set(value: Boolean) = base.preferences.edit().putBoolean(key, value).apply()
}
