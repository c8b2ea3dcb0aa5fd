/*
 * Robolectric tests that run the scanner end to end. start() registers shadow cameras and a host
 * activity, then calls scanCode with callbacks that record into results. It launches the Intent
 * that scanCode started and idles until a camera is bound or a callback fires. Tests then check
 * the activity's public fields, its views and the recorded results. After each test the shared
 * CameraX provider is shut down, so the next test binds its cameras again.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.app.Activity
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.*
import androidx.camera.core.*
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.dcloud.uni_modules.xwq_mlkit_scan_code.R
import io.dcloud.uts.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ScanCodeTest {
	/**
	 * success and error both append here, so a test tells them apart by element type: OptionType
	 * or an exception.
	 */
	val results = mutableListOf<Any?>()
	val back = mapOf("0" to LENS_FACING_BACK)

	/**
	 * Maps camera ids to LENS_FACING values. options adjusts the InitParamsTypeJSONObject before
	 * scanCode reads it.
	 */
	fun start(cameras: Map<String, Int>, options: InitParamsTypeJSONObject.() -> Unit = {}): MyMlkitScanActivity {
		for ((id, facing) in cameras) {
			// Each camera gets the characteristics that CameraX reads: its facing, a sensor
			// orientation of 90, a limited hardware level, three output formats at 320x240, a
			// flash and a 4x digital zoom.
			val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
			shadowOf(characteristics).apply {
				set(LENS_FACING, facing)
				set(SENSOR_ORIENTATION, 90)
				set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
				set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply { for (format in 0x21..0x23) addOutputSize(format, Size(320, 240)) }.build())
				set(FLASH_INFO_AVAILABLE, true)
				set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
			}
			// Registering on the shadow CameraManager makes cameraIdList in onCreate return these
			// ids.
			Shadow.extract<ShadowCameraManager>(getApplication().getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
		}
		// scanCode starts its Intent from getUniActivity, so a plain activity is installed as the
		// host.
		val host = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.activity = host
		scanCode(InitParamsTypeJSONObject().apply { success = UTSCallback { results.add(it) }; error = success; options() })
		// nextStartedActivity is the Intent that scanCode fired.
		val activity = Robolectric.buildActivity(MyMlkitScanActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
		// Polls at most 500 times, about 10 ms each, and stops once a camera is bound or a
		// callback has recorded a result.
		repeat(500) { if (activity.mCamera == null && results.isEmpty()) idle() }
		return activity
	}

	fun idle() {
		shadowOf(Looper.getMainLooper()).idle()
		// The provider starts up on background threads, so the sleep gives them time between
		// looper idles.
		Thread.sleep(10)
	}

	fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

	@After
	fun shutdown() {
		// The provider is a process-wide instance; shutting it down keeps cameras bound in one
		// test from leaking into the next.
		ProcessCameraProvider.getInstance(getApplication()).get().shutdownAsync().get()
	}

	@Test
	fun example() {
		val activity = start(back) { photoText = "Album"; showPhotoAlbum = true; lightOnText = "Light" }
		assertEquals("0", activity.selectedCameraId)
		assertEquals("Light", activity.text(R.id.text_flashlight))
		assertEquals("Album", activity.text(R.id.text_asml))
		assertEquals(4f, activity.maxZoomRatio)
	}

	@Test
	fun setupFailureReachesError() {
		// Two back cameras with FRONT requested: an IllegalArgumentException must reach error, and
		// the activity must finish.
		val activity = start(back + ("1" to LENS_FACING_BACK)) { cameraType = "FRONT" }
		assertTrue(results.single() is IllegalArgumentException && activity.isFinishing)
	}

	fun assertFront(activity: MyMlkitScanActivity, id: String) {
		assertEquals(id, activity.selectedCameraId)
		assertEquals(CameraSelector.LENS_FACING_FRONT, activity.mCamera!!.cameraInfo.lensFacing)
	}

	@Test
	fun frontCameraWhenAskedFor() = assertFront(start(back + ("1" to LENS_FACING_FRONT)) { cameraType = "FRONT" }, "1")

	@Test
	fun loneCameraWhenTypeIsSet() = assertFront(start(mapOf("5" to LENS_FACING_FRONT)) { cameraType = "BACK" }, "5")

	@Test
	fun labelsFollowOptions() {
		// An empty photoText falls back to the default album label. showLamplight false hides the
		// container around the flashlight icon.
		val activity = start(back) { showLamplight = false; photoText = ""; showPhotoAlbum = true }
		assertEquals(View.GONE, (activity.findViewById<View>(R.id.flashlight).parent as View).visibility)
		assertEquals("相册", activity.text(R.id.text_asml))
	}

	@Test
	fun flashlightToggles() {
		val activity = start(back) { styleFollowIos = true }
		val flashlight = activity.findViewById<ImageView>(R.id.flashlight)
		// The first click turns the torch on and the second turns it off. While the torch is on,
		// the label shows lightOffText and the icon is flashlight_on.
		for (on in listOf(true, false)) {
			flashlight.performClick()
			idle()
			assertEquals(if (on) TorchState.ON else TorchState.OFF, activity.mCamera!!.cameraInfo.torchState.value)
			assertEquals(if (on) activity.lightOffText else activity.lightOnText, activity.text(R.id.text_flashlight))
			assertEquals(if (on) R.drawable.flashlight_on else R.drawable.flashlight_off, shadowOf(flashlight.drawable).createdFromResId)
		}
	}

	@Test
	fun tapOnPreviewFocuses() {
		val activity = start(back)
		val camera = activity.mCamera!!
		val actions = mutableListOf<FocusMeteringAction>()
		// Delegation wraps the real camera so that each focus action is recorded and then passed
		// on.
		activity.mCamera = object : Camera by camera {
			override fun getCameraControl() = object : CameraControl by camera.cameraControl {
				override fun startFocusAndMetering(action: FocusMeteringAction) = camera.cameraControl.startFocusAndMetering(action.also { actions.add(it) })
			}
		}
		activity.mPreviewView!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 20f, 0))
		assertEquals(1, actions.size)
	}

	@Test
	fun frameWithCodeReachesSuccess() {
		val activity = start(back)
		// The analyser is called directly, so no camera frames are involved.
		val analysis = activity.ImgAnalysis(activity.mPreviewView, activity.getScanBoxOverlay())
		val size = 200
		// A stride 8 bytes wider than the image mimics row padding.
		val stride = size + 8
		val matrix = QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, size, size)
		var closed = 0
		fun frame(dark: (Int, Int) -> Boolean) = object : ImageProxy {
			override fun close() { closed++ }
			override fun getCropRect() = Rect()
			override fun setCropRect(rect: Rect?) {}
			override fun getFormat() = ImageFormat.YUV_420_888
			override fun getWidth() = size
			override fun getHeight() = size
			override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
				override fun getRowStride() = stride
				override fun getPixelStride() = 1
				// Byte index i maps to x = i % stride and y = i / stride. A dark pixel is 0 and a
				// bright one is -1, that is 0xFF.
				override fun getBuffer() = ByteBuffer.wrap(ByteArray(stride * size) { if (dark(it % stride, it / stride)) 0 else -1 })
			})
			// The analyser never reads image info, so this body is never reached.
			override fun getImageInfo() = TODO()
			override fun getImage() = null
		}
		// With a blank frame the NotFoundException is swallowed and nothing is recorded.
		analysis.analyze(frame { _, _ -> false })
		idle()
		assertTrue(results.isEmpty())
		// x < size keeps the 8 padding columns bright; each set module in the QR matrix becomes a
		// dark pixel.
		analysis.analyze(frame { x, y -> x < size && matrix[x, y] })
		idle()
		val result = results.single() as OptionType
		assertEquals("hello QR_CODE", "${result.textVal} ${result.scanCodeType}")
		assertTrue(activity.isFinishing)
		// Both frames must be closed, including the one without a code.
		assertEquals(2, closed)
	}
}
