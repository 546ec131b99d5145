// Stand-in for the client entry point in com.hiservice.core, which no registry
// here serves. It only keeps the application context and the credentials; the OCR and
// translation extensions in com.hiservice.textrecognize and com.hiservice.translate do the work
// locally and never contact a service.
package com.hiservice.core

import android.content.Context

class HaveFun private constructor(
    val context: Context,
    val key: String,
    val secret: String,
) {
    companion object {
        fun initialization(context: Context, key: String, secret: String): HaveFun? =
            HaveFun(context.applicationContext ?: context, key, secret)
    }
}
