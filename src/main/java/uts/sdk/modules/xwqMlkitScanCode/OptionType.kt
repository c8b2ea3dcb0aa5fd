/*
 * Plain holder of optional scan-result fields, all defaulting to null, so callers set only those
 * that apply.
 */
package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.UTSObject

open class OptionType (var textVal: String? = null, var ssid: String? = null, var password: String? = null, var url: String? = null, var phone: String? = null, var proNumber: String? = null, var emailAddress: String? = null, var type: String? = null, var scanCodeType: String? = null): UTSObject()
