// Stand-in for the host app runtime's Kotlin API (io.dcloud.uts), which no registry serves:
// only the members that this module calls.
package io.dcloud.uts

import android.app.Activity

open class UTSObject

open class UTSJSONObject(private val pairs: Map<String, Any?> = emptyMap()) {
	override fun toString() = pairs.toString()
}

fun _uO(vararg pairs: Pair<String, Any?>) = UTSJSONObject(mapOf(*pairs))

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
}

fun interface UTSCallback {
	operator fun invoke(result: Any?)
}

object UTSAndroid {
	/** The host's current activity; the host sets it. */
	var activity: Activity? = null
	fun getUniActivity() = activity
}
