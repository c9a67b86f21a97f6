/*
 * Holds the app's typed preference entries as one singleton built on SettingsBase. It exposes
 * getters for reading options and setters for the verification time and lock type. Every entry is
 * built in the object's initializer, and the keys for the user options are read from string
 * resources there, so AppContextHolder must already hold a context when Settings2 is first
 * touched. The remaining entries use fixed literal keys, so renaming one would stop it from
 * reading previously stored values.
 */
package app.lock.util

import appcontext.AppContextHolder
import com.zenvetor.janus.R
import settings.BooleanSetting
import settings.LongSetting
import settings.SettingsBase
import settings.StringSetting

object Settings2 : SettingsBase() {
    private val enableSound = BooleanSetting(this, AppContextHolder.getContext().resources.getString(R.string.key_enable_sound), true)
    private val enableVibration = BooleanSetting(this, AppContextHolder.getContext().resources.getString(R.string.key_enable_vibration), true)
    private val hidePattern = BooleanSetting(this, AppContextHolder.getContext().resources.getString(R.string.key_hide_pattern), false)
    private val lockThisApp = BooleanSetting(this, AppContextHolder.getContext().resources.getString(R.string.key_lock_this_app), true)
    private val preventUninstall = BooleanSetting(this, AppContextHolder.getContext().resources.getString(R.string.key_prevent_uninstall), true)
    /**
     * The lock type is kept as a string with default "0"; setLockType stores any string it is
     * given without checking it.
     */
    private val lockType = StringSetting(this, AppContextHolder.getContext().resources.getString(R.string.key_lock_type), "0")
    private val lastTimeVerified = LongSetting(this, "last_time_verified", 0L)
    /**
     * Purchase flags default to false, and their prices default to the string "0".
     */
    private val removeAds= BooleanSetting(this, "remove_ads", false)
    private val intruderAlertMonth= BooleanSetting(this, "intruder_alert_month", false)
    private val intruderAlertYear= BooleanSetting(this, "intruder_alert_year", false)
    private val removeAdsPrice= StringSetting(this, "remove_ads_price", "0")
    private val intruderAlertMonthPrice= StringSetting(this, "intruder_alert_month_price", "0")
    private val intruderAlertYearPrice= StringSetting(this, "intruder_alert_year_price", "0")

    fun getRemoveAds(): Boolean {
        return removeAds.get()
    }

    fun getLastTimeVerified(): Long {
        return lastTimeVerified.get()
    }

    fun getLockType(): String {
        return lockType.get()
    }

    fun getLockThisApp(): Boolean {
        return lockThisApp.get()
    }

    fun getEnableSound(): Boolean {
        return enableSound.get()
    }

    fun getHidePattern(): Boolean {
        return hidePattern.get()
    }

    fun getEnableVibration(): Boolean {
        return enableVibration.get()
    }

    fun setLastTimeVerified(value: Long) {
        lastTimeVerified.set(value)
    }

    fun setLockType(newType: String) {
        lockType.set(newType)
    }
}
