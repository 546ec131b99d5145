// Stand-in for the host app's logger (com.zaz.translate.log), which no registry here serves:
// writes each message to android.util.Log.
package com.zaz.translate.log

import android.util.Log

fun log(msg: String) {
    Log.i("HostLog", msg)
}
