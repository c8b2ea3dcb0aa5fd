package uts.sdk.modules.xwqMlkitScanCode

import android.content.Intent
import io.dcloud.uts.UTSAndroid

lateinit var defaultParams: InitParamsTypeJSONObject

/** The module's start: keeps the host's options and opens the scanner screen. */
fun scanCode(params: InitParamsTypeJSONObject) {
	defaultParams = params
	val activity = UTSAndroid.getUniActivity()!!
	activity.startActivity(Intent(activity, MyMlkitScanActivity::class.java))
}
