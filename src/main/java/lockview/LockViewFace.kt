/*
 * Implements a face unlock view that opens the front camera, looks for exactly one face in each
 * frame and checks that face against the faces loaded from storage. The result is reported through
 * the listeners and a result animation. When the view is attached, it builds a face detector,
 * calls reset to make a camera thread and then starts initAndScan. That method opens the camera
 * and sends repeating frames into an ImageReader. Each frame goes to processImageSuspend on the
 * Default dispatcher. That method resumes one shared continuation with success on a close enough
 * match, or with failure once five seconds pass. Single-permit semaphores limit the view to one
 * scan and one frame in work at a time, and the shared bitmaps and transform are reused for every
 * frame.
 */
package lockview

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.core.graphics.translationMatrix

import com.airbnb.lottie.LottieAnimationView

import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

import app.camera.R

import recognition.FaceNetModel

import services.SystemServices
import logging.Logger

import utils.CameraUtils
import utils.FaceStorage
import utils.ImageUtils
import utils.LottieUtils
import utils.YuvToRgbConverter

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.math.min

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore

class LockViewFace constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(ctx, attrs, defStyle) {

    /**
     * Each listener is called once per finished scan: onCorrectListener runs after the success
     * animation call returns, and onWrongListener runs right after the fail animation starts.
     */
    var onCorrectListener: Function0<Unit>? = null
    var onWrongListener: Function0<Unit>? = null
    /**
     * Called from the exception handler of the background setup job, with that job's context and
     * the exception, just before the scan is resumed as a failure.
     */
    var onInitErrorListener: Function2<CoroutineContext, Throwable, Unit>? = null
    private lateinit var cameraThread: HandlerThread
    private lateinit var cameraHandler: Handler

    // The camera runs on a thread of its own.

    init {
        // Inflates the layout straight into this FrameLayout, so the findViewById calls below look
        // up its children.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_lock_face, this, true)
        // Kotlin runs init blocks and property initializers in the order they are declared, so
        // this check throws before the camera id, recognizer or bitmaps below are created.
        if (ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("No camera permission!")
        }
    }

    /**
     * Coroutines launched here run on the main thread unless a dispatcher is given, so initAndScan
     * can touch views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var scanStartTime = 0L
    private lateinit var imageReader: ImageReader
    private val yuvConverter = YuvToRgbConverter(ctx)
    private val cm = SystemServices.get(Context.CAMERA_SERVICE) as CameraManager
    private var camera: CameraDevice? = null
    private val frontCamId = CameraUtils.getFrontCameraId(cm)
    private var captureSession: CameraCaptureSession? = null
    /** Created on attach and closed on detach, so every attach scans with an open detector. */
    private lateinit var faceDetector: FaceDetector

    /**
     * Loaded once when the view is built, with the registered faces read from storage at that
     * time; the 112 passed here matches the 112×112 face bitmaps fed to recognize.
     */
    private val recognizer =
        FaceNetModel.create(
            ctx.assets,
            "mobile_face_net.tflite",
            "file:///android_asset/labelmap.txt",
            112,
            false
        )
            .also {
                it.setRegistered(
                    FaceStorage.loadRegistered(ctx)
                )
            }

    /**
     * The two angles are added and wrapped with % 360, so a sum of 450 gives 90.
     */
    private val sensorOrientation =
        (
                CameraUtils.getSensorOrientation(
                    cm,
                    frontCamId!!
                ) + CameraUtils.getDisplayRotation(ctx)
                ) % 360

    private val previewSize: Size by lazy {
        chooseOutputSize()
    }

    /**
     * Reading previewSize here forces chooseOutputSize to run during construction. The bitmap has
     * the same size as the ImageReader frames, so yuvToRgb can fill it in place for each frame.
     */
    private var rgbFrameBitmap = Bitmap.createBitmap(
        previewSize.width,
        previewSize.height, Bitmap.Config.ARGB_8888
    )

    /**
     * Half of targetSize on each side, e.g. a 640×480 preview with orientation 90 gives a target
     * of 480×640 and a 240×320 crop.
     */
    private val croppedBitmap = Bitmap.createBitmap(
        getCropSize().width,
        getCropSize().height, Bitmap.Config.ARGB_8888
    )

    /**
     * Built once from previewSize and sensorOrientation; each frame is drawn through it from
     * rgbFrameBitmap into croppedBitmap.
     */
    private var cropTransform = ImageUtils.getTransformationMatrix(
        previewSize.width,
        previewSize.height,
        getCropSize().width,
        getCropSize().height, sensorOrientation, false
    )

