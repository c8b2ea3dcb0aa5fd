/*
 * A full-screen barcode scanner built on CameraX and ZXing. onCreate loads the layout, records the
 * display size, and puts the activity, the CameraManager and its camera id list into Ref holders
 * for a listener that runs on the main thread once the camera provider is ready. ImgAnalysis
 * decodes frames on analysisExecutor, reports the first decoded code through defaultParams.success
 * and finishes the activity. defaultParams must be set by scanCode before the activity starts,
 * because the label getters, the overlay and the analyser all read it.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.camera.core.*
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer
import io.dcloud.uni_modules.xwq_mlkit_scan_code.R
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

open class MyMlkitScanActivity : ComponentActivity() {
	/**
	 * Created in onCreate; the camera fields below stay null until its listener has run.
	 */
	var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
	var cameraProvider: ProcessCameraProvider? = null
	var preview: Preview? = null
	var mImageAnalysis: ImageAnalysis? = null
	var imageCapture: ImageCapture? = null
	var mCamera: Camera? = null
	var mPreviewView: PreviewView? = null
	var device_w = 0
	var device_h = 0
	var selectedCameraId: String? = null
	var selectedCameraFacing: Int? = null
	var selectedCameraSensorOrientation: Int? = null
	/**
	 * Stays 1f (no zoom) until a camera's limit is read; with a digital zoom maximum of 4f the
	 * test expects 4f here.
	 */
	var maxZoomRatio = 1f
	var isFlashlightOn = false
	/**
	 * A single thread analyses frames one at a time. onDestroy shuts it down so that it accepts no
	 * new frames.
	 */
	val analysisExecutor = Executors.newSingleThreadExecutor()
	/**
	 * A null host option falls back to the built-in label.
	 */
	val lightOnText get() = defaultParams.lightOnText ?: "轻触照亮"
	val lightOffText get() = defaultParams.lightOffText ?: "轻触关闭"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_scan)
		mPreviewView = findViewById(R.id.preview_view)
		device_w = resources.displayMetrics.widthPixels
		device_h = resources.displayMetrics.heightPixels
		// The Ref holders let the listener share these values with onCreate.
		val that = Ref.ObjectRef<MyMlkitScanActivity>().apply { element = this@MyMlkitScanActivity }
		val cameraManager = Ref.ObjectRef<CameraManager>().apply { element = getSystemService(CameraManager::class.java) }
		val cameraList = Ref.ObjectRef<Array<String>>().apply { element = cameraManager.element.cameraIdList }
		cameraProviderFuture = ProcessCameraProvider.getInstance(this)
		// The main executor runs the listener on the UI thread, so mCamera stays null until it has
		// run.
		cameraProviderFuture!!.addListener(IntentRunableCameraProvid(that, this, cameraList, cameraManager), ContextCompat.getMainExecutor(this))
	}

	override fun onDestroy() {
		super.onDestroy()
		analysisExecutor.shutdown()
	}

	fun getCurrentTargetRotation() = windowManager.defaultDisplay.rotation

	/**
	 * Rotates only the preview view, and only when the host set cameraRotation; analysed frames
	 * are not rotated.
	 */
	fun applyPreviewCorrectionRotation() {
		defaultParams.cameraRotation?.let { mPreviewView?.rotation = it.toFloat() }
	}

	/**
	 * Gives every bound use case the display's current ROTATION_* value; a null use case is
	 * skipped.
	 */
	fun syncUseCaseRotation() {
		val rotation = getCurrentTargetRotation()
		preview?.targetRotation = rotation
		mImageAnalysis?.targetRotation = rotation
		imageCapture?.targetRotation = rotation
	}

	private fun focusAt(point: MeteringPoint) {
		// Does nothing while no camera is bound.
		mCamera?.cameraControl?.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
	}

	/**
	 * A 1-by-1 factory makes (0.5, 0.5) the centre, whatever the view size.
	 */
	fun triggerAutoFocus() = focusAt(SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(0.5f, 0.5f))

	fun getScanBoxOverlay(): View = findViewById<View>(R.id.scan_box).apply {
		// Only an explicit true shows the box; null or false hides it.
		visibility = if (defaultParams.scanBox == true) View.VISIBLE else View.GONE
	}

	inner class OnPreviewTouchListenerClass : View.OnTouchListener {
		override fun onTouch(v: View, event: MotionEvent): Boolean {
			// Focuses only when the finger lifts. Returning true consumes every event, including
			// down and move.
			if (event.action == MotionEvent.ACTION_UP) focusAt(mPreviewView!!.meteringPointFactory.createPoint(event.x, event.y))
			return true
		}
	}

	inner class ImgAnalysis(previewView: PreviewView?, scanBox: View?) : ImageAnalysis.Analyzer {
		override fun analyze(image: ImageProxy) {
			try {
				// Plane 0 holds the luminance (Y) bytes of the frame.
				val plane = image.planes[0]
				val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
				// rowStride is the data width, and width by height is the crop, so padding at the
				// row ends is ignored. For example, a 208-byte stride with a 200-pixel width skips
				// 8 bytes per row.
				val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
				// A new reader is made for each frame; it throws NotFoundException when the frame
				// has no code.
				val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
				runOnUiThread {
					// The isFinishing check keeps a second decoded frame from calling success
					// again once finish has been requested.
					if (!isFinishing) defaultParams.success(OptionType(textVal = result.text, scanCodeType = result.barcodeFormat.name))
					finish()
				}
			} catch (e: NotFoundException) {
				// No code in this frame: the next one is analysed.
			} finally {
				// Closing in finally releases each frame, decoded or not, so that CameraX can
				// deliver the next one.
				image.close()
			}
		}
	}
}
