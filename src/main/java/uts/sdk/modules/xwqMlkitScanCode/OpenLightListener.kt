/*
 * Forwards each click to the OnOpenLightListener that was set; clicks made before one is set do
 * nothing.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.view.View

interface OnOpenLightListener {
	fun OnOpenLight()
}

open class OpenLightListener(activity: MyMlkitScanActivity): View.OnClickListener {
	private var listener: OnOpenLightListener? = null
	fun setOnOpenLightListener(listener: OnOpenLightListener) {
		this.listener = listener
	}
	override fun onClick(v: View?) {
		listener?.OnOpenLight()
	}
}
