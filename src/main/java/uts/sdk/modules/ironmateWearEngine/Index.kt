/*
 * Exposes the wear-engine bridge to script code: each value holds a lambda that passes work to the
 * shared WearEnginePluginBridge, and each ByJs function calls the matching lambda. Calls that need
 * a host activity return false when UTSAndroid reports none, while the two JSON getters need no
 * activity.
 */
package uts.sdk.modules.ironmateWearEngine

import io.dcloud.uts.UTSAndroid

/**
 * Availability means only that a host activity exists, and the bridge logs that result before it
 * is returned.
 */
val isWearEngineAvailable = fun(): Boolean {
    val activity = UTSAndroid.getUniActivity()
    WearEnginePluginBridge.shared.logAvailabilityEntry(activity != null)
    if (activity == null) {
        return false
    }
    return true
}

val setWearEngineConnectionEnabled = fun(enabled: Boolean): Boolean {
    val activity = UTSAndroid.getUniActivity() ?: return false
    return WearEnginePluginBridge.shared.setConnectionEnabled(activity, enabled)
}

/**
 * Activity presence and text length are logged before the null check, so a send that fails for
 * lack of an activity still leaves a trace.
 */
val sendWearEngineMessage = fun(text: String): Boolean {
    val activity = UTSAndroid.getUniActivity()
    WearEnginePluginBridge.shared.logSendEntry(activity != null, text.length)
    if (activity == null) {
        return false
    }
    return WearEnginePluginBridge.shared.sendMessage(activity, text)
}

val consumeWearEngineMessagesJSON = fun(): String {
    return WearEnginePluginBridge.shared.consumeReceivedMessagesJSON()
}

val getWearEngineStatusJSON = fun(): String {
    return WearEnginePluginBridge.shared.getStatusJSON()
}

/**
 * The ByJs wrappers add no logic and return the lambda results unchanged.
 */
fun isWearEngineAvailableByJs(): Boolean {
    return isWearEngineAvailable()
}

fun setWearEngineConnectionEnabledByJs(enabled: Boolean): Boolean {
    return setWearEngineConnectionEnabled(enabled)
}

fun sendWearEngineMessageByJs(payload: String): Boolean {
    return sendWearEngineMessage(payload)
}

fun consumeWearEngineMessagesJSONByJs(): String {
    return consumeWearEngineMessagesJSON()
}

fun getWearEngineStatusJSONByJs(): String {
    return getWearEngineStatusJSON()
}
