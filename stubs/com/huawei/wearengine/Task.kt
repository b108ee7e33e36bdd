// Stand-in for the Wear Engine SDK's task (part of the Wear Engine stand-in): its outcome is known when
// it is made, and each listener gets it later on the main thread, as the wear service's answers do.
package com.huawei.wearengine

import android.os.Handler
import android.os.Looper

class Task<T> private constructor(private val result: Any?, private val error: Exception?) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (error == null) onMainThread { listener(result as T) }
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        error?.let { onMainThread { listener(it) } }
        return this
    }

    companion object {
        fun <T> done(result: T): Task<T> = Task(result, null)

        fun <T> failed(error: Exception): Task<T> = Task(null, error)
    }
}

internal fun onMainThread(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}
