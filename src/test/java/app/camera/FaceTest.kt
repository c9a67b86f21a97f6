/*
 * Drives the face-lock screens end to end under Robolectric: the Session shadow stores the
 * repeating request and holds each still capture in the shared companion fields, and the Frame
 * shadow paints the current scene into YUV planes whenever a frame is posted to a reader surface.
 * Tests set scene, push frames with shoot (through snap for stills and scan for the preview
 * stream) and poll with waitFor, which runs main-looper time between tries so camera callbacks and
 * dialogs can arrive. The last test checks the matrix and YUV helpers directly.
 */
package app.camera

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.*
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics as CC
import android.media.Image
import android.os.*
import android.provider.Settings
import android.util.Size
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.lock.util.Settings2
import app.settings.FragmentChooseLockType
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import sparrow.peter.applockapplicationlocker.lock.*
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity
import testing.startHost
import utils.*

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FaceTest.Session::class, FaceTest.Frame::class, ShadowImageReader::class])
class FaceTest {
    /**
     * The camera: keeps the repeating request; a still capture waits for [snap], then completes
     * before its image comes.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class Session : ShadowCameraCaptureSessionImpl() {
        @field:RealObject lateinit var session: CameraCaptureSession
        /**
         * Counts stills, so each completed capture gets a new sensor timestamp.
         */
        private var shots = 0L

        @Implementation
        override fun setRepeatingRequest(r: CaptureRequest, cb: CaptureCallback?, h: Handler?): Int {
            // Stored in the companion so preview() and scan() can see that the stream has started
            // and can post frames to its targets.
            repeating = r
            return 1
        }

