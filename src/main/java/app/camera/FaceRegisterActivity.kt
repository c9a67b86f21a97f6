/*
 * Registers a single face from the front camera. After the camera permission is settled,
 * setupCameraPreview records the camera id, orientation and frame size, and a surface callback
 * then starts initializeCamera, which opens the device, creates a YUV ImageReader and runs a
 * preview-only repeating request. Each capture-button press runs registerFace: captureImage takes
 * one still frame into the reader, and captureFaceBitmaps mirrors, rotates and face-detects it,
 * then produces a box crop and a 112x112 image. After the user confirms, the stored faces are
 * replaced. Several lateinit fields are shared along this path, so they must be set in that order.
 */
package app.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Configuration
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
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.SurfaceHolder
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import utils.CameraUtils
import utils.FaceStorage
import utils.ImageUtils
import utils.YuvToRgbConverter
import app.dialog.setMessageRes
import appcontext.AppContextHolder
import dialogs.DialogButton
import dialogs.showAndAwait
import graphics.matrix.MatrixFactory
import permissions.GetPermissionResult
import permissions.hasPermission
import permissions.openSettingsAndAwaitResume
import permissions.requestPermission
import services.SystemServices
import com.zenvetor.library.facerecognition.views.AutoFitSurfaceView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.lang.ref.WeakReference
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeoutException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Subclasses supply the three error hooks and may override onFaceRegisteredDefault; all camera and
 * capture state lives in this class and is torn down in onPause and onDestroy.
 */
