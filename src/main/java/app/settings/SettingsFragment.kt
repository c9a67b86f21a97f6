/*
 * Builds the settings screen from the preferences XML and attaches click handlers to its lock
 * type, pattern, PIN, face, feedback and about entries. Changing the pattern or PIN, or
 * registering a face, first awaits ActivityUnlockPattern in a coroutine on lifecycleScope and goes
 * on only if it returns RESULT_OK. For a new pattern, the hash returned in the result extras is
 * stored through the key DAO. PIN and face registration activities are started without reading
 * their results. The database handle is assigned in onCreatePreferences, before any click handler
 * that uses it is set.
 */
package app.settings

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.about.AboutDialog
import dao.KeyEntity
import common.PackageManagers
import com.zenvetor.janus.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import awaitresult.awaitResult
import delegates.lifecycleInitialization
import logging.Logger
import resultfailure.ActivityResultException
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterFace
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPattern
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPin
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Assigned in onCreatePreferences; read only by choosePattern, which is reachable only from a
     * listener attached after the assignment.
     */
    private lateinit var db: AppDatabase

    // Initialized through the lifecycle delegate, which also attaches the lock type click handler.
    private val prefChooseLockType: Preference by lifecycleInitialization {
        with(context!!) {
            val key = getString(R.string.key_lock_type)
            findPreference<Preference>(key)!!.also { preference ->
                preference.setOnPreferenceClickListener {
                    settingsActivity.showFragment(FragmentChooseLockType(), null)
                    true
                }
            }
        }
    }
    /**
     * These lazy lookups first run inside onCreatePreferences after setPreferencesFromResource, so
     * the keys already resolve; an earlier access would make the !! fail.
     */
    private val setPatternPref: Preference by lazy { findPreference<Preference>(getString(R.string.key_set_pattern))!! }
    private val setPinPref: Preference by lazy { findPreference<Preference>(getString(R.string.key_set_pin))!! }
    private val registerFacePref: Preference by lazy { findPreference<Preference>(getString(R.string.key_register_face))!! }
    private val feedbackPref: Preference by lazy { findPreference<Preference>(getString(R.string.key_feedback))!! }
    private val aboutPref: Preference by lazy { findPreference<Preference>(getString(R.string.key_about))!! }

    /**
     * The cast throws ClassCastException if the fragment is hosted by any other activity.
     */
    private val settingsActivity: SettingsActivity
        get() = requireActivity() as SettingsActivity

    private fun choosePattern(): Job = lifecycleScope.launch {
        try {
            // Requiring the current pattern first means only someone who passes the unlock can set
            // a new pattern; any other result code, such as a cancel, ends the coroutine.
            val unlockResult = this@SettingsFragment.awaitResult(Intent(requireActivity(), ActivityUnlockPattern::class.java))
            if (unlockResult.resultCode != RESULT_OK) {
                return@launch
            }

            val registerResult = this@SettingsFragment.awaitResult(Intent(requireActivity(), ActivityRegisterPattern::class.java))

            if (registerResult.resultCode == RESULT_OK) {
                val data = registerResult.data
                // If the result is OK but lacks the "pattern_sha1" extra, the !! throws
                // NullPointerException, which the ActivityResultException catch below does not
                // handle.
                val sha1 = data?.extras?.getString("pattern_sha1")!!
                db.getKeyDao().insert(KeyEntity("pattern", sha1))

            }
        } catch (ex: ActivityResultException) {
            // Failures from either awaited activity that arrive as ActivityResultException are
            // logged, and the flow ends without storing anything.
            Logger.error(ex)
        }
    }


    private fun choosePin(): Job = lifecycleScope.launch {
        try {
            val unlockResult = this@SettingsFragment.awaitResult(Intent(requireActivity(), ActivityUnlockPattern::class.java))
            if (unlockResult.resultCode != RESULT_OK) {
                return@launch
            }
            // Unlike the pattern flow, the result of ActivityRegisterPin is not awaited, so saving
            // the PIN is left to that activity.
            startActivity(Intent(
                requireActivity(), ActivityRegisterPin::class.java
            ))
        } catch (ex: ActivityResultException) {
            Logger.error(ex)
        }
    }


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must precede the first access of the lazy preference properties in the listeners
        // below.
        setPreferencesFromResource(R.xml.preferences, rootKey)
        // The database is fetched with the application rather than the activity.
        db = AppDatabase.getDatabase(requireActivity().application)

        // Each listener returns true to mark the click as handled.
        setPatternPref.setOnPreferenceClickListener {
            choosePattern()
            true
        }

        setPinPref.setOnPreferenceClickListener {
            choosePin()
            true
        }

        feedbackPref.setOnPreferenceClickListener {
            requireActivity().also {
                PackageManagers.sendFeedback(
                    it, getString(R.string.email),
                    getString(R.string.sum_send_feedback)
                )
            }
            true
        }

        aboutPref.setOnPreferenceClickListener {
            AboutDialog.show(settingsActivity, R.style.PauseDialog)
            true
        }

        // On devices below API 21, no listener is attached to the face entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerFacePref.setOnPreferenceClickListener {
                lifecycleScope.launch {
                    val intent = Intent(requireActivity(), ActivityUnlockPattern::class.java)
                    // runCatching catches every exception, not only ActivityResultException, and a
                    // failure here is dropped without logging.
                    runCatching { this@SettingsFragment.awaitResult(intent) }.onSuccess { success ->
                        if (success.resultCode == RESULT_OK) {
                            startActivity(Intent(requireActivity(), ActivityRegisterFace::class.java))
                        }
                    }
                }
                true
            }
        }


    }
}
