/*
 * Walks a first run with nothing stored. The entry screen asks for pattern registration for a
 * result, the same five-cell pattern is drawn to set it and then to confirm it, and that result is
 * handed back so the entry screen opens the main screen. Each step is rendered to a bitmap at the
 * fixed 360 by 740 dp size, and native graphics mode is what makes the drawing produce real
 * pixels. The unlock screens are built directly from an unlock intent naming this package.
 */
package sparrow.peter.applockapplicationlocker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.library.patternlockview.view.PatternView
import com.zenvetor.janus.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPattern
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPin
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity
import sparrow.peter.applockapplicationlocker.ui.EntryActivity
import sparrow.peter.applockapplicationlocker.ui.main.MainActivity
import testing.startHost

/**
 * The README's start command: opens the app as Android does, from its launcher intent through
 * App, follows the screens that open and writes a PNG of each under target/tour/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class AppTour {
    /**
     * The folder is created when the test instance is built, so snap can write into it.
     */
    private val out = File("target/tour").apply { mkdirs() }

    @Test
    fun tour() {
        startHost()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val entry = Robolectric.buildActivity(EntryActivity::class.java, launch).setup().get()
        val register = shadowOf(entry).nextStartedActivityForResult.intent
        val setup = Robolectric.buildActivity(ActivityRegisterPattern::class.java, register).setup().get()
        snap(setup, "01-register-pattern")
        // Each pair is row to column: the path runs across the top row, then down the right column
        // to the bottom-right cell.
        val pattern = listOf(0 to 0, 1 to 0, 2 to 0, 2 to 1, 2 to 2)
        draw(setup.findViewById(R.id.pattern_view), pattern)
        snap(setup, "02-confirm-pattern")
        draw(setup.findViewById(R.id.pattern_view), pattern)
        // The registration screen's own result code and data are passed back, so the entry screen
        // reacts as it would to a real registration.
        shadowOf(entry).receiveResult(register, shadowOf(setup).resultCode, shadowOf(setup).resultIntent)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(entry).nextStartedActivity).setup().get()
        snap(main, "03-main-locker")
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        snap(main, "04-drawer")
        snap(Robolectric.buildActivity(SettingsActivity::class.java).setup().get(), "05-settings")
        val unlock = Intent("android.intent.action.UNLOCK_APP").putExtra("android.intent.extra.PACKAGE", app.packageName)
        snap(Robolectric.buildActivity(ActivityUnlockPattern::class.java, unlock).setup().get(), "06-unlock-pattern")
        snap(Robolectric.buildActivity(ActivityUnlockPin::class.java, unlock).setup().get(), "07-unlock-pin")
    }

    private fun draw(view: PatternView, cells: List<Pair<Int, Int>>) {
        // The grid is treated as square, with three cells per side of the padded width. A 900 px
        // view without padding gives 300 px cells, and row 2, column 1 centres at 450, 750.
        val size = (view.width - view.paddingLeft - view.paddingRight) / 3f
        val points = cells.map { (r, c) -> view.paddingLeft + (c + .5f) * size to view.paddingTop + (r + .5f) * size }
        val t = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            // Points are 20 ms apart, starting with a down and moving through the rest. The up at
            // 200 ms lifts on the last cell.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, points.last().first, points.last().second, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun snap(activity: Activity, name: String) {
        // Runs pending work first, then measures and lays out the window at exactly the screen
        // size so the bitmap covers all of it.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG ignores the quality value. The use block closes the file even if compressing fails.
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
