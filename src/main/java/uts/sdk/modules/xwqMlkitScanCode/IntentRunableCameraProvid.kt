/*
 * Camera setup job, run once the camera provider future is ready. It builds preview, analysis and
 * capture use cases that share one rotation, and it picks a lens facing from
 * defaultParams.cameraType and the camera count. It stores the matching camera's id, facing and
 * sensor orientation on the activity, binds everything to the activity's lifecycle and applies the
 * rotation fixes. It then wires the torch toggle, the album label and the lamplight visibility.
 * Any throw along the way goes to defaultParams.error and finishes the activity.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview

import io.dcloud.uni_modules.xwq_mlkit_scan_code.R
import io.dcloud.uts.console
import io.dcloud.uts._uO

import kotlin.jvm.internal.Ref

/**
 * All created use cases and camera state are written onto that.element; activity is only used to
 * create its inner analyzer and touch listener.
 */
open class IntentRunableCameraProvid (private val that: Ref.ObjectRef<MyMlkitScanActivity>, private val activity: MyMlkitScanActivity, private val cameraList: Ref.ObjectRef<Array<String>>, private val cameraManager: Ref.ObjectRef<CameraManager>): Runnable {
	override fun run(){
		try {
		// get() blocks until the provider is available, so scheduling this only after the future
		// completes keeps the caller from waiting.
		that.element.cameraProvider = that.element.cameraProviderFuture?.get()
		// One rotation value is read once and reused for preview, analysis and capture, so their
		// outputs stay aligned.
		val rotation = that.element.getCurrentTargetRotation()
		that.element.preview = Preview.Builder().setTargetRotation(rotation)
			.build()

		// KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, so scanning
		// works on the newest frame rather than a queue.
		that.element.mImageAnalysis = ImageAnalysis.Builder()
			.setTargetRotation(rotation) //设置图像分析器旋转角度
			.setTargetResolution(Size(that.element.device_w,that.element.device_h))
			.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
			.setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
			.build()

		that.element.mImageAnalysis!!.setAnalyzer(that.element.analysisExecutor,
			activity.ImgAnalysis(that.element.mPreviewView, that.element.getScanBoxOverlay()))

		// 拍照绑定
		that.element.imageCapture = ImageCapture.Builder()
			.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
			.setTargetRotation(rotation)
			.build()

		// 选择camera
		var lensFacing: Int;
		// With a single camera, its own reported facing is used. A null LENS_FACING fails the Int
		// cast and lands in the catch.
		if(cameraList.element.size == 1){
			val cameraCharacteristics = cameraManager.element.getCameraCharacteristics(cameraList.element[0])
			lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) as Int
		}else{
			lensFacing = CameraSelector.LENS_FACING_BACK
		}
		// Rule: if cameraType is set and there is exactly one camera, use that camera's facing.
		// Otherwise "FRONT" selects front and anything else, null included, selects back. Example:
		// cameraType "FRONT" with two cameras gives LENS_FACING_FRONT.
		val cameraSelector: CameraSelector = CameraSelector.Builder()
			.requireLensFacing(if (defaultParams.cameraType != null && (cameraList.element.size == 1)) { lensFacing }else{ if (defaultParams.cameraType == "FRONT") { CameraSelector.LENS_FACING_FRONT } else { CameraSelector.LENS_FACING_BACK } })
			.build()
			// The same expression is recomputed so the loop below searches for the facing that was
			// actually requested.
			lensFacing = if (defaultParams.cameraType != null && (cameraList.element.size == 1)) { lensFacing }else{ if (defaultParams.cameraType == "FRONT") { CameraSelector.LENS_FACING_FRONT } else { CameraSelector.LENS_FACING_BACK } }
			// 按选中的朝向查找对应的摄像头并记录其 id、朝向和传感器方向
			for (id in cameraList.element) {
				val camera = cameraManager.element.getCameraCharacteristics(id)
				val facing = camera.get(CameraCharacteristics.LENS_FACING)
				// The first matching id wins. If none match, the selected fields keep whatever
				// values they already had.
				if (facing != null && facing == lensFacing) {
					that.element.selectedCameraId = id
					that.element.selectedCameraFacing = facing
					that.element.selectedCameraSensorOrientation = camera.get(CameraCharacteristics.SENSOR_ORIENTATION) as Int
					break
				}
			}
			console.log("cameraRotation 选中摄像头", _uO(
				"requestedCameraType" to defaultParams.cameraType,
				"selectedLensFacing" to lensFacing,
				"selectedCameraId" to that.element.selectedCameraId,
				"selectedCameraFacing" to that.element.selectedCameraFacing,
				"selectedCameraSensorOrientation" to that.element.selectedCameraSensorOrientation
			))
			// Unbinding first keeps use cases from an earlier bind from staying attached.
			that.element.cameraProvider?.unbindAll()
			that.element.mCamera = that.element.cameraProvider?.bindToLifecycle(that.element, cameraSelector, that.element.imageCapture, that.element.mImageAnalysis!!, that.element.preview)
			that.element.preview?.setSurfaceProvider(that.element.mPreviewView?.getSurfaceProvider())

			that.element.applyPreviewCorrectionRotation()
			that.element.syncUseCaseRotation()
			console.log("✅相机已绑定预览")
			// If the camera or any link of the zoom-state chain is null, the cast of null to Float
			// throws and the catch reports it.
			that.element.maxZoomRatio = that.element.mCamera?.getCameraInfo()?.getZoomState()?.getValue()?.getMaxZoomRatio() as Float

			that.element.triggerAutoFocus()

			that.element.mPreviewView?.setOnTouchListener(activity.OnPreviewTouchListenerClass())

			val flashlightText = that.element.findViewById<TextView>(R.id.text_flashlight)
			flashlightText.setText(that.element.lightOnText)

			val flashlight = that.element.findViewById<ImageView>(R.id.flashlight)
			val listener = OpenLightListener(that.element)
			listener.setOnOpenLightListener(object : OnOpenLightListener{
				override fun OnOpenLight(){
					// The flag flips first, so the icon, torch and text below follow the new
					// state. While the torch is on, the label shows lightOffText.
					that.element.isFlashlightOn = !that.element.isFlashlightOn // 是否打开后手电筒
					if (that.element.isFlashlightOn) {
						// iOS-style or scan-box mode uses the flashlight_on/off icons; otherwise
						// light_open/close.
						if ((defaultParams.styleFollowIos != null && defaultParams.styleFollowIos == true) || (defaultParams.scanBox != null && defaultParams.scanBox == true)) {
							flashlight.setImageResource(R.drawable.flashlight_on)
						} else {
							flashlight.setImageResource(R.drawable.light_open)
						}
						that.element.mCamera?.getCameraControl()?.enableTorch(true)
						flashlightText.setText(that.element.lightOffText)
					}
					else {
						if ((defaultParams.styleFollowIos != null && defaultParams.styleFollowIos == true) || (defaultParams.scanBox != null && defaultParams.scanBox == true)) {
							flashlight.setImageResource(R.drawable.flashlight_off)
						} else {
							flashlight.setImageResource(R.drawable.light_close)
						}
						that.element.mCamera?.getCameraControl()?.enableTorch(false)
						flashlightText.setText(that.element.lightOnText)
					}
				}
			})
			flashlight?.setOnClickListener(listener)

			// The album label is replaced only for non-empty text and an explicit showPhotoAlbum
			// of true.
			if(defaultParams.photoText != null && defaultParams.photoText != "" && defaultParams.showPhotoAlbum == true){
				val photo = that.element.findViewById<TextView>(R.id.text_asml)
				photo?.setText(defaultParams.photoText)
			}

			// Only an explicit false hides the flashlight's parent row; null keeps it visible.
			if(defaultParams.showLamplight != null && defaultParams.showLamplight == false){
				(flashlight.getParent() as LinearLayout).setVisibility(View.GONE)
			}
		} catch (e: Throwable) {
			console.log(e);
			defaultParams.error(e)
			that.element.finish()
		}
	}
}