    /**
     * Holds every job launched for scanning; reset cancels them all and empties the list.
     */
    private val jobs = ArrayList<Job>()


    /**
     * Stops the scanning animation, then closes the session before the device; the fields keep
     * their now closed objects.
     */
    private fun closeCamera() {

        Logger.debug("scanning session ends.")
        findViewById<LottieAnimationView>(R.id.anim_scanning).cancelAnimation()

        captureSession?.close()
        camera?.close()
    }


    /**
     * Integer division drops odd pixels, so a 481 pixel side becomes 240.
     */
    private fun getCropSize() =
        Size(targetSize.width / 2, targetSize.height / 2)


    /**
     * Computed anew on each read from previewSize and sensorOrientation.
     */
    private val targetSize: Size
        get() =
            // A sensor turned by 90 or 270 degrees swaps width and height.
            when (sensorOrientation) {
                90, 270 -> Size(previewSize.height, previewSize.width)
                else -> Size(previewSize.width, previewSize.height)
            }

    companion object {
        private val PREVIEW_SIZE_DEFAULT = Size(640, 480)
    }


    /**
     * Returns 640×480 when the camera offers it. Otherwise it keeps sizes whose sides are both at
     * least 480 and picks the smallest area. For example, from 1280×720, 960×540 and 320×240 it
     * picks 960×540. If no size passes the filter, it falls back to the first offered size.
     */
    private fun chooseOutputSize(): Size {

        val characteristics = cm.getCameraCharacteristics(frontCamId!!)
        // A camera with no stream configuration map makes the !! throw here.
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        val allSizes = map.getOutputSizes(SurfaceTexture::class.java)

        // A preview does not need to be large.
        var bigEnough = PREVIEW_SIZE_DEFAULT
        if (!allSizes.contains(PREVIEW_SIZE_DEFAULT)) {
            val minPreviewSidePixels = min(bigEnough.width, bigEnough.height)
                .coerceAtLeast(320) // At least 320, so the size is never too small.

            val bigEnoughArr = allSizes
                .filter {
                    it.width >= minPreviewSidePixels && it.height >= minPreviewSidePixels
                }
            bigEnough = bigEnoughArr.minByOrNull { it.width * it.height }
                ?: allSizes[0]

        }

        return bigEnough

    }

    /**
     * Each semaphore has one permit. Every release below first checks availablePermits < 1,
     * because releasing a kotlinx Semaphore more times than it was acquired throws.
     */
    private val initSemaphore = Semaphore(1)
    private val processSemaphore = Semaphore(1)
    private val imageSemaphore = Semaphore(1)


