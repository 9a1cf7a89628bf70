package com.bd.android.shared.services

import android.os.Binder
import java.lang.ref.WeakReference

open class ServiceBinder<T> : Binder() {

	// Avoid holding a strong reference to service to avoid leaks
	private var weakService: WeakReference<T?>? = null

	fun onBind(service: T?) {
		weakService = WeakReference<T?>(service)
	}

	/**
	 * Null before onBind, or once the service has been garbage collected.
	 */
	val service: T?
		get() = weakService?.get()
}
