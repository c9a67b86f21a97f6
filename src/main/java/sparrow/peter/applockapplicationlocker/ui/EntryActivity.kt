/*
 * Decides where the app opens. onCreate reads the stored pattern key and either launches pattern
 * registration, launches the unlock screen for the current lock type, or goes straight to
 * MainActivity. Both launchers open MainActivity on RESULT_OK and close this activity on any other
 * result.
 */
package sparrow.peter.applockapplicationlocker.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.lock.util.Settings2
import dao.KeyEntity
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPattern
import sparrow.peter.applockapplicationlocker.services.LockService
import sparrow.peter.applockapplicationlocker.ui.main.MainActivity

/**
 * Launcher: registers a pattern on first run, asks for the chosen lock when this app is locked,
 * then opens MainActivity.
 */
class EntryActivity : AppCompatActivity() {

    /**
     * Launchers are created as fields, before the activity starts, as registerForActivityResult
     * requires.
     */
    private val registerPattern = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // Stored as SettingsFragment.choosePattern stores it.
            val sha1 = result.data!!.getStringExtra("pattern_sha1")!!
            // Once this key is saved, later launches skip registration.
            AppDatabase.getDatabase(application).getKeyDao().insert(KeyEntity("pattern", sha1))
            openMain()
        } else {
            finish()
        }
    }

    private val unlock = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) openMain() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the pending launch delivers its result to the launchers above.
        if (savedInstanceState != null) return
        val pattern = AppDatabase.getDatabase(application).getKeyDao().getByType("pattern")
        when {
            // Registration comes first, so a first run never shows an unlock screen. The unlock
            // screen comes from the same mapping LockService uses.
            pattern == null -> registerPattern.launch(Intent(this, ActivityRegisterPattern::class.java))
            Settings2.getLockThisApp() -> unlock.launch(Intent(this, LockService.unlockScreen(Settings2.getLockType())))
            else -> openMain()
        }
    }

    private fun openMain() {
        // finish removes this activity, so back from MainActivity does not return here.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
