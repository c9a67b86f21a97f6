/*
 * A Long preference, where get returns defaultValue until set stores a value.
 */
package settings

class LongSetting(private val base: SettingsBase, private val key: String, private val defaultValue: Long) {
    fun get(): Long = base.preferences.getLong(key, defaultValue)

    fun set(value: Long) = base.preferences.edit().putLong(key, value).apply()
}
