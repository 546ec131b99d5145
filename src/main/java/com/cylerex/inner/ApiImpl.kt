/*
 * Holds the state behind a screen-translation entry point: app key and secret, source and target
 * languages, an error callback and a lazily built BitmapToTextUtil. startGlobalTranslate first
 * asks the aidl helper to run the translation and falls back to startGlobalTranslateImpl only if
 * that reports failure. The fallback checks the credentials and overlay permission, then uses
 * either the accessibility service or a screenshot, trying the system screenshot before media
 * projection. Errors go to the ICallback, or, if none is set and fromAidl was called, back over
 * aidl to the calling package. The reTranslate calls depend on the helper built by an earlier
 * bitmap translation and cleared by stopGlobalTranslate.
 */
package com.cylerex.inner

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.annotation.WorkerThread
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.startCaptureSnapshot
import com.cylerex.inner.media.projection.stopMediaProjectionService
import com.cylerex.inner.media.projection.ui.MultiViewItem
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.media.projection.widget.hideLoadingView
import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.aidl.IFunCallback
import com.cylerex.inner.overlay.aidl.stopFullTranslate
import com.cylerex.inner.overlay.lib.float_.LcLanguage
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.inner.overlay.tools.canDrawOverlays
import com.cylerex.inner.overlay.tools.isAccessibilityEnabled
import com.cylerex.inner.overlay.translate.lastFromLanguage
import com.cylerex.inner.overlay.translate.lastTargetLanguage
import com.cylerex.inner.overlay.translate.setLastFromLanguage
import com.cylerex.inner.overlay.translate.setLastTargetLanguage
import com.cylerex.inner.screenshot.ScreenShotSystem
import com.cylerex.inner.util.BitmapToTextUtil
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ApiImpl {
    private var mAppKey: String? = null
    private var mAppSecret: String? = null
    private var mSourceLanguage: String? = null
    private var mTargetLanguage: String? = null
    private var mPartTranslateSourceLanguage: String? = null
    private var mPartTranslateTargetLanguage: String? = null
    private var mICallback: ICallback? = null
    /**
     * Built on first use by translateBitmap, justTranslateBitmap or translateText, and destroyed
     * and set to null by stopGlobalTranslate; while it is null, reTranslate and reOcrTranslate
     * report failure.
     */
    private var mBitmapToTextUtil: BitmapToTextUtil? = null
    /**
     * Bumped on every aidl result that changes state, so a late failure result from an older
     * request cannot start a second fallback.
     */
    private var mHandlerStatus = 0

    /**
     * Three threads for screenshot and OCR work that must not run on the main thread.
     */
    private val mThreadPool: ExecutorService = Executors.newFixedThreadPool(3)

    private var isFromOtherProcess = false
    private var mFromPkg: String? = null
    /**
     * Weak, so that holding it does not keep the caller's context alive; callback skips the aidl
     * route once it has been collected.
     */
    private var mContext: WeakReference<Context>? = null


    var isGoogleOcrEnable : Boolean = false
    var googleOcrKey : String? = null

    var isGoogleOcrDebug : Boolean = false
    /**
     * Only changeable through setTimeDownMinute; this class stores it but does not read it.
     */
    var timeDownMinute :Int? = null
        private set

    /**
     * Runs at construction, so getSourceLanguage and getTargetLanguage return filled-in values
     * before any setLanguage call.
     */
    init {
        initLanguage()
    }

    /**
     * Fills in only the languages that have no saved value and keeps saved ones. Example: nothing
     * saved and a system language of "fr" that is in both lists gives source "fr" and target "en".
     * A system language of "en" gives source "en" and target "af".
     */
    private fun initLanguage() {
        mSourceLanguage = lastFromLanguage()
        mTargetLanguage = lastTargetLanguage()
        var systemLanguage = Locale.getDefault().language
        if (systemLanguage == "zh-CN" || systemLanguage == "zh-TW"){
            systemLanguage = "zh"
        }
        if (mSourceLanguage.isNullOrEmpty()) {
            // The source and target lists are checked on their own, so a system language can be a
            // valid target while not being a valid source.
            if (systemLanguage !in LcLanguage.fromSupportLanguages) {
                // if not in support from list, use default: en
                systemLanguage = "en"
            }

            if (mTargetLanguage.isNullOrEmpty()) { //both null
                mSourceLanguage = systemLanguage
            } else {    //from: null    target: !null
                // Keeps the source different from a saved target. Example: saved target "en" and
                // system "en" gives source "af"; saved target "de" and system "en" gives source
                // "en".
                mSourceLanguage = if (mTargetLanguage == systemLanguage) {
                    if (mTargetLanguage == "en") {
                        "af"
                    } else {
                        "en"
                    }
                } else {
                    systemLanguage
                }
            }
        }
        if (mTargetLanguage.isNullOrEmpty()) {

            if (systemLanguage !in LcLanguage.supportLanguages) {
                // if not in support list, use default: en
                systemLanguage = "en"
            }

            // The value may already have been replaced by "en" in the source step above, and it is
            // checked again here against the target list.
            mTargetLanguage = if (systemLanguage == mSourceLanguage) { //both same
                if (systemLanguage == mSourceLanguage
                    && mSourceLanguage == "en") {
                    "af"
                } else {
                    "en"
                }
            } else {
                systemLanguage
            }
        }
    }

    /**
     * Only stores the values. Nothing is checked until startGlobalTranslateImpl calls
     * checkSecretDisable.
     */
    fun init(key: String, secret: String, callback: ICallback? = null) {
        mAppKey = key
        mAppSecret = secret
        mICallback = callback
    }

    fun setCallback(callback: ICallback? = null) {
        mICallback = callback
    }

    fun resetAppKey(key: String, secret: String) {
        mAppKey = key
        mAppSecret = secret
    }

    /**
     * Marks the caller as another process; callback then sends errors to fromPkg through the aidl
     * helper when no ICallback is set.
     */
    fun fromAidl(context: Context, fromPkg: String?) {
        isFromOtherProcess = true
        mFromPkg = fromPkg
        mContext = WeakReference(context)
    }

    /**
     * A missing key reports ERROR_CODE_APP_KEY and returns an empty string. An empty key that was
     * set is returned without any report.
     */
    internal fun getAppKey():String {
        return mAppKey ?: run {
            callback(GlobalTranslateApi.ERROR_CODE_APP_KEY, ERROR_MSG_APP_KEY_SECRET)
            return ""
        }
    }

    internal fun getAppSecret():String {
        return mAppSecret ?: run {
            callback(GlobalTranslateApi.ERROR_CODE_APP_SECRET, ERROR_MSG_APP_KEY_SECRET)
            return ""
        }
    }

    /**
     * Example: the status is 0 when the call is made. A first failure result sees 0 == 0, bumps
     * the status to 1 and runs the fallback. Any later failure result for the same call sees 0 !=
     * 1 and is ignored. A success result marks translation done instead.
     */
    fun startGlobalTranslate(context: Context, flag: Int) {
        val curStatus = mHandlerStatus
        com.cylerex.inner.overlay.aidl.startGlobalTranslate(context, object: IFunCallback {
            override fun result(success: Boolean) {
                Log.i("Api", "startGlobalTranslate. ht result success:$success")
                if (success) {
                    mHandlerStatus ++
                    GlobalTranslateApi.translateDoneState()
                } else {
                    if (curStatus == mHandlerStatus && !success) {
                        mHandlerStatus ++
                        startGlobalTranslateImpl(context.applicationContext, flag)
                    }
                }
            }

        })
    }

    private fun startGlobalTranslateImpl(context: Context, flag: Int) {
        val disable = checkSecretDisable(context)
        Log.i("ApiImpl","startServiceForStartMultiNodes.disable:$disable")
        // The error has already been reported by checkSecretDisable; translateDoneState still runs
        // so the done state is set even though nothing was started.
        if (disable) {
            Log.e("ApiImpl","startServiceForStartMultiNodes.disable:$disable")
            GlobalTranslateApi.translateDoneState()
            return
        }
        when (flag) {
            GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY -> {   //accessibility service
                // With this flag, a disabled accessibility service means nothing happens and no
                // error is reported.
                if (isAccessibilityEnabled(context)) {
                    doWithAccessService(context)
                }
            }

            GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY -> {   //screenshot
                // doWithScreenShotSelect ends in translateBitmap, which is marked @WorkerThread,
                // so calls from the main thread are moved to the pool.
                if (Looper.getMainLooper() == Looper.myLooper()) {   //main thread
                    mThreadPool.submit {
                        doWithScreenShotSelect(context)
                    }
                } else {
                    doWithScreenShotSelect(context)
                }
            }

            else -> {
                // The default flag prefers the accessibility service and uses a screenshot only
                // when the service is disabled.
                if (isAccessibilityEnabled(context)) {
                    doWithAccessService(context)
                } else {
                    if (Looper.getMainLooper() == Looper.myLooper()) {   //main thread
                        mThreadPool.submit {
                            doWithScreenShotSelect(context)
                        }
                    } else {
                        doWithScreenShotSelect(context)
                    }
                }
            }
        }
    }

    private fun doWithScreenShotSelect(context: Context) {
        if (!doWithScreenShotSystem(context)) {
            doWithScreenShotUser(context)
        }
    }
    /**
     * Returns true as soon as a bitmap is obtained, whatever translateBitmap returns, so a failed
     * translation does not lead to the media-projection path.
     */
    private fun doWithScreenShotSystem(context: Context): Boolean {
        val screenShot = ScreenShotSystem()
        val bitmap = screenShot.screenshot(context)
        return if (bitmap != null) {
            translateBitmap(context, bitmap)
            true
        } else {
            false
        }
    }

    @WorkerThread
    internal fun translateBitmap(context: Context, bitmap: Bitmap): Int {
        // Returns the status code from parseBitmap, or FAILED if the helper is still null.
        if (mBitmapToTextUtil == null) {
            mBitmapToTextUtil = BitmapToTextUtil(context)
        }
        // The helper is created lazily and reused; FAILED is returned only if it is somehow still
        // null.
        return mBitmapToTextUtil?.parseBitmap(context, bitmap) ?: BitmapToTextUtil.FAILED
    }

    @WorkerThread
    internal fun justTranslateBitmap(context: Context, bitmap: Bitmap): VisionRecognizeResult? {
        if (mBitmapToTextUtil == null) {
            mBitmapToTextUtil = BitmapToTextUtil(context)
        }
        // Gives the raw recognition result without the parse step of translateBitmap, and may
        // return null.
        return mBitmapToTextUtil?.justParseBitmap(context, bitmap)
    }

    private fun doWithScreenShotUser(context: Context) {
        Log.infoMsg("doWithScreenShotUser.")
        // A running projection is reused for a direct snapshot. Otherwise the permission activity
        // must be shown first. NEW_TASK is needed because the context is usually the application
        // context, not an Activity.
        if (MediaProjectionService.isRecording) {
            context.startCaptureSnapshot()
        } else {
            // ask for the media projection permission first
            val intent = Intent(context, ProjectionPermissionActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private fun doWithAccessService(context: Context) {
        AccessService.startServiceForStartMultiNodes(context)
    }

    /**
     * Checks run in this order: key, secret, overlay permission. Only the first failure is
     * reported.
     */
    private fun checkSecretDisable(context: Context): Boolean {
        if (mAppKey.isNullOrEmpty()) {
            callback(GlobalTranslateApi.ERROR_CODE_APP_KEY, ERROR_MSG_APP_KEY_SECRET)
            return true
        }
        if (mAppSecret.isNullOrEmpty()) {
            callback(GlobalTranslateApi.ERROR_CODE_APP_SECRET, ERROR_MSG_APP_KEY_SECRET)
            return true
        }
        if (!canDrawOverlays(context)) {
            callback(GlobalTranslateApi.ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE, ERROR_MSG_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE)
            return true
        }
        return false
    }

    internal fun callback(code: Int, message: String?) {
        // When mICallback is null, the error goes over aidl, but only if fromAidl gave a context
        // that is still alive. Otherwise it is dropped.
        mICallback?.callback(code, message) ?: run {
            if (mContext != null) {
                mContext!!.get()?.let {
                    com.cylerex.inner.overlay.aidl.callback(it, code, message, mFromPkg,null)
                }
            }
        }
    }

    /**
     * A null argument leaves the saved value alone but still clears the in-memory field. For
     * example, setLanguage("de") saves "de" as the source and makes getTargetLanguage return null.
     */
    fun setLanguage(sourceLanguage: String? = null, targetLanguage: String? = null) {
        if (sourceLanguage != null) {
            setLastFromLanguage(sourceLanguage)
        }
        mSourceLanguage = sourceLanguage
        if (targetLanguage != null) {
            setLastTargetLanguage(targetLanguage)
        }

        mTargetLanguage = targetLanguage
    }

    fun getSourceLanguage(): String? {
        return mSourceLanguage
    }

    fun getTargetLanguage(): String? {
        return mTargetLanguage
    }

    /**
     * These tags are kept only in memory and are not saved like the main language pair.
     */
    fun setPartTranslateLanguageTag(sourceLanguage: String? = null, targetLanguage: String? = null) {
        mPartTranslateSourceLanguage = sourceLanguage
        mPartTranslateTargetLanguage = targetLanguage
    }

    fun getPartTranslateSourceLanguage(): String? {
        return mPartTranslateSourceLanguage
    }

    fun getPartTranslateTargetLanguage(): String? {
        return mPartTranslateTargetLanguage
    }

    /**
     * Marks translation done, stops the aidl full translation, the loading view and media
     * projection, then drops the helper, so reTranslate fails until a new bitmap is translated.
     * Always returns true.
     */
    fun stopGlobalTranslate(context: Context): Boolean {
        Log.infoMsg("stopGlobalTranslate")
        GlobalTranslateApi.translateDoneState()
        stopFullTranslate(context, null)
        context.hideLoadingView()
        context.stopMediaProjectionService()
        mBitmapToTextUtil?.destroy()
        mBitmapToTextUtil = null
        return true
    }


    /**
     * Clears only the callback routing. The key, secret, languages, helper and thread pool stay as
     * they are.
     */
    fun destroy() {
        mICallback = null
        isFromOtherProcess = false
        mFromPkg = null
        mContext = null

        Log.infoMsg("destroy...")
    }

    @WorkerThread
    fun reTranslate(list: List<MultiViewItem>? = null, callback: ITranslateCallback?) {
        reTranslateImpl(list, callback)
    }

    @WorkerThread
    fun reOcrTranslate(callback: ITranslateCallback?) {
        reOcrTranslateImpl(callback)
    }

    /**
     * onStartTranslate is always called first, so every start is matched by a done call, from the
     * helper or here with false and null.
     */
    private fun reTranslateImpl(list: List<MultiViewItem>? = null, callback: ITranslateCallback?) {
        callback?.onStartTranslate()
        mBitmapToTextUtil?.let {
            it.reTranslate(list, callback)
        } ?: run {
            callback?.onDoneTranslate(false, null)
        }
    }

    private fun reOcrTranslateImpl(callback: ITranslateCallback?) {
        callback?.onStartTranslate()
        mBitmapToTextUtil?.let {
            it.reOcrTranslate(callback)
        } ?: run {
            callback?.onDoneTranslate(false, null)
        }
    }

    fun getBitmapToTextUtils(): BitmapToTextUtil? {
        return mBitmapToTextUtil
    }

    /**
     * Builds the helper if needed and hands the texts to translateTexts. The result may be null.
     */
    fun translateText(context: Context, texts: ArrayList<String>, toLanguageCode: String):Array<String>? {
        if (mBitmapToTextUtil == null) {
            mBitmapToTextUtil = BitmapToTextUtil(context)
        }
        return  mBitmapToTextUtil?.translateTexts(texts, "" ,toLanguageCode)
    }

    fun setTimeDownMinute(minute: Int?) {
        timeDownMinute = minute
    }

    companion object {
        /**
         * Messages sent by checkSecretDisable and the credential getters along with the matching
         * GlobalTranslateApi error codes.
         */
        private const val ERROR_MSG_APP_KEY_SECRET = "Please call GlobalTranslateApi.init() first!"
        private const val ERROR_MSG_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = "Please open android.permission.SYSTEM_ALERT_WINDOW first."
    }
}
