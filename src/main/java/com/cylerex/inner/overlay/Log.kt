/*
 * Wraps android.util.Log and adds the prefix "Hi-GT_" to every tag. Verbose, debug and info output
 * appears only while DEBUG is true; warnings and errors are always written. errorMsg, warnMsg and
 * infoMsg use the fixed tag "SkyCar", which ends up as "Hi-GT_SkyCar".
 */
package com.cylerex.inner.overlay

class Log {

    companion object {
        /**
         * Mutable at runtime; it affects v, d, i and infoMsg only.
         */
        var DEBUG = true

        @JvmStatic
        fun errorMsg(msg: String, t: Throwable? = null) {
            e("SkyCar", msg, t)
        }

        @JvmStatic
        fun warnMsg(msg: String, t: Throwable? = null) {
            w("SkyCar", msg, t)
        }

        @JvmStatic
        fun infoMsg(msg: String, t: Throwable? = null) {
            i("SkyCar", msg, t)
        }

        @JvmStatic
        fun v(tag: String, msg: String, t: Throwable? = null) {
            if (DEBUG) {
                android.util.Log.v(tag(tag), msg, t)
            }
        }

        private fun tag(tag: String): String {
            return "Hi-GT_$tag"
        }

        @JvmStatic
        fun d(tag: String, msg: String, t: Throwable? = null) {
            if (DEBUG) {
                android.util.Log.d(tag(tag), msg, t)
            }
        }

        @JvmStatic
        fun i(tag: String, msg: String, t: Throwable? = null) {
            if (DEBUG) {
                android.util.Log.i(tag(tag), msg, t)
            }
        }

        @JvmStatic
        fun w(tag: String, msg: String, t: Throwable? = null) {
            android.util.Log.w(tag(tag), msg, t)
        }

        @JvmStatic
        fun e(tag: String, msg: String, t: Throwable? = null) {
            android.util.Log.e(tag(tag), msg, t)
        }

        @JvmStatic
        fun i(tag: String, msg: String) {
            i(tag, msg, null)
        }

        @JvmStatic
        fun e(tag: String, msg: String) {
            e(tag, msg, null)
        }
    }
}
