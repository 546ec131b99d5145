/*
 * A process-wide facade that forwards configuration, callback and start/stop requests to one
 * lazily created ApiImpl. init must run first because it creates that instance, and until then
 * every forwarding call does nothing and every getter returns null. destroy reports completion,
 * tears the instance down and clears the init flag while keeping the instance, so a later init
 * reuses it. The animation type, logging switch and keyboard launch bypass the instance and work
 * at any time.
 */
package com.cylerex.open.global

import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.MainThread
import com.cylerex.inner.ApiImpl
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

@Keep
object GlobalTranslateApi {

    /**
     * The three flag types use separate bits with values 1, 2 and 4, and startGlobalTranslate
     * defaults to 4.
     */
    const val FLAG_TYPE_SCREENSHOT_ONLY = 1 shl 0

    const val FLAG_TYPE_ACCESSIBILITY_ONLY = 1 shl 1

    const val FLAG_TYPE_ORDER = 1 shl 2

    const val ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = -100

    const val ERROR_CODE_APP_KEY = -102

    const val ERROR_CODE_APP_SECRET = -103

    const val FLAT_CODE_TRANSLATE_DONE = 100

    const val FLAT_CODE_ENTER_TRANSLATE_PAGE = 101

    const val TAG = "Hi-GT"

    /**
     * Created only in init and never reset to null, so after destroy the delegating methods still
     * reach the same instance.
     */
    private var mApiImpl: ApiImpl? = null

    /**
     * Guards init so that repeated or concurrent calls initialize at most once until destroy
     * clears the flag.
     */
    private val isInit: AtomicBoolean = AtomicBoolean(false)

    /**
     * Held here rather than in ApiImpl, so a value set before init is kept.
     */
    internal var animationType: Int = 6

    @Keep
    @JvmStatic
    fun init(key: String, secret: String, callback: ICallback? = null) {
        // The flag is set before the impl is initialized. A second init that arrives meanwhile
        // returns at once, without waiting and without passing on its key, secret or callback.
        if (isInit.compareAndSet(false, true)) {
            if (null == mApiImpl) {
                mApiImpl = ApiImpl()
            }
            mApiImpl?.init(key, secret, callback)
        }
    }

    /**
     *重新改变回调方式。
     */
    @Keep
    @JvmStatic
    fun setCallback(callback: ICallback? = null) {
        mApiImpl?.setCallback(callback)
    }

    @Keep
    @JvmStatic
    fun isInit(): Boolean {
        return isInit.get()
    }

    @Keep
    @JvmStatic
    fun destroy() {
        // This reports FLAT_CODE_TRANSLATE_DONE before the impl drops its callback, so the
        // current callback is told that translation finished.
        translateDoneState()
        mApiImpl?.destroy()
        // Clearing the flag last lets a later init call ApiImpl.init again on the retained
        // instance.
        isInit.compareAndSet(true, false)
    }

    /**
     * 设置动画类型。
     */
    @Keep
    @JvmStatic
    fun setAnimationType(type: Int) {
        animationType = type
    }

    internal fun getAppKey(): String? {
        return mApiImpl?.getAppKey()
    }

    internal fun getAppSecret(): String? {
        return mApiImpl?.getAppSecret()
    }

    internal fun callback(code: Int, message: String?) {
        mApiImpl?.callback(code, message)
    }

    internal fun translateDoneState() {
        callback(FLAT_CODE_TRANSLATE_DONE, "done");
    }

    /**
     * 全局翻译设置源和目标语言。
     */
    @Keep
    @JvmStatic
    fun setLanguageTag(
        sourceLanguageTag: String? = null,
        targetLanguageTag: String? = null
    ) {
        mApiImpl?.setLanguage(sourceLanguageTag, targetLanguageTag)
    }

    /**
     * 设置划词翻译语言
     */
    @Keep
    @JvmStatic
    fun setPartTranslateLanguageTag(
        sourceLanguageTag: String? = null,
        targetLanguageTag: String? = null
    ) {
        mApiImpl?.setPartTranslateLanguageTag(sourceLanguageTag, targetLanguageTag)
    }

    /**
     *启动后台的全局翻译服务。
     * @see [GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY]
     * @see [GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY]
     * @see [GlobalTranslateApi.FLAG_TYPE_ORDER]
     */
    @Keep
    @JvmStatic
    fun startGlobalTranslate(context: Context, flag: Int = FLAG_TYPE_ORDER) {
        // Only the application context is forwarded, so the impl is not handed the caller's
        // Activity.
        mApiImpl?.startGlobalTranslate(context.applicationContext, flag)
    }

    /**
     * 启动键盘模式的翻译。
     */
    @Keep
    @JvmStatic
    fun startGlobalTranslateKeyboard(context: Context) {
        // Launches the activity directly without going through mApiImpl, so it runs even before
        // init.
        ProjectionPermissionActivity.launchForKeyboard(context)
    }

    /**
     * 退出后台翻译服务。只能在主线程调用，否则直接返回false。
     */
    @Keep
    @JvmStatic
    @MainThread
    fun stopGlobalTranslate(context: Context): Boolean {
        // Compares thread ids to detect a call off the main thread. In that case, and when init
        // never ran, the result is false.
        if (Thread.currentThread().id != Looper.getMainLooper().thread.id) return false
        return mApiImpl?.stopGlobalTranslate(context) ?: false
    }

    fun getSourceLanguage(): String? {
        return mApiImpl?.getSourceLanguage()
    }

    fun getTargetLanguage(): String? {
        return mApiImpl?.getTargetLanguage()
    }

    fun getPartTranslateTargetLanguage(): String? {
        return mApiImpl?.getPartTranslateTargetLanguage()
    }


    fun getPartTranslateSourceLanguage(): String? {
        return mApiImpl?.getPartTranslateSourceLanguage()
    }

    internal val impl: ApiImpl?
        get() = mApiImpl

    /**
     * 开启日志。
     */
    @Keep
    @JvmStatic
    fun setLogEnable(enable: Boolean = true) {
        // Sets a global flag on Log, independent of init.
        Log.DEBUG = enable
    }

    /**
     * 设置谷歌OCR功能是否可用。
     */
    @Keep
    @JvmStatic
    fun setGoogleOcrEnable(enable: Boolean = false) {
        // The Google OCR setters are dropped when called before init, since mApiImpl is still
        // null, so they take effect only after init.
        mApiImpl?.isGoogleOcrEnable = enable
    }

    /**
     * 设置谷歌OCR功能是否开启debug。
     */
    @Keep
    @JvmStatic
    fun setGoogleOcrDebug(debug: Boolean = false) {
        mApiImpl?.isGoogleOcrDebug = debug
    }

    /**
     * 设置谷歌OCR功能的key。
     */
    @Keep
    @JvmStatic
    fun setGoogleOcrKey(key: String?) {
        mApiImpl?.googleOcrKey = key
    }

    @Keep
    @JvmStatic
    fun setTimeDownMinute(minute: Int?) {
        mApiImpl?.setTimeDownMinute(minute)
    }

}
