/*
 * Talks to a separate translator app in package HT_PKG_NAME. Start and stop go to it as service
 * intents that carry the caller's package. Codes go back to a caller as a broadcast limited to
 * that caller's package. Each outcome is reported to IFunCallback synchronously, before the
 * function returns.
 */
package com.cylerex.inner.overlay.aidl

import android.content.Context
import android.content.Intent
import com.cylerex.inner.media.projection.ui.HT_PKG_NAME
import com.cylerex.inner.overlay.Log

const val ACTION_GLOBAL_TRANSLATE_START = "com.cylerex.overlay.aidl#ACTION_GLOBAL_TRANSLATE_START"

const val ACTION_GLOBAL_TRANSLATE_STOP = "com.cylerex.overlay.aidl#ACTION_GLOBAL_TRANSLATE_STOP"

const val ACTION_GLOBAL_TRANSLATE_CALLBACK = "com.cylerex.overlay.aidl#ACTION_GLOBAL_TRANSLATE_CALLBACK"

const val EXTRA_FROM_PKG = "extra_from_pkg"

const val EXTRA_CODE = "extra_code"

const val EXTRA_MESSAGE = "extra_message"

interface IFunCallback {
    fun result(success: Boolean)
}

/**
 * Hands the request to a service of the translator app; false when that app is missing or does
 * not take it.
 */
private fun Context.sendToTranslator(action: String): Boolean {
    val intent = Intent(action).setPackage(HT_PKG_NAME).putExtra(EXTRA_FROM_PKG, packageName)
    // No service in that package handles the action, so nothing is started and the result is
    // false.
    if (packageManager.queryIntentServices(intent, 0).isEmpty()) return false
    return try {
        // startService gives the started component or null; exceptions, such as a refused
        // background start, also count as false.
        startService(intent) != null
    } catch (e: Exception) {
        Log.e("aidl", "$action not taken", e)
        false
    }
}

fun startGlobalTranslate(context: Context, callback: IFunCallback) {
    callback.result(context.sendToTranslator(ACTION_GLOBAL_TRANSLATE_START))
}

fun stopFullTranslate(context: Context, callback: IFunCallback?) {
    val success = context.sendToTranslator(ACTION_GLOBAL_TRANSLATE_STOP)
    callback?.result(success)
}

/**
 * Brings a code and message to the calling package with an explicit broadcast.
 */
fun callback(context: Context, code: Int, message: String?, pkg: String?, callback: IFunCallback?) {
    // Without a target package no broadcast is sent.
    if (pkg == null) {
        callback?.result(false)
        return
    }
    context.sendBroadcast(
        Intent(ACTION_GLOBAL_TRANSLATE_CALLBACK).setPackage(pkg)
            .putExtra(EXTRA_CODE, code)
            .putExtra(EXTRA_MESSAGE, message)
    )
    callback?.result(true)
}
