package com.lantavia.websecurity.accessibility

import android.view.accessibility.AccessibilityNodeInfo

/**
 * This class contains data about the accessibility event.
 */
class WebprotectionAccessibilityEvent(
		var packageName:String, var className:CharSequence? = null, var nodeInfo: AccessibilityNodeInfo? = null, var windowId:Int, var eventType:Int
)
