/*
 * Options object for the scanner, built on UTSJSONObject. The success and error callbacks must be
 * assigned before they are read, while every other setting is nullable, so null means the caller
 * left that option unset.
 */
package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class InitParamsTypeJSONObject: UTSJSONObject() {
	/**
	 * Because these are lateinit, reading success or error before assigning them throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var success: UTSCallback
	lateinit var error: UTSCallback
	/**
	 * Unlike success and error, cancel may stay null.
	 */
	var cancel: UTSCallback? = null
	var formatsVal: String? = null
	var photoText: String? = null
	var showPhotoAlbum: Boolean? = null
	
	var continuous: Boolean? = null
	var continuousDelay: Number? = null
	var customFailToatText: String? = null
	var scanBox: Boolean? = null
	var scanBoxHeight: Number? = null
	var scanBoxTitle: String? = null
	var scanBoxTitleColor: String? = null
	var scanBoxTitleSize: Number? = null
	var showLamplight: Boolean? = null
	var lightOnText: String? = null
	var lightOffText: String? = null
	var markeTitle: String? = null
	var outputAllCodeData: Boolean? = null // 是否返回多码所有码
	var moreQrCodeSelectText: String? = null
	var moreQrCodeSelectTextColor: String? = null
	var moreQrCodeSelectTextSize: Number? = null
	var styleFollowIos: Boolean ?= null // 闪光灯样式是否跟随系统安卓更改为ios样式
	var cameraType: String ?= null // 启动后使用哪个相机（顶部双摄下）
	var cameraRotation: Number ?= null // 摄像头旋转角度(预览画面)
	var showToast: Boolean ?= null // 是否开启失败自动显示提示
	var showToastText: String ?= null // 失败时提示错误码
	var autoZoom: Boolean ?= null // 自动变焦
	var firstUseUltraWideCamera: Boolean ?= null // 首次启动使用超广角相机
	}
