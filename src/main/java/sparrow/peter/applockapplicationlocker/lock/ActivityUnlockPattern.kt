/*
 * Pattern unlock screen that, like the PIN screen, passes sounds, back presses and pause/resume
 * handling to a LockController. It also watches the stored "pattern" key and passes its value to
 * setPatternSha1. setStealthMode receives the hide-pattern setting.
 */
package sparrow.peter.applockapplicationlocker.lock

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import dao.KeyEntity
import app.lock.util.Settings2
import app.patternlock.PatternLockActivity
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import lock.ui.LockActivityView
import lock.ui.LockController

class ActivityUnlockPattern : PatternLockActivity(), LockActivityView {

    private lateinit var operator: LockController

    private lateinit var database: AppDatabase

    override fun onPatternSuccess() {
        // The sound plays before the base success handling, which may finish the activity.
        operator.playUnlockSound()
        super.onPatternSuccess()
    }

    override fun onPatternFailure() {
        super.onPatternFailure()
        operator.playFailureSound()
    }

    override val lockButton: ImageButton? get() {
        return getSettingsButton()
    }

    override fun onBackPressed() {
        if (!operator.handleUnlockIntent()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created after super.onCreate, so any override the base onCreate calls would find
        // operator uninitialized.
        operator = LockController(application, this)
        operator.onCreate(savedInstanceState)
        database = AppDatabase.getDatabase(application)
        // The LiveData is observed with this activity as owner, so each change to the stored
        // pattern key reaches the screen until it is destroyed.
        database.getKeyDao().findByType("pattern").observe(this
        ) { applyPatternKey(it) }
        setStealthMode(Settings2.getHidePattern())
    }

    private fun applyPatternKey(key: KeyEntity?) {
        // When no pattern is stored the key is null, and null is passed on to setPatternSha1.
        setPatternSha1(key?.value)
    }

    override fun onDestroy() {
        super.onDestroy()
        operator.release()
    }

    override fun onPause() {
        super.onPause()
        operator.finishIfUnlocked()
    }

    override fun onResume() {
        super.onResume()
        operator.resetSettingsFlag()
    }

    override val iconView: ImageView get() {
        return getLogoView()
    }
}