    /**
     * Suspends until a frame matches, the timeout passes or setup fails. It then shows the result,
     * returns the init permit and calls reset.
     */
    private suspend fun initAndScan() {

        // A second call while a scan is pending returns here without doing anything.
        if (!initSemaphore.tryAcquire()) return


        // Disabled here as well as in onButtonClick, because scans started from onAttachedToWindow
        // do not go through the button.
        findViewById<Button>(R.id.btn_scan).isEnabled = false

        // The continuation is resumed by exactly one of three paths: the exception handler below,
        // the timeout in processImageSuspend, or a match there. Each path checks isActive first,
        // so a second resume is skipped.
        val result = suspendCancellableCoroutine<Result<Any>> { cont ->

            val handler = CoroutineExceptionHandler { coroutineContext, e ->
                onInitErrorListener?.invoke(coroutineContext, e)
                if (cont.isActive) cont.resume(Result.failure(e))
            }

            // Camera setup runs on the Default dispatcher, off the main thread.
            jobs.add(
                CoroutineScope(Dispatchers.Default).launch(handler) {

            // Closes any device left from an earlier scan before a new one is opened into the same
            // field.
            camera?.close()


            camera = CameraUtils.openCamera(cm, frontCamId!!, cameraHandler)

            // The previous scan's reader is closed before a new one replaces it.
            if (::imageReader.isInitialized) imageReader.close()
            // Frames match previewSize, and the reader holds at most two images, so frames must be
            // closed promptly for new ones to arrive.
            imageReader = ImageReader.newInstance(
                previewSize.width,
                previewSize.height,
                ImageFormat.YUV_420_888, 2
            )

            Logger.debug("previewSize=" + previewSize)


            // Runs on the camera thread for each new frame; processSemaphore lets only one frame
            // be processed at a time.
            imageReader.setOnImageAvailableListener({ reader ->

                if (!processSemaphore.tryAcquire()) {

                    // While a frame is in work, the newest image is taken and closed at once, so
                    // it is dropped instead of filling the two-image reader.
                    if (!imageSemaphore.tryAcquire()) return@setOnImageAvailableListener

                    reader.acquireLatestImage()?.close()

                    if (imageSemaphore.availablePermits < 1)
                        imageSemaphore.release()

                    Logger.debug("imageProcessSemaphore failed to acquire")


                    return@setOnImageAvailableListener

                }


                // This runs on the camera thread, while reset cancels and clears the jobs on the
                // main thread under this view's lock.
                synchronized(this@LockViewFace) {
                    // The permit taken above is given back inside the job after processing, and
                    // reset also returns it if the job is cancelled.
                    jobs.add(scope.launch(Dispatchers.Default) {

                        processImageSuspend(reader, cont)

                        if (processSemaphore.availablePermits < 1)
                            processSemaphore.release()

                    })
                }
            }, cameraHandler)

            // The reader's surface is the only target, so frames go to face processing and nothing
            // is drawn on screen.
            val surfaces = listOf(imageReader.surface)


            // Here, we create a CameraCaptureSession for camera preview.
            captureSession = CameraUtils.createCaptureSession(
                camera!!,
                surfaces,
                cameraHandler
            )

            // We set up a CaptureRequest.Builder with the output Surface.
            builder = camera!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                .apply {
                    surfaces.forEach {
                        addTarget(it)
                    }

                    // Set some initial parameters such as auto-focus mode and auto-exposure mode.
                    // These settings control how the camera behaves, such as focus and exposure adjustments.
                    set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    )
                    set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                    )
                }

            /// Here, we start a repeating request for camera preview.
            // This tells the camera to continuously send frames to our provided Surface.
            startScanning()

        }
                )}
        // Both outcomes close the camera. On success, onCorrect waits for its animation before
        // calling the listener; on failure, the fail animation starts and the listener is called
        // at once.
        Logger.info("result=" + result)


        if (result.isSuccess) {
            closeCamera()
            onCorrect()
        } else {
            closeCamera()
            showWrong()
        }

        if (initSemaphore.availablePermits < 1)
            initSemaphore.release()

        // reset re-enables the button and makes a fresh camera thread, so the user can scan again.
        reset()

    }

    /**
     * Processes the newest frame: it converts it to RGB, rotates and scales it into croppedBitmap
     * and detects faces. If exactly one face is found, it scales that face to 112×112 and compares
     * it with the registered faces.
     */
    private suspend fun processImageSuspend(
        reader: ImageReader,
        cont: CancellableContinuation<Result<Any>>
    ) {

        val elapsed = System.currentTimeMillis() - scanStartTime

        Logger.debug("scanningDuration=$elapsed")

        // The timeout is only checked when a frame arrives, so the scan fails on the first frame
        // after 5000 ms from scanStartTime.
        if (elapsed > 5000L && cont.isActive) {
            cont.resume(Result.failure(Exception()), null)
            return
        }

        // With no new image in the reader, this frame event is ignored.
        val image = reader.acquireLatestImage() ?: return

        // use closes the image after conversion, giving its buffer back to the reader.
        image.use { img ->
            yuvConverter.yuvToRgb(img, rgbFrameBitmap)
        }


        Logger.debug("yuv-to-rgb conversion completes.")


        val canvas = Canvas(croppedBitmap)
        canvas.drawBitmap(rgbFrameBitmap, cropTransform, null)



        val faces = ImageUtils.detectFaces(faceDetector, croppedBitmap)


        // Zero faces or more than one face are only logged, and the scan waits for the next frame.
        when (faces.size) {
            1 -> {
                val face = faces[0].boundingBox

                val bitmap = Bitmap.createBitmap(
                    112,
                    112,
                    Bitmap.Config.ARGB_8888
                )
                // Moves the box's top left corner to the origin, then scales each axis to 112. For
                // example, a 56×56 box at (40,60) is shifted by (-40,-60) and scaled ×2 to fill
                // the bitmap.
                val bitmapTransform: Matrix = translationMatrix(-face.left.toFloat(), -face.top.toFloat())

                val scaleFactorX = 112.toFloat() /
                        face.width()
                val scaleFactorY = 112.toFloat() /
                        face.height()

                bitmapTransform.postScale(
                    scaleFactorX,
                    scaleFactorY
                )

                val bitmapCanvas = Canvas(bitmap)
                bitmapCanvas.drawBitmap(
                    croppedBitmap,
                    bitmapTransform,
                    null
                )



                val dist = recognizer.recognize(bitmap)

                // Waits (join) for the work queued on the UI thread to finish.
                scope.launch(Dispatchers.Main) {
                }.join()

                // A distance below 0.65 counts as a match. A larger distance leaves the
                // continuation pending, so later frames keep trying until the timeout.
                if (dist < 0.65f && cont.isActive)
                    cont.resume(Result.success(0), null)


            }
            else -> Logger.debug("faces=${faces.size}")

        }

    }

    /**
     * Assigned in initAndScan before startScanning reads it; reading it earlier would throw.
     */
    private lateinit var builder: CaptureRequest.Builder


    private suspend fun onCorrect() {
        findViewById<LottieAnimationView>(R.id.anim_result).apply {
            visibility = View.VISIBLE
            setAnimation(R.raw.anim_success)
            repeatCount = 0
            LottieUtils.playAndAwait(this)
        }
        onCorrectListener?.invoke()

    }

    private fun showWrong() {
        findViewById<LottieAnimationView>(R.id.anim_result).apply {
            visibility = View.VISIBLE
            setAnimation(R.raw.anim_fail)
            repeatCount = 0
            playAnimation()
        }
        onWrongListener?.invoke()

    }

    /**
     * Called from the Default dispatcher, so it switches to Main to start the animation. It waits
     * for that step, then sets scanStartTime just before frames begin, so the five second limit
     * counts from then.
     */
    private suspend fun startScanning() {

        scope.launch(Dispatchers.Main) {
            findViewById<LottieAnimationView>(R.id.anim_scanning).playAnimation()
        }.join()

        scanStartTime = System.currentTimeMillis()

        captureSession!!.setRepeatingRequest(
            builder.build(),
            object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureFailed(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    failure: CaptureFailure
                ) {
                    super.onCaptureFailed(session, request, failure)
                    Logger.debug("failure=$failure")
                    // Uses the same lock as the frame listener and reset. The new initAndScan
                    // returns at once while the current scan still holds the init permit.
                    synchronized(this@LockViewFace) { jobs.add(scope.launch { initAndScan() }) }
                }
            },

            cameraHandler
        )

    }


    /**
     * Shares its lock with the blocks that add jobs, so jobs are not added while the list is
     * cancelled and cleared.
     */
    @Synchronized
    private fun reset() {
        jobs.forEach {
            it.cancel()
        }
        jobs.clear()

        // Wrapped because closing can fail, e.g. when no scan has run yet.
        runCatching {
            closeCamera()
        }

        findViewById<Button>(R.id.btn_scan).isEnabled = true

        findViewById<LottieAnimationView>(R.id.anim_scanning).progress = 0F


        if (initSemaphore.availablePermits < 1)
            initSemaphore.release()

        if (processSemaphore.availablePermits < 1)
            processSemaphore.release()


        Logger.info(
            "all semaphores are closed!"
        )

        camera?.close()


        // On the first reset the lateinit thread is not yet set, and runCatching absorbs that
        // error.
        runCatching { cameraThread.quitSafely() }
        cameraThread = HandlerThread("CameraThread").apply { start() }


        // A new handler is tied to the new thread, so later camera calls and frame events run on
        // it.
        cameraHandler = Handler(cameraThread.looper)

        // Set again on each reset; the click starts a scan through onButtonClick.
        findViewById<Button>(R.id.btn_scan).setOnClickListener(::onButtonClick)

    }

    /**
     * Hides the last result before starting a fresh scan.
     */
    private fun onButtonClick(view: View) {
        findViewById<Button>(R.id.btn_scan).isEnabled = false

        findViewById<LottieAnimationView>(R.id.anim_result).apply {
            visibility = View.INVISIBLE
        }


        jobs.add(scope.launch { initAndScan() })

    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // A new detector is made on each attach, since onDetachedFromWindow closes the previous
        // one.
        faceDetector = FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(1)
                .setLandmarkMode(1)
                .setClassificationMode(1)
                .build()
        )

        reset()

        // Queued with post, so the first scan starts after this callback returns and after reset
        // has made the camera thread.
        post { jobs.add(scope.launch { initAndScan() }) }
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // The detector is closed here. reset stops jobs and the camera, and the camera thread that
        // it starts is quit, since no scan runs until the next attach.
        faceDetector.close()

        reset()

        // Quits the thread that reset just started, so no camera thread is left running while the
        // view is detached.
        cameraThread.quitSafely()


    }

    /**
     * Stops any scan and restores the idle state; a new scan starts only on a button click or the
     * next attach.
     */
    fun restart() = reset()


}
