/*
 * Preference screen that lets the user pick one of three lock types and marks the stored one in
 * its summary. Pattern is stored at once. Passcode and face id first check whether a credential
 * already exists; if none does, they open a registration activity and store the type only when it
 * returns RESULT_OK. Summaries are redrawn on resume, and again whenever the lock-type key changes
 * while the listener is registered between onResume and onPause.
 */
package app.settings

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.lock.util.Settings2
import awaitresult.awaitResult
import com.zenvetor.janus.R
import delegates.lifecycleInitialization
import face.FaceState
import kotlinx.coroutines.launch
import logging.Logger
import passcode.PasscodeState
import resultfailure.ActivityResultException
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterFace
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPin

class FragmentChooseLockType : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Looked up in the screen that onCreatePreferences inflates; the !! throws if the key is not
     * in that XML. The click listener is attached when the value is built.
     */
    private val prefChoosePattern: Preference by lifecycleInitialization {
        findPreference<Preference>(context!!.resources.getString(R.string.key_choose_pattern))!!.apply {
            setOnPreferenceClickListener(::onPatternSelected)
        }
    }
    private val prefChoosePasscode: Preference by lifecycleInitialization {
        findPreference<Preference>(context!!.resources.getString(R.string.key_choose_passcode))!!.apply {
            setOnPreferenceClickListener(::onPasscodeSelected)
        }
    }
    private val prefChooseFaceId: Preference by lifecycleInitialization {
        findPreference<Preference>(context!!.resources.getString(R.string.key_choose_face_id))!!.apply {
            // Below Lollipop the entry is hidden and gets no click listener, but
            // updatePrefSummaries still writes its summary.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                isVisible = false
            } else {
                setOnPreferenceClickListener(::onFaceIdSelected)
            }
        }
    }

    // Lock type codes: "0" pattern, "1" passcode, "2" face id
    private fun onPatternSelected(preference: Preference?): Boolean {
        Settings2.setLockType("0")
        return true
    }

    private fun onPasscodeSelected(preference: Preference?): Boolean {
        // lifecycleScope cancels this coroutine if the fragment is destroyed mid-registration, and
        // the click handler returns at once without waiting.
        lifecycleScope.launch {
            try {
                if (!PasscodeState.passcodePassed(requireActivity())) {
                    val i = Intent(requireActivity(), ActivityRegisterPin::class.java)
                    // Suspends until ActivityRegisterPin finishes; any result other than RESULT_OK
                    // leaves the lock type unchanged.
                    val result = this@FragmentChooseLockType.awaitResult(i)
                    if (result.resultCode != Activity.RESULT_OK) return@launch
                }
                Settings2.setLockType("1")
            } catch (e: ActivityResultException) {
                Logger.error(e)
            }
        }
        return true
    }

    private fun onFaceIdSelected(preference: Preference?): Boolean {
        lifecycleScope.launch {
            try {
                // Same flow as the passcode branch: register a face only if none exists, then
                // store "2" only after RESULT_OK.
                if (!FaceState.facePassed(requireContext())) {
                    val intent = Intent(requireActivity(), ActivityRegisterFace::class.java)
                    val result = this@FragmentChooseLockType.awaitResult(intent)
                    if (result.resultCode != Activity.RESULT_OK) return@launch
                }

                Settings2.setLockType("2")
            } catch (e: ActivityResultException) {
                Logger.error(e)
            }
        }
        return true
    }

    /**
     * Blanks all three summaries to a single space, then puts the current-indicator text on the
     * entry whose code is stored. For example, a stored "1" marks only the passcode entry. Any
     * other value throws, so a new lock type code needs its own branch here.
     */
    private fun updatePrefSummaries() {
        prefChoosePattern.summary = " "
        prefChoosePasscode.summary = " "
        prefChooseFaceId.summary = " "
        val indicatorCurrent = context!!.resources.getString(R.string.indicator_current)
        when (Settings2.getLockType()) {
            "0" -> prefChoosePattern.summary = indicatorCurrent
            "1" -> prefChoosePasscode.summary = indicatorCurrent
            "2" -> prefChooseFaceId.summary = indicatorCurrent
            else -> throw IllegalStateException("PrefsUtils.lockType = ${Settings2.getLockType()}")
        }
    }

    override fun onPause() {
        super.onPause()
        // While the fragment is paused it does not hear changes; the refresh in onResume covers
        // them instead.
        preferenceManager.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        this.updatePrefSummaries()
        // The refresh runs before the listener is registered, so it picks up any change made while
        // the fragment was not resumed.
        preferenceManager.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_screen_lock_type, rootKey)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the lock-type key triggers a refresh; changes to other preferences are ignored.
        if (key == context!!.resources.getString(R.string.key_lock_type)) {
            this.updatePrefSummaries()
        }
    }
}
