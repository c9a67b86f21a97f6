/*
 * Drives pattern registration, unlock and change through real touches. draw() dispatches finger
 * events at cell centres to the window, open() builds an activity and runs pending main-looper
 * work, and answer() hands one activity's result to the activity that started it. Stored keys are
 * read through the app database, and pixels() with ink() tell drawn lines apart from the empty
 * grid by colour. The last tests exercise the view and the encoder alone.
 */
package app.patternlock

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.palette.graphics.Palette
import androidx.preference.PreferenceFragmentCompat
import app.lock.util.Settings2
import app.pattern.PatternEncoder
import app.patternlock2.PatternLockLayout
import com.android.library.patternlockview.view.PatternView
import com.android.library.patternlockview.view.PatternView.DisplayMode
import dao.KeyEntity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPattern
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity
import sparrow.peter.applockapplicationlocker.ui.EntryActivity
import sparrow.peter.applockapplicationlocker.ui.main.MainActivity
import testing.startHost
import java.security.MessageDigest
import java.time.Duration

/**
 * Cells are numbered row*3+column: L runs down the left column and along the bottom, and OTHER
 * runs down the right column and back along the bottom.
 */
private val L = intArrayOf(0, 3, 6, 7, 8)
private val OTHER = intArrayOf(2, 5, 8, 7, 6)
private fun cells(c: IntArray) = c.map { PatternView.Cell.of(it / 3, it % 3) }
/**
 * Runs main-looper work, advancing its clock by ms so timed resets can be reached.
 */
private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
private fun keys() = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).getKeyDao()
private fun message(a: Activity) = a.findViewById<TextView>(R.id.message_text).text.toString()
private fun patternOf(a: Activity) = a.findViewById<PatternView>(R.id.pattern_view)

/** A finger through the cells [c] (index row*3+column) of [v], sent to its window: down, a move to each, up. */
private fun draw(v: PatternView, vararg c: Int) {
    val at = IntArray(2).also { v.getLocationInWindow(it) }
    // The touch lands at the cell centre, offset by the view's window position: in a 300x300 view
    // at the origin, cell 7 (row 2, column 1) is at (150, 250).
    fun send(action: Int, i: Int) = v.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
        at[0] + (i % 3 + .5f) * v.width / 3, at[1] + (i / 3 + .5f) * v.height / 3, 0))
    send(MotionEvent.ACTION_DOWN, c[0])
    c.forEach { send(MotionEvent.ACTION_MOVE, it) }
    send(MotionEvent.ACTION_UP, c.last())
    idle()
}

private fun pixels(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).let { b ->
    v.draw(Canvas(b)); IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
}

/** The commonest colour of [v] that its empty grid [blank] lacks, or null when nothing more is drawn. */
private fun ink(v: View, blank: Set<Int>) =
    pixels(v).filter { it !in blank }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key

private inline fun <reified T : Activity> open(i: Intent? = null) = Robolectric.buildActivity(T::class.java, i).setup().get().also { idle() }

/** The unlock screen once its LiveData has delivered the stored key. */
private fun unlockScreen(i: Intent?) = open<ActivityUnlockPattern>(i).also { a ->
    val lock = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PatternLockLayout
    // Up to 300 rounds until the stored hash has arrived; later rounds do nothing.
    repeat(300) { if (lock.patternSha1 == null) { idle(); Thread.sleep(10) } }
}