        @Implementation
        override fun capture(r: CaptureRequest, cb: CaptureCallback, h: Handler): Int {
            // Nothing happens until the test invokes this. The completion is posted to the
            // caller's handler first; after the pause, a frame goes to the request's targets only
            // when image is true, so false leaves a completed capture with no image.
            still = { image ->
                val result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, ++shots).build()
                h.post { cb.onCaptureCompleted(session, r, result) }
                Thread.sleep(300)
                if (image) shoot(r)
            }
            return 1
        }
    }

    /** The sensor's YUV_420_888 planes of [scene] at the reader's size. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class Frame : ShadowImageReader.ShadowSurfaceImage() {
        @Implementation
        protected fun getPlanes(): Array<Image.Plane> {
            // Reading the planes records the size the reader was set up with, which the tests
            // compare against the offered sizes.
            val (w, h) = width to height
            frameSize = Size(w, h)
            val p = arrayOf(ByteArray(w * h), ByteArray(w * h / 4), ByteArray(w * h / 4))
            for (y in 0 until h) for (x in 0 until w) {
                // Block edges are percent of the frame, rounded down to even pixels by /200*2, so
                // each 2x2 chroma cell lies wholly inside or outside a block. The last matching
                // block wins, and uncovered pixels get mid-grey with neutral chroma. At 640x480,
                // face() spans x 192..383 and y 96..335, a 192x240 block.
                val c = scene.lastOrNull { b ->
                    x >= b[0] * w / 200 * 2 && y >= b[1] * h / 200 * 2 && x < b[2] * w / 200 * 2 && y < b[3] * h / 200 * 2
                } ?: intArrayOf(0, 0, 0, 0, 100, 128, 128)
                p[0][y * w + x] = c[4].toByte()
                // Chroma is written only where x and y are both even: one sample per 2x2 cell,
                // into half-width rows.
                if (x % 2 + y % 2 == 0) for (i in 1..2) p[i][y / 2 * (w / 2) + x / 2] = c[4 + i].toByte()
            }
            // Luma rows are w bytes and chroma rows w/2 bytes, all with pixel stride 1.
            return Array(3) { plane(ByteBuffer.wrap(p[it]), if (it == 0) w else w / 2, 1) }
        }
    }

    companion object {
        /**
         * Shared between the test thread and the threads the app's camera code runs on, hence
         * volatile.
         */
        @Volatile var scene = listOf<IntArray>()
        @Volatile var frameSize: Size? = null
        @Volatile var repeating: CaptureRequest? = null
        @Volatile var still: ((Boolean) -> Unit)? = null

        /** A face-coloured block (percent of the frame; Y, U, V). */
        fun face(y: Int) = intArrayOf(30, 20, 60, 70, y, 110, 160)
        /**
         * Two separate blocks, the second with other colours; the screens count this scene as two
         * faces.
         */
        val TWO = listOf(face(120), intArrayOf(70, 60, 90, 90, 60, 200, 100))

        /**
         * Posting an empty canvas on each target surface makes its image reader deliver a frame,
         * and Frame fills that frame's planes.
         */
        fun shoot(r: CaptureRequest) = r.targets.filterNotNull().forEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }

        fun plane(b: ByteBuffer, row: Int, px: Int) = object : Image.Plane() {
            override fun getRowStride() = row
            override fun getPixelStride() = px
            override fun getBuffer() = b
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(CameraManager::class.java)

    // Installs camera "0" with the given lens direction, sensor orientation 270 and output sizes,
    // after clearing what an earlier camera left behind.
    private fun camera(facing: Int, vararg sizes: Size) {
        repeating = null
        still = null
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val map = StreamConfigurationMapBuilder.newBuilder()
        sizes.forEach { map.addOutputSize(it) }
        shadowOf(chars).run {
            set(CC.LENS_FACING, facing)
            set(CC.SENSOR_ORIENTATION, 270)
            set(CC.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        shadowOf(cm).addCamera("0", chars)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
    }

    // Polls for up to 20 s: each turn runs 10 ms of main-looper time, returns the first non-null
    // value, then sleeps 10 ms of real time so background threads can progress.
    private fun <T : Any> waitFor(get: () -> T?): T {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun until(done: () -> Boolean) = waitFor { if (done()) true else null }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    // Null while no alert is showing, so until() comparisons simply keep waiting.
    private fun message() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun press() = dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** The display creates the view finder's surface. */
    private fun preview(a: Activity) {
        val vf = a.findViewById<SurfaceView>(R.id.viewFinder)
        // The list is copied first, so callbacks that change it do not disturb the loop; the wait
        // ends once the preview's repeating request exists.
        shadowOf(vf).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(vf.holder) }
        waitFor { repeating }
    }

    private fun snap(a: Activity, s: List<IntArray>, image: Boolean = true) {
        scene = s
        a.findViewById<View>(R.id.captureButton).performClick()
        // Waits for the capture that the click starts and releases it, then clears still so the
        // next snap waits for a fresh capture.
        waitFor { still }.invoke(image)
        still = null
    }

    /** A frame each fifth turn, ten of each of [scenes] in turn, until [done]. */
    private fun scan(vararg scenes: List<IntArray>, done: () -> Boolean) {
        var i = 0
        until {
            // Each scene holds for 50 turns with a frame every fifth turn, which makes ten frames:
            // turns 0..49 show scenes[0] and 50..99 show scenes[1], and with three scenes turn 150
            // returns to scenes[0].
            scene = scenes[i / 50 % scenes.size]
            // No frames are sent until the preview has set a repeating request.
            if (i++ % 5 == 0) repeating?.let(::shoot)
            done()
        }
    }

    private fun pref(a: SettingsActivity, key: Int) =
        (a.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat)
            .findPreference<Preference>(a.getString(key))!!

    @Test
    fun faceIdRegistersAndUnlocks() {
        startHost()
        camera(CC.LENS_FACING_FRONT, Size(1280, 720), Size(480, 480), Size(640, 480))
        shadowOf(app).grantPermissions(CAMERA)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val sa = shadowOf(settings)
        // Registering a face first asks for the pattern; only an OK result leads on to the face
        // screen.
        pref(settings, R.string.key_register_face).performClick()
        val pattern = waitFor { sa.nextStartedActivity }
        assertEquals(ActivityUnlockPattern::class.java.name, pattern.component!!.className)
        sa.receiveResult(pattern, Activity.RESULT_OK, null)
        assertEquals(ActivityRegisterFace::class.java.name, waitFor { sa.nextStartedActivity }.component!!.className)

        settings.showFragment(FragmentChooseLockType(), null)
        until { settings.supportFragmentManager.findFragmentById(android.R.id.content) is FragmentChooseLockType }
        pref(settings, R.string.key_choose_face_id).performClick()
        val register = waitFor { sa.nextStartedActivity }
        // A cancelled registration leaves the lock type at "0".
        sa.receiveResult(register, Activity.RESULT_CANCELED, null)
        assertEquals("0", Settings2.getLockType())
        pref(settings, R.string.key_choose_face_id).performClick()
        val reg = Robolectric.buildActivity(ActivityRegisterFace::class.java, waitFor { sa.nextStartedActivity }).setup().get()
        preview(reg)
        // A leftover file in the face directory; after registration only one file remains.
        File(FaceStorage.getFaceDirectory(app), "old.png").createNewFile()
        snap(reg, listOf(face(120)))
        until { message() == reg.getString(R.string.confirm_face_registration) }
        // The block, 192x240 on the sensor, stands up as 240x192.
        val crop = (dialog().findViewById<ImageView>(R.id.facePreview)!!.drawable as BitmapDrawable).bitmap
        assertEquals(240 to 192, crop.width to crop.height)
        press()
        until { reg.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(reg).resultCode)
        // Of the 1280x720, 480x480 and 640x480 sizes offered, capture ran at 640x480.
        assertEquals(Size(640, 480), frameSize)
        val saved = FaceStorage.getFaceDirectory(app).listFiles()!!.single()
        // The stored face is scaled to 112x112, unlike the 240x192 crop shown in the dialog.
        BitmapFactory.decodeFile(saved.path).run { assertEquals(112 to 112, width to height) }
        sa.receiveResult(register, Activity.RESULT_OK, null)
        until { Settings2.getLockType() == "2" }

        // Unlock: 5 s of no face, two, and one at distance 8*8*sqrt(3)/128 = 0.87 fail.
        shadowOf(cm).removeCamera("0")
        // A new camera with other sizes for the unlock screen; the thread snapshot lets the last
        // check spot camera threads started after this point.
        camera(CC.LENS_FACING_FRONT, Size(400, 300), Size(320, 240))
        val threads = Thread.getAllStackTraces().keys
        val unlock = Robolectric.buildActivity(ActivityUnlockFace::class.java).setup().get()
        // Detached and attached again, the view scans anew with a new detector.
        unlock.findViewById<ViewGroup>(android.R.id.content).run { getChildAt(0).let { removeView(it); addView(it) } }
        val t0 = System.currentTimeMillis()
        // Polling stops as soon as the result animation shows; the failure also vibrates for 500
        // ms.
        scan(listOf(), TWO, listOf(face(128))) { unlock.findViewById<View>(R.id.anim_result).isShown }
        assertTrue(System.currentTimeMillis() - t0 >= 5000)
        assertEquals(500L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals(Size(400, 300), frameSize)
        // Scan again: distance 5*8*sqrt(3)/128 = 0.54 passes.
        repeating = null
        unlock.findViewById<View>(R.id.btn_scan).performClick()
        // A face close enough to the registered one finishes the screen with RESULT_OK and records
        // the verification time.
        scan(listOf(face(125))) { unlock.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).resultCode)
        assertTrue(Settings2.getLastTimeVerified() > 0)
        // Detached for good, the view leaves no camera thread running.
        unlock.findViewById<ViewGroup>(android.R.id.content).removeAllViews()
        // Waits until no camera thread started during the test is still alive.
        until { Thread.getAllStackTraces().keys.none { it.name == "CameraThread" && it !in threads } }
    }

    @Test
    fun registerAsksForTheCameraAndWantsOneFace() {
        startHost()
        camera(CC.LENS_FACING_FRONT, Size(1920, 1080), Size(720, 480), Size(320, 240))
        val ctl = Robolectric.buildActivity(ActivityRegisterFace::class.java).setup()
        val a = ctl.get()
        var req: ShadowActivity.PermissionsRequest? = null
        // The first denial, with rationale, shows the rationale, and pressing asks again. The
        // second, without rationale, shows the denied message, and pressing opens the app
        // settings.
        for (rationale in listOf(true, false)) {
            // Waits for a request object other than the one already answered.
            req = waitFor { shadowOf(a).lastRequestedPermission?.takeIf { it !== req } }
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, rationale)
            val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED))
            // The requestPermissions prefix routes this result to the activity's permission
            // callback as a denial.
            shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, -1, answer)
            until { message() == a.getString(if (rationale) R.string.camera_permission_rationale else R.string.camera_permission_denied) }
            press()
        }
        val settings = waitFor { shadowOf(a).nextStartedActivity }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        shadowOf(app).grantPermissions(CAMERA)
        // Pausing and resuming makes the screen check the permission again.
        ctl.pause().resume()
        preview(a)
        snap(a, listOf())
        until { message() == "No face detected!" }
        // 720x480 is chosen from 1920x1080, 720x480 and 320x240.
        assertEquals(Size(720, 480), frameSize)
        press()
        snap(a, TWO)
        until { message() == "Too many faces detected!" }
        snap(a, listOf(face(120)), image = false)
        until { message() == a.getString(R.string.image_capture_failed) }
    }

    @Test
    fun noFrontCameraIsReported() {
        startHost()
        camera(CC.LENS_FACING_BACK, Size(640, 480))
        shadowOf(app).grantPermissions(CAMERA)
        val a = Robolectric.buildActivity(ActivityRegisterFace::class.java).setup().get()
        until { message() == a.getString(R.string.no_front_camera) }
        // Besides the dialog, the screen logs an exception for the missing front camera.
        assertTrue(ShadowLog.getLogs().any { it.throwable?.message == "frontCameraId == null" })
        press()
        until { a.isFinishing }
    }

    @Test
    fun imageRules() {
        // Rotating 640x480 by 270 into 480x640 puts the top-left corner at (0,640) and the
        // top-right at (0,0), so the source's top edge becomes the left edge, running upward.
        val m = ImageUtils.getTransformationMatrix(640, 480, 480, 640, 270, false)
        val p = floatArrayOf(0f, 0f, 640f, 0f).also { m.mapPoints(it) }
        assertArrayEquals(floatArrayOf(0f, 640f, 0f, 0f), p, 0.01f)
        val crop = floatArrayOf(0f, 0f).also { ImageUtils.getTransformationMatrix(640, 480, 240, 240, 0, true).mapPoints(it) }
        // -40 is the offset from scaling 640x480 by 0.5 to 320x240 and centring it in 240x240.
        assertArrayEquals(floatArrayOf(-40f, 0f), crop, 0.01f)

        // 4x2, padded rows, interleaved chroma: white, black, (Y 81, U 90, V 240) red.
        val uv = ByteBuffer.wrap(byteArrayOf(-128, -128, 90, -16, 0, 0))
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = 4
            override fun getHeight() = 2
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun close() {}
            override fun getPlanes() = arrayOf(
                plane(ByteBuffer.wrap(byteArrayOf(-1, -1, 81, 81, 0, 0, 0, 0, 81, 81, 0, 0)), 6, 1),
                plane(uv, 6, 2), plane(uv.duplicate().apply { position(1) }.slice(), 6, 2)
            )
        }
        val out = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
        YuvToRgbConverter(app).yuvToRgb(image, out)
        val px = IntArray(8).also { out.getPixels(it, 0, 4, 0, 0, 4, 2) }
        // -1 is opaque white; each 2x2 block shares one chroma sample, so the columns pair up.
        val (w, r, k) = listOf(-1, 0xFFEE0E0E.toInt(), 0xFF000000.toInt())
        assertArrayEquals(intArrayOf(w, w, r, r, k, k, r, r), px)
    }
}