abstract class FaceRegisterActivity : AppCompatActivity() {
    /**
     * Installed only on the camera-initialization coroutine. Any exception it receives goes first
     * to onCoroutineError, then to a non-cancelable dialog whose OK button finishes the activity.
     */
    private class CoroutineExceptionHandler(
        private val activity: FaceRegisterActivity
    ) : AbstractCoroutineContextElement(kotlinx.coroutines.CoroutineExceptionHandler.Key),
        kotlinx.coroutines.CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            activity.onCoroutineError(context, exception)
            // selfRef is assigned in onCreate, before any camera coroutine can start, so it is
            // initialized here; the dialog is skipped only if the activity has already been
            // collected.
            activity.selfRef.get()?.let { selfActivity ->
                AlertDialog.Builder(selfActivity).apply {
                    this.setMessage(activity.getString(R.string.camera_error))
                    setCancelable(false)
                    setPositiveButton(android.R.string.ok, DismissClickListener(activity))
                }.create().show()
            }
        }
    }

    /**
     * Finishes the activity whichever dialog button was pressed, since the `which` argument is
     * ignored.
     */
    private class DismissClickListener(
        private val activity: FaceRegisterActivity
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            activity.finish()
        }
    }

    /**
     * Called before the error dialog for each exception that escapes initializeCamera's coroutine.
     */
    abstract fun onCoroutineError(context: CoroutineContext, e: Throwable)

    /**
     * Called when no front camera id is found, just before the dialog that finishes the activity.
     */
    abstract fun onNoCameraFound()

    /**
     * Receives only a TimeoutException or IllegalStateException thrown during a capture, before
     * the matching message dialog is shown.
     */
    abstract fun onFaceCaptureError(e: Throwable)

    /** A safe reference to the app context, available throughout the lifetime of the activity */
    private val appContext: Context = AppContextHolder.getContext().also {
        // require throws IllegalArgumentException while the activity object is being constructed,
        // so a device without a front camera never reaches onCreate.
        require(it.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
    }

    /** The camera data source */
    private val cameraManager: CameraManager = SystemServices.get(Context.CAMERA_SERVICE) as CameraManager

    /** A [HandlerThread] which resides our camera work */
    private val cameraThread = HandlerThread("CameraThread").apply { start() }

    /** A [Handler] for running tasks in the background */
    private val cameraHandler = Handler(cameraThread.looper)

    /** A [HandlerThread] which resides our image reader work */
    private val imageReaderThread = HandlerThread("imageReaderThread").apply { start() }

    /** A [Handler] for running tasks in the background */
    private val imageReaderHandler = Handler(imageReaderThread.looper)

    /**
     * The first read must come after frontCamId is assigned in setupCameraPreview, because
     * selectPreviewSize reads that lateinit property; the first read happens when rgbFrameBitmap
     * is allocated.
     */
    private val previewSize: Size by lazy {
        selectPreviewSize()
    }

    /**
     * Our client to the on-device face detection
     */
    private val faceClient: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(1)
            .setLandmarkMode(1)
            .setClassificationMode(1)
            .build()
    )

    /**
     * The [CameraDevice] that will be opened in this activity
     */
    private var cameraDevice: CameraDevice? = null

    /**
     * Internal reference to the ongoing [CameraCaptureSession] configured with our parameters
     */
    private lateinit var captureSession: CameraCaptureSession

    /** The [CameraId] that will be opened in this activity */
    private lateinit var frontCamId: String

    /**
     * Holds the sum of the sensor orientation and the display rotation modulo 360, set in
     * setupCameraPreview; getTargetSize and captureFaceBitmaps read it with !!, so they depend on
     * that step.
     */
    private var sensorOrientation: Int? = null

    /**
     * Sized to previewSize; in this class only its width and height are read, as the source size
     * of the rotation matrix.
     */
    private lateinit var rgbFrameBitmap: Bitmap

    private lateinit var yuv2RgbConverter: YuvToRgbConverter

    /**
     * Recreated by every initializeCamera call. It holds at most 3 images, which matches the
     * capacity of the queue in captureImage.
     */
    private lateinit var imageReader: ImageReader

    /**
     * Holds only the most recent registration coroutine; onPause cancels it, which also cancels
     * the image-wait coroutine that captureImage launches in its context.
     */
    private var cameraJob: Job? = null

    private lateinit var selfRef: WeakReference<Activity>

    /**
     * Picks the stream size shared by the preview surface, the ImageReader and the converted
     * bitmaps.
     */
    private fun selectPreviewSize(): Size {
        val map = cameraManager.getCameraCharacteristics(frontCamId)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        val outputSizes = map.getOutputSizes(SurfaceTexture::class.java)
        // Use the default size if available
        if (outputSizes.contains(PREVIEW_SIZE_DEFAULT)) {
            return PREVIEW_SIZE_DEFAULT
        }

        // With the 640x480 default this is max(480, 320) = 480. For example, from 1920x1080,
        // 1280x720 and 720x480 the filter keeps all three and reduce picks 720x480, the smallest
        // area; equal areas keep the earlier size, and if nothing passes the first listed size is
        // used.
        val minPreviewSidePixels = max(minOf(PREVIEW_SIZE_DEFAULT.width, PREVIEW_SIZE_DEFAULT.height), 320)
        // Otherwise try finding an output size that is big enough to have the target display area
        // inscribed, and then take the smallest of these sizes that is at least as big as the
        // minimum size
        return outputSizes
            .filter { it.width >= minPreviewSidePixels && it.height >= minPreviewSidePixels }
            .takeIf { it.isNotEmpty() }
            ?.reduce { acc, size ->
                if (acc.width * acc.height > size.width * size.height) {
                    size
                } else {
                    acc
                }
            } ?: outputSizes[0]
    }

    /**
     * Runs on Dispatchers.Default from registerFace, so the face-count dialogs are posted to the
     * UI thread. It returns null after showing one of them. A timeout from captureImage propagates
     * out to the caller.
     */
    private suspend fun captureFaceBitmaps(): Pair<Bitmap, Bitmap>? {
        val cameraImage = captureImage()
        val mirrorMatrix = Matrix()
        // If the camera is front-facing, mirror the preview image
        if (cameraDevice!!.id == frontCamId) {
            // With a 90 or 270 orientation the frame is still in sensor axes, so a vertical flip
            // here becomes a left-right mirror once the rotation below is applied.
            if (sensorOrientation!! % 180 == 90) {
                mirrorMatrix.postScale(1.0f, -1.0f, previewSize.width / 2.0f, previewSize.height / 2.0f)
            } else {
                mirrorMatrix.postScale(-1.0f, 1.0f, previewSize.width / 2.0f, previewSize.height / 2.0f)
            }
        }
        val nonRotatedBitmap = Bitmap.createBitmap(cameraImage, 0, 0, cameraImage.width, cameraImage.height, mirrorMatrix, true)
        // The matrix maps the previewSize frame onto the target size using sensorOrientation; for
        // example, a 640x480 frame at 90 becomes a 480x640 upright image.
        val rotationMatrix = ImageUtils.getTransformationMatrix(
            rgbFrameBitmap.width,
            rgbFrameBitmap.height,
            getTargetSize().width,
            getTargetSize().height,
            sensorOrientation!!,
            false
        )
        val rotatedBitmap = Bitmap.createBitmap(getTargetSize().width, getTargetSize().height, Bitmap.Config.ARGB_8888)
        Canvas(rotatedBitmap).drawBitmap(nonRotatedBitmap, rotationMatrix, null)
        // Detection runs on the upright image, so bounding boxes are in target-size coordinates.
        val faces = ImageUtils.detectFaces(faceClient, rotatedBitmap)
        // Check that no face was detected or multiple faces were detected
        if (faces.isEmpty()) {
            runOnUiThread { showNoFaceDialog(this) }
            return null
        }
        if (faces.size > 1) {
            runOnUiThread { showTooManyFacesDialog(this) }
            return null
        }
        val face = faces[0]
        val faceBounds = face.boundingBox
        // Moves the box's top-left corner to the origin, then scales each axis to 112. For a
        // 200x250 box at (100, 80) the scales are 0.56 and 0.448, so (300, 330) lands on (112,
        // 112) and the aspect ratio is not kept.
        val faceDetectionMatrix = MatrixFactory.createTranslation(-faceBounds.left.toFloat(), -faceBounds.top.toFloat()).apply {
            postScale(112f / faceBounds.width(), 112f / faceBounds.height())
        }
        // The crop is box-sized and only translated; it is shown in the confirmation dialog. Any
        // part of the box outside rotatedBitmap stays transparent.
        val croppedFaceBitmap = run {
            val croppedBitmap = Bitmap.createBitmap(faceBounds.width(), faceBounds.height(), Bitmap.Config.ARGB_8888)
            Canvas(croppedBitmap).drawBitmap(
                rotatedBitmap,
                MatrixFactory.createTranslation(-faceBounds.left.toFloat(), -faceBounds.top.toFloat()),
                null
            )
            croppedBitmap
        }
        // The 112x112 image is the one saved by registerFace.
        val alignedFaceBitmap = run {
            val alignedFaceBitmap = Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888)
            Canvas(alignedFaceBitmap).drawBitmap(rotatedBitmap, faceDetectionMatrix, null)
            alignedFaceBitmap
        }
        return croppedFaceBitmap to alignedFaceBitmap
    }

    /**
     * Swaps the sides for 90 and 270, e.g. 640x480 becomes 480x640; every other value keeps
     * previewSize as it is.
     */
    private fun getTargetSize(): Size {
        return when (sensorOrientation!!) {
            90, 270 -> Size(previewSize.height, previewSize.width)
            else -> Size(previewSize.width, previewSize.height)
        }
    }

    /**
     * Launched from the surface callback and again from CaptureFailureCallback after each failed
     * preview frame. Each run opens the camera, creates a new reader and session, and restarts the
     * preview.
     */
    private fun initializeCamera() = lifecycleScope.launch(CoroutineExceptionHandler(this)) {
        // Open the selected camera
        cameraDevice = CameraUtils.openCamera(cameraManager, frontCamId, cameraHandler)

        // A reinitialization closes the reader that the new one replaces.
        if (::imageReader.isInitialized) imageReader.close()
        imageReader = ImageReader.newInstance(
            previewSize.width,
            previewSize.height,
            ImageFormat.YUV_420_888,
            3
        )

        // Creates list of Surfaces where the camera will output frames
        val targets = listOf(
            (findViewCached(R.id.viewFinder) as AutoFitSurfaceView).holder.surface,
            imageReader.surface
        )

        // Start a capture session using our open camera and list of Surfaces where frames will go
        captureSession = CameraUtils.createCaptureSession(cameraDevice!!, targets, cameraHandler)

        // The repeating request targets only the viewfinder, so the reader receives frames solely
        // from the still-capture request in captureImage.
        val captureRequest = cameraDevice!!.createCaptureRequest(
            CameraDevice.TEMPLATE_PREVIEW
        ).apply { addTarget((findViewCached(R.id.viewFinder) as AutoFitSurfaceView).holder.surface) }

        // This will keep sending the capture request as frequently as possible until the
        // session is torn down or session.stopRepeating() is called
        captureSession.setRepeatingRequest(
            captureRequest.build(),
            CaptureFailureCallback(this@FaceRegisterActivity),
            cameraHandler
        )
    }

    /**
     * Shows a non-cancelable progress dialog while capture runs off the main thread. If both
     * bitmaps come back, the user sees the cropped face and is asked to confirm. On confirmation,
     * every file in the face directory is deleted before the aligned image is saved, so only the
     * new face remains.
     */
    private suspend fun registerFace() {
        // Show modal
        val loadingDialog = AlertDialog.Builder(this).apply {
            setView(ProgressBar(this@FaceRegisterActivity, null, android.R.attr.progressBarStyleLarge))
            setCancelable(false)
        }.create().also { progressDialog ->
            progressDialog.show()
        }
        // Only these two exception types are handled here. Each one cancels the loading dialog
        // before showing its message; a TimeoutException means the captured image never came.
        val bitmaps = try {
            withContext(Dispatchers.Default) {
                // A null result becomes a pair of nulls so the try expression has one type; in
                // that case only the progress dialog is dismissed, since captureFaceBitmaps
                // already showed its own message.
                captureFaceBitmaps() ?: Pair(null, null)
            }
        } catch (e: TimeoutException) {
            onFaceCaptureError(e)
            loadingDialog.cancel()
            AlertDialog.Builder(this).apply {
                this.setMessageRes(R.string.image_capture_failed)
            }.create().show()
            return
        } catch (e: IllegalStateException) {
            onFaceCaptureError(e)
            loadingDialog.cancel()
            selfRef.get()?.let { activity ->
                AlertDialog.Builder(activity).apply {
                    this.setMessageRes(R.string.face_capture_failed)
                }.create().show()
            }
            return
        }
        val croppedFaceBitmap = bitmaps.first
        val alignedFaceBitmap = bitmaps.second
        loadingDialog.cancel()
        if (croppedFaceBitmap != null && alignedFaceBitmap != null) {
            val dialog = AlertDialog.Builder(this).apply {
                this.setMessageRes(R.string.confirm_face_registration)
                setView(R.layout.dialog_face_preview)
            }.create()
            // The image view exists only once the dialog has been shown and its layout inflated,
            // so the bitmap is set in the show listener.
            dialog.setOnShowListener(DialogShowListener(dialog, croppedFaceBitmap))

            // Show the dialog and wait for the user's answer
            val confirmed: Boolean = dialog.showAndAwait(
                DialogButton.positive(true),
                DialogButton.negative(false),
                dismissValue = false
            )
            // Negative, back or dismiss all yield false, which leaves stored faces untouched and
            // keeps the activity open.
            if (confirmed) {
                // Delete FaceImage from phone
                FaceStorage.getFaceDirectory(this).listFiles()!!.forEach { file ->
                    file.delete()
                }
                // Store FaceImage in phone
                FaceStorage.saveFace(this, alignedFaceBitmap)
                onFaceRegisteredDefault()
            }
        }
    }

    /**
     * The default completion reports RESULT_OK to the caller and closes the activity.
     */
    protected open fun onFaceRegisteredDefault() {
        setResult(RESULT_OK)
        finish()
    }

    private fun applyStatusBarColor() {
        val statusBarColor = ContextCompat.getColor(this, android.R.color.black)
        // window.statusBarColor exists only from Lollipop; on older releases just the decor
        // background turns black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = statusBarColor
        }
        window.decorView.setBackgroundColor(statusBarColor)
    }

    /**
     * Permission handling runs in a coroutine so each dialog and request can be awaited in
     * sequence; every successful path ends in setupCameraPreview, and a refusal finishes the
     * activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selfRef = WeakReference(this)
        applyStatusBarColor()
        yuv2RgbConverter = YuvToRgbConverter(this)
        lifecycleScope.launch {
            val fragmentManager = supportFragmentManager
            val lifecycle = lifecycle
            // Before Android M the permission is granted at install time, so no request is made.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                setupCameraPreview()
                return@launch
            }
            val permission = Manifest.permission.CAMERA
            var askCount = 0
            // Keep asking until the camera permission is granted or the user gives up
            while (!hasPermission(permission)) {
                // The rationale is shown before every retry, and before the first request only
                // when the system asks for it; declining it finishes the activity.
                if (askCount > 0 || shouldShowRequestPermissionRationale(permission)) {
                    val rationaleDialog = AlertDialog.Builder(this@FaceRegisterActivity).apply {
                        this.setMessageRes(R.string.camera_permission_rationale)
                    }.create()
                    val proceed: Boolean = rationaleDialog.showAndAwait(
                        DialogButton.positive(true),
                        DialogButton.negative(false),
                        dismissValue = false
                    )
                    if (!proceed) {
                        finish()
                        return@launch
                    }
                }
                val result = requestPermission(fragmentManager, lifecycle, permission)
                askCount++
                if (result == GetPermissionResult.Granted) {
                    setupCameraPreview()
                    return@launch
                }
                // A permanent denial offers the app settings. After the user returns, the loop
                // re-checks the permission and may ask again.
                if (result !is GetPermissionResult.Denied.CanAskAgain && result is GetPermissionResult.Denied.NeverAskAgain) {
                    // Permanently denied: offer to open the app settings
                    val deniedDialog = AlertDialog.Builder(this@FaceRegisterActivity).apply {
                        this.setMessageRes(R.string.camera_permission_denied)
                    }.create()
                    val openSettings: Boolean = deniedDialog.showAndAwait(
                        DialogButton.positive(true),
                        DialogButton.negative(false),
                        dismissValue = false
                    )
                    if (!openSettings) {
                        finish()
                        return@launch
                    }
                    openSettingsAndAwaitResume(this@FaceRegisterActivity, lifecycle)
                }
            }
            // Reached when the permission is found granted at the top of the loop, for example
            // after coming back from settings.
            setupCameraPreview()
        }
    }

    /**
     * Must run after the permission is granted. It assigns frontCamId, sensorOrientation and
     * rgbFrameBitmap in that order, before the surface callback can start the camera.
     */
    private fun setupCameraPreview() {
        setContentView(R.layout.activity_facial_recognition)
        // Find the ID of the front facing camera
        val cameraId = CameraUtils.getFrontCameraId(cameraManager)
        if (cameraId == null) {
            onNoCameraFound()
            selfRef.get()?.let {
                AlertDialog.Builder(it).apply {
                    this.setMessage(getString(R.string.no_front_camera))
                    setCancelable(false)
                    setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which -> finish() })
                }.create().show()
            }
            return
        }
        frontCamId = cameraId
        // For example, a sensor at 270 with a display rotation of 90 gives 360 % 360 = 0, so no
        // side swap is applied later.
        sensorOrientation = (CameraUtils.getSensorOrientation(cameraManager, cameraId) + CameraUtils.getDisplayRotation(appContext)) % 360
        // This is the first read of previewSize, which is why frontCamId has to be assigned before
        // this line.
        rgbFrameBitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888)
        (findViewCached(R.id.viewFinder) as AutoFitSurfaceView).holder.addCallback(
            object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    Timber.d("previewSize=$previewSize, orientation=${resources.configuration.orientation}")
                    // In portrait the view takes the swapped ratio, e.g. 480:640 for a 640x480
                    // stream, so the rotated preview is not stretched.
                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        (findViewCached(R.id.viewFinder) as AutoFitSurfaceView).setAspectRatio(previewSize.width, previewSize.height)
                    } else {
                        (findViewCached(R.id.viewFinder) as AutoFitSurfaceView).setAspectRatio(previewSize.height, previewSize.width)
                    }
                    (findViewCached(R.id.viewFinder) as AutoFitSurfaceView).post { initializeCamera() }
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

                override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
            }
        )

        (findViewCached(R.id.captureButton) as FloatingActionButton).setOnClickListener { view ->
            onRegisterClicked(this@FaceRegisterActivity, view)
        }
    }

    /**
     * Each click launches a new registration and overwrites cameraJob, so only the latest launch
     * is cancelled in onPause.
     */
    private fun onRegisterClicked(activity: FaceRegisterActivity, view: View) {
        activity.cameraJob = activity.lifecycleScope.launch {
            activity.registerFace()
        }
    }

    /**
     * quitSafely lets messages that are already due finish before the camera and reader loopers
     * stop.
     */
    override fun onDestroy() {
        super.onDestroy()
        faceClient.close()
        cameraThread.quitSafely()
        imageReaderThread.quitSafely()
    }

    /**
     * The camera is opened again only through initializeCamera, which the surface callback or a
     * capture failure triggers.
     */
    override fun onPause() {
        super.onPause()
        cameraDevice?.close()
        cameraJob?.cancel()
    }

    /**
     * First drains frames the reader already holds, then queues new ones through a listener and
     * sends one still request to the reader surface. The wait starts in onCaptureCompleted: a 5 s
     * timeout on the reader thread fails the continuation with TimeoutException, while a coroutine
     * takes the matching image, converts it and resumes with the bitmap.
     */
    private suspend fun captureImage(): Bitmap = suspendCoroutine { continuation ->
        while (imageReader.acquireNextImage() != null) {
            // clear queue
        }
        // ArrayBlockingQueue.add throws IllegalStateException when all 3 slots are full, so the
        // capacity matches the reader's maxImages.
        val imageQueue = ArrayBlockingQueue<Image>(3)
        imageReader.setOnImageAvailableListener(ImageAvailableListener(imageQueue), imageReaderHandler)
        val captureRequest = captureSession.device.createCaptureRequest(
            CameraDevice.TEMPLATE_STILL_CAPTURE
        ).apply { addTarget(imageReader.surface) }
        captureSession.capture(captureRequest.build(), object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                super.onCaptureCompleted(session, request, result)
                // The sensor timestamp of this capture is what the image test below compares
                // against Image.timestamp.
                val timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP)
                Timber.d("Capture result received: $timestamp")
                val exc = TimeoutException("Image dequeuing took too long")
                val timeoutRunnable = TimeoutRunnable(continuation, exc)
                imageReaderHandler.postDelayed(timeoutRunnable, 5000L)
                // Launching in the suspended caller's context means cancelling cameraJob also
                // cancels this wait, and runInterruptible then interrupts the blocking take().
                lifecycleScope.launch(continuation.context) {
                    // The image usually arrives after this callback, so queued images are taken as
                    // they come, and each that fails this test is closed, until one passes or the
                    // timeout cancels the wait. Before Android Q any image is accepted. From Q on,
                    // only a depth JPEG or the image whose timestamp equals this capture's
                    // SENSOR_TIMESTAMP is accepted.
                    val image = runInterruptible {
                        generateSequence { imageQueue.take() }.first { image ->
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                                image.format == ImageFormat.DEPTH_JPEG ||
                                image.timestamp == timestamp).also { if (!it) image.close() }
                        }
                    }
                    Timber.d("Matching image dequeued: ${image.timestamp}")
                    // Removing the timeout after a match stops it from resuming the continuation a
                    // second time.
                    imageReaderHandler.removeCallbacks(timeoutRunnable)
                    // Unset the image reader listener
                    imageReader.setOnImageAvailableListener(null, null)
                    // The bitmap matches the reader's frame size, which is previewSize.
                    val bitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888)
                    yuv2RgbConverter.yuvToRgb(image, bitmap)
                    image.close()
                    // Clear the queue of images, if there are left
                    while (imageQueue.size > 0) {
                        // Any other acquired images are closed too. The reader can hold at most 3
                        // at a time.
                        imageQueue.take().close()
                    }
                    // End the coroutine by returning the matching image
                    continuation.resume(bitmap)
                }
            }
        }, cameraHandler)
    }

    /** View interaction */
    fun findViewCached(id: Int): View? {
        // Only successful lookups are cached; ids that are not found are looked up again on every
        // call.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Keyed by view id and never cleared, which holds because setContentView is called only once.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Posted with a 5000 ms delay by captureImage; its exception surfaces in registerFace's
     * TimeoutException branch.
     */
    private class TimeoutRunnable(
        private val continuation: Continuation<Bitmap>,
        private val exception: TimeoutException
    ) : Runnable {
        override fun run() {
            continuation.resumeWithException(exception)
        }
    }

    /** Camera callbacks */
    private class CaptureFailureCallback(
        private val activity: FaceRegisterActivity
    ) : CameraCaptureSession.CaptureCallback() {
        /**
         * Runs on the camera thread for a failed preview frame and restarts the whole setup:
         * camera, reader, session and repeating request.
         */
        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            super.onCaptureFailed(session, request, failure)
            Timber.w("failure=$failure")
            activity.initializeCamera()
        }
    }

    private class ImageAvailableListener(
        private val imageQueue: ArrayBlockingQueue<Image>
    ) : ImageReader.OnImageAvailableListener {
        /**
         * Runs on the image reader thread and moves each new frame into the queue that
         * captureImage is draining.
         */
        override fun onImageAvailable(reader: ImageReader) {
            val image = reader.acquireNextImage()
            Timber.d("Image available in queue: ${image.timestamp}")
            imageQueue.add(image)
        }
    }

    /**
     * Holds the cropped face for the confirmation dialog until its layout exists.
     */
    private class DialogShowListener(
        private val dialog: AlertDialog,
        private val bitmap: Bitmap
    ) : DialogInterface.OnShowListener {
        override fun onShow(di: DialogInterface) {
            dialog.findViewById<AppCompatImageView>(R.id.facePreview)!!.setImageBitmap(bitmap)
        }
    }

    companion object {
        /**
         * Preferred stream size; selectPreviewSize falls back to other output sizes only when this
         * one is not offered.
         */
        private val PREVIEW_SIZE_DEFAULT = Size(640, 480)

        /**
         * Called through runOnUiThread from captureFaceBitmaps, because dialogs must be created on
         * the main thread.
         */
        private fun showNoFaceDialog(
            activity: FaceRegisterActivity
        ) {
            AlertDialog.Builder(activity).apply {
                this.setMessage("No face detected!")
            }.create().show()
        }

        private fun showTooManyFacesDialog(
            activity: FaceRegisterActivity
        ) {
            AlertDialog.Builder(activity).apply {
                this.setMessage("Too many faces detected!")
            }.create().show()
        }
    }
}