private fun answer(host: Activity, req: Intent, by: Activity?) {
    // A null activity answers RESULT_CANCELED with no data.
    shadowOf(host).receiveResult(req, by?.let { shadowOf(it).resultCode } ?: Activity.RESULT_CANCELED, by?.let { shadowOf(it).resultIntent })
    idle()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PatternLockTest {
    @Test
    fun firstRunRegistersPatternThenMainOpens() {
        startHost()
        val cancelled = open<EntryActivity>()
        // Cancelling the first registration finishes the entry screen and stores nothing.
        answer(cancelled, shadowOf(cancelled).nextStartedActivityForResult.intent, null)
        assertTrue(cancelled.isFinishing)
        assertNull(keys().getByType("pattern"))

        val entry = open<EntryActivity>()
        val req = shadowOf(entry).nextStartedActivityForResult.intent
        assertEquals(ActivityRegisterPattern::class.java.name, req.component!!.className)
        val reg = open<ActivityRegisterPattern>(req)
        draw(patternOf(reg), *L)
        // The first drawing asks for confirmation; the second, matching drawing finishes
        // registration.
        assertEquals(reg.getString(R.string.pattern_confirm), message(reg))
        draw(patternOf(reg), *L)
        answer(entry, req, reg)
        assertEquals(PatternEncoder.hashPattern(cells(L)), keys().getByType("pattern")!!.value)
        // Once registration returns OK, the hash of L is stored and the main screen starts.
        assertEquals(MainActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
    }

    @Test
    fun registrationNeedsFourCellsAndTheSameConfirmation() {
        startHost()
        val reg = open<ActivityRegisterPattern>()
        val v = patternOf(reg)
        draw(v, 0, 1, 2)
        // Three cells fall short of the minimum of 4.
        assertEquals(reg.getString(R.string.pattern_draw_too_short, 4), message(reg))
        assertEquals(DisplayMode.Wrong, v.displayMode)
        // The wrong marking clears after 2 s: it is still shown at 1900 ms and gone at 2000 ms.
        idle(1900)
        assertEquals(DisplayMode.Wrong, v.displayMode)
        idle(100)
        assertEquals(DisplayMode.Correct, v.displayMode)
        draw(v, *L)
        draw(v, *OTHER)
        // A mismatching confirmation keeps the first pattern, so drawing L again still completes.
        assertEquals(reg.getString(R.string.pattern_confirm_wrong), message(reg))
        assertFalse(reg.isFinishing)
        draw(v, *L)
        assertTrue(reg.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(reg).resultCode)
    }

    @Test
    fun unlockScreenChecksStoredPattern() {
        startHost()
        val app = RuntimeEnvironment.getApplication()
        keys().insert(KeyEntity("pattern", PatternEncoder.hashPattern(cells(L))))
        // Hidden pattern mode is on, so a wrong attempt leaves no lines to see.
        Settings2.preferences.edit().putBoolean(app.getString(R.string.key_hide_pattern), true).commit()
        val icon = BitmapDrawable(app.resources, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFE91E63.toInt()) })
        shadowOf(app.packageManager).setApplicationIcon("com.other", icon)
        val played = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Every player the screen creates is kept, and sounds() reports the raw resources of those
        // that are playing.
        ShadowMediaPlayer.setCreateListener { p, _ -> played += p }
        fun sounds() = played.filter { it.isPlaying }.map { shadowOf(it).sourceResId }

        val a = unlockScreen(Intent(app, ActivityUnlockPattern::class.java).putExtra("android.intent.extra.PACKAGE", "com.other"))
        val bar = Palette.from(icon.bitmap).generate().getVibrantColor(Color.GREEN)
        // The status bar takes the vibrant palette colour of the calling app's icon. GREEN is only
        // the fallback, so the check that bar differs from it shows the icon yielded a swatch.
        repeat(300) { if (a.window.statusBarColor != bar) { idle(); Thread.sleep(10) } }
        assertNotEquals(Color.GREEN, bar)
        assertEquals(bar, a.window.statusBarColor)
        assertSame(icon, a.findViewById<ImageView>(R.id.image_view).drawable)

        val v = patternOf(a)
        // The empty grid's colours, which ink() ignores.
        val blank = pixels(v).toSet()
        draw(v, *OTHER)
        assertEquals(app.getString(R.string.wrong_pattern), message(a))
        assertEquals(DisplayMode.Wrong, v.displayMode)
        // Hidden mode draws nothing over the empty grid.
        assertNull(ink(v, blank))
        assertEquals(500L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals(listOf(R.raw.unrecognized), sounds())
        // After 2 s the view returns to Correct and the screen stays open.
        idle(2000)
        assertEquals(DisplayMode.Correct, v.displayMode)
        assertFalse(a.isFinishing)

        draw(v, *L)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(Settings2.getLastTimeVerified() > 0)
        assertTrue(R.raw.unlock in sounds())
    }

    @Test
    fun settingsChangePatternAfterUnlockOnly() {
        startHost()
        val old = PatternEncoder.hashPattern(cells(L))
        keys().insert(KeyEntity("pattern", old))
        val s = open<SettingsActivity>()
        val list = (s.supportFragmentManager.fragments[0] as PreferenceFragmentCompat).listView
        fun choose(): Intent {
            // Adapter position 1 is the preference that changes the pattern; each time, it asks
            // for the current pattern first.
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            idle()
            return shadowOf(s).nextStartedActivityForResult.intent.also {
                assertEquals(ActivityUnlockPattern::class.java.name, it.component!!.className)
            }
        }
        fun unlocked(): Intent {
            val req = choose()
            answer(s, req, unlockScreen(req).also { draw(patternOf(it), *L) })
            // After a successful unlock, the settings screen starts registration for a result.
            return shadowOf(s).nextStartedActivityForResult.intent
        }
        answer(s, choose(), null)
        // Cancelling the unlock starts nothing else.
        assertNull(shadowOf(s).nextStartedActivityForResult)
        answer(s, unlocked(), null)
        // Cancelling registration keeps the old key.
        assertEquals(old, keys().getByType("pattern")!!.value)

        val req = unlocked()
        assertEquals(ActivityRegisterPattern::class.java.name, req.component!!.className)
        val reg = open<ActivityRegisterPattern>(req)
        draw(patternOf(reg), *OTHER)
        draw(patternOf(reg), *OTHER)
        answer(s, req, reg)
        // Both drawings match, so OTHER's hash replaces L's.
        assertEquals(PatternEncoder.hashPattern(cells(OTHER)), keys().getByType("pattern")!!.value)
    }

    @Test
    fun patternViewAddsPassedCellsOnceAndDraws() {
        startHost()
        val v = PatternView(RuntimeEnvironment.getApplication())
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 300, 300)
        val log = mutableListOf<String>()
        v.setOnPatternListener(object : PatternView.OnPatternListener {
            override fun onPatternStart() { log += "start" }
            override fun onPatternCleared() { log += "cleared" }
            override fun onPatternCellAdded(p: List<PatternView.Cell>) { log += "${p.size}" }
            override fun onPatternDetected(p: List<PatternView.Cell>) { log += p.map { it.row * 3 + it.column }.toString() }
        })
        v.setInputEnabled(false)
        draw(v, 0, 8)
        // With input disabled, no listener call is made.
        assertEquals(emptyList<String>(), log)
        v.setInputEnabled(true)
        val blank = pixels(v).toSet()
        draw(v, 0, 2, 0, 6)
        // Moving 0 to 2 passes 1, going back to 0 adds nothing, and 0 to 6 passes 3: five cells,
        // each added once, in the order passed.
        assertEquals(listOf("start", "1", "2", "3", "4", "5", "[0, 1, 2, 3, 6]"), log)
        val correct = ink(v, blank)
        v.displayMode = DisplayMode.Wrong
        val wrong = ink(v, blank)
        assertNotNull(correct)
        assertNotNull(wrong)
        // Correct and Wrong modes draw the lines in different colours.
        assertNotEquals(correct, wrong)
        v.setInStealthMode(true)
        // Stealth mode hides the lines, and clearPattern() removes them and reports cleared.
        assertNull(ink(v, blank))
        v.setInStealthMode(false)
        v.clearPattern()
        assertEquals("cleared", log.last())
        assertNull(ink(v, blank))
    }

    @Test
    fun encoderRoundTripAndHash() {
        startHost()
        val p = cells(L)
        assertEquals(p, PatternEncoder.decodePattern(PatternEncoder.encodePattern(p)))
        // The hash is SHA-1 over one byte per cell index, Base64-encoded without line breaks, so
        // cell order changes it.
        val sha = MessageDigest.getInstance("SHA-1").digest(byteArrayOf(0, 3, 6, 7, 8))
        assertEquals(Base64.encodeToString(sha, Base64.NO_WRAP), PatternEncoder.hashPattern(p))
        assertNotEquals(PatternEncoder.hashPattern(p), PatternEncoder.hashPattern(p.reversed()))
    }
}
