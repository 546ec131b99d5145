/*
 * Turns a screen capture into recognized text blocks and then into translated items for display,
 * using one service object built in the constructor from the app key and secret. parseBitmap runs
 * the full path: it shows a loading view, saves the capture, strips the status bar, recognizes
 * text, translates each block, and posts either the result screen or a failure notice. The last
 * recognition result and the path of the last primary saved image are kept in fields, so
 * reTranslate and reOcrTranslate can repeat a later stage without a new capture. Recognition and
 * translation block the caller, and UI work goes through runOnMain. destroy sets a volatile flag
 * that each stage checks after its slow calls, so the stage stops and reports a cancel.
 */
package com.cylerex.inner.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.gson.Gson
import com.hiservice.core.HaveFun
import com.hiservice.textrecognize.setGoogleOcrDebug
import com.hiservice.textrecognize.setGoogleOcrEnable
import com.hiservice.textrecognize.setGoogleOcrKey
import com.hiservice.textrecognize.visionChooseRecognizes
import com.hiservice.translate.multiTranslate
import com.cylerex.inner.ITranslateCallback
import com.cylerex.inner.media.projection.statusBarHeight
import com.cylerex.inner.media.projection.ui.MultiViewItem
import com.cylerex.inner.media.projection.ui.startMultiTranslateActivity
import com.cylerex.inner.media.projection.widget.hideLoadingView
import com.cylerex.inner.media.projection.widget.ocrFailed
import com.cylerex.inner.media.projection.widget.showLoadingView
import com.cylerex.inner.media.projection.widget.translateFailed
import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.ocr.Block
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import com.cylerex.inner.overlay.translate.multiFromLanguage
import com.cylerex.inner.overlay.translate.multiTargetLanguage
import com.cylerex.inner.overlay.translate.partTranslateSourceLanguage
import com.cylerex.open.global.GlobalTranslateApi
import java.io.File
import kotlin.math.max
import kotlin.math.min

class BitmapToTextUtil(context: Context) {

    /**
     * Lazy, so the handler is only built the first time runOnMain is called from a thread other
     * than the main thread.
     */
    private val mMainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * ocr and translateTexts use this through safe calls, so a null here makes both return null,
     * which every caller treats as a failure.
     */
    private var mHaveFun: HaveFun? = null
    /**
     * Written at the end of every bitmapToText call that gets past the ocr step and the second
     * destroy check, even when the value is null. A rejected or unparseable result therefore
     * clears what reTranslate(callback) would reuse.
     */
    private var mLastOcrHistory: VisionRecognizeResult? = null
    /**
     * Set only by primary saves and cleared at the start of each one, so a failed write leaves no
     * stale path for decodeSourceBitmap.
     */
    private var mLastBitmapFilePath: String? = null
    /**
     * Volatile because destroy can run on another thread while this one is blocked in recognition
     * or translation. The flag is then read between those steps.
     */
    @Volatile
    private var isDestroy = false

    init {
        // A missing key or secret is passed on as an empty string instead of null.
        val appKey = GlobalTranslateApi.getAppKey() ?: ""
        val appSecret = GlobalTranslateApi.getAppSecret() ?: ""
        mHaveFun = HaveFun.initialization(context, appKey, appSecret)
    }

    /**
     * Saves a non-primary copy under its own name, so the path used by reOcrTranslate is not
     * touched. It then runs OCR on the uncropped bitmap with the partial-translate source
     * language, without a loading view or translation. mLastOcrHistory is still updated through
     * bitmapToText.
     */
    fun justParseBitmap(context: Context, bitmapIn: Bitmap): VisionRecognizeResult? {
        saveBitmapToFile(context, bitmapIn, "image_last_2.jpg", false)
        return bitmapToText(bitmapIn, partTranslateSourceLanguage())
    }

    /**
     * Returns SUCCESS once the main-thread work is posted, even when that work then shows a
     * translate failure. A null from bitmapToText, including one caused by destroy, returns FAILED
     * and hands the current flag to ocrFailed.
     */
    fun parseBitmap(context: Context, bitmapIn: Bitmap): Int {
        runOnMain { context.showLoadingView() }
        saveBitmapToFile(context, bitmapIn)
        val statusBarHeight = context.statusBarHeight()
        var bitmap = cropOriginBitmap(bitmapIn, statusBarHeight)
        val crop: Boolean
        if (bitmap != null) {
            crop = true
            // This save uses the same default name and primary flag as the first one. A successful
            // crop therefore replaces the full capture on disk, and reOcrTranslate later decodes
            // the cropped image. When cropping fails, the full capture stays as its source.
            saveBitmapToFile(context, bitmap, "image_last.jpg")
        } else {
            // crop records which bitmap was recognized and is passed to
            // startMultiTranslateActivity.
            crop = false
            bitmap = bitmapIn
            Log.errorMsg("crop bitmap failed!!!, $statusBarHeight, ${bitmapIn.width}, ${bitmapIn.height}")
        }
        // multiFromLanguage may return "auto", which bitmapToText maps to an empty language hint.
        val ocrHistory = bitmapToText(bitmap, multiFromLanguage())
        if (ocrHistory == null) {
            runOnMain {
                context.hideLoadingView()
                context.ocrFailed(isDestroy)
            }
            return FAILED
        }
        if (isDestroy) {
            Log.warnMsg("parseBitmap, bitmapToText, isDestroy.")
            return CANCEL
        }
        val multiViewItemList = translates(
            ocrHistory,
            "",
            multiTargetLanguage()
        )
        if (isDestroy) {
            Log.warnMsg("parseBitmap, translates, isDestroy.")
            return CANCEL
        }
        runOnMain {
            // Checked again on the main thread because destroy can arrive between posting and
            // running.
            if (isDestroy) {
                Log.warnMsg("parseBitmap, translates, main. isDestroy.")
                return@runOnMain
            }
            // Null means the translation failed or was cancelled. An empty list comes from a
            // result with code 200 and no blocks, when the service answers with zero texts.
            if (multiViewItemList.isNullOrEmpty()) {
                context.hideLoadingView()
                context.translateFailed(isDestroy)
            } else {
                context.startMultiTranslateActivity(multiViewItemList, crop)
            }
        }
        return SUCCESS
    }

    private fun cropOriginBitmap(bitmap: Bitmap, offsetY: Int): Bitmap? {
        // Takes full width, starting below the status bar. For example, a 1080x2400 capture with
        // an offset of 80 passes x 0, y 80, width 1080 and height 2320.
        return BitmapUtil.cropBitmap(bitmap, 0, offsetY, bitmap.width, bitmap.height - offsetY, false)
    }

    private fun saveBitmapToFile(
        context: Context,
        bitmap: Bitmap,
        fileName: String = "image_last.jpg",
        primary: Boolean = true
    ) {
        if (primary) mLastBitmapFilePath = null
        val file = File(context.applicationContext.externalCacheDir, fileName)
        // The old file is removed first, so a failed write cannot leave an earlier image under
        // this name.
        if (file.exists()) file.delete()
        val result = BitmapUtil.saveBitmapToFile(bitmap, file)
        if (!result) {
            // A partly written file is scheduled for removal when the VM exits.
            file.deleteOnExit()
        } else if (primary) {
            mLastBitmapFilePath = file.absolutePath
        }
    }

    /**
     * Translates already shown items again into the current target, keeping each item's rect and
     * pkg. A null or empty list falls back to translating the last OCR result. With a null
     * callback the results are dropped.
     */
    fun reTranslate(list: List<MultiViewItem>? = null, callback: ITranslateCallback?) {
        if (list.isNullOrEmpty()) {
            reTranslate(callback)
            return
        }
        if (isDestroy) {
            Log.warnMsg("reTranslate, start, isDestroy.")
            callback?.onCancel()
            return
        }
        val multiViewItemList = translates(list, "", multiTargetLanguage())
        if (isDestroy) {
            Log.warnMsg("reTranslate, translates, isDestroy.")
            callback?.onCancel()
            return
        }
        val success = !multiViewItemList.isNullOrEmpty()
        callback?.onDoneTranslate(success, multiViewItemList)
    }

    fun reTranslate(callback: ITranslateCallback?) {
        val ocrHistory = this.mLastOcrHistory
        if (ocrHistory == null) {
            // When nothing has been recognized, this reports failure before the destroy flag is
            // even checked.
            callback?.onDoneTranslate(false, null)
            return
        }
        if (isDestroy) {
            Log.warnMsg("reTranslate, start, isDestroy.")
            callback?.onCancel()
            return
        }
        val multiViewItemList = translates(
            ocrHistory,
            "",
            multiTargetLanguage()
        )
        if (isDestroy) {
            Log.warnMsg("reTranslate, translates, isDestroy.")
            callback?.onCancel()
            return
        }
        val success = !multiViewItemList.isNullOrEmpty()
        callback?.onDoneTranslate(success, multiViewItemList)
    }

    /**
     * Decodes the last primary saved image and repeats OCR and translation. A missing path, a
     * failed decode, or a null OCR result (also after destroy) reports false instead of onCancel.
     */
    fun reOcrTranslate(callback: ITranslateCallback?) {
        val bitmap = decodeSourceBitmap()
        if (bitmap == null) {
            callback?.onDoneTranslate(false, null)
            return
        }
        val ocrHistory = bitmapToText(bitmap, multiFromLanguage())
        if (ocrHistory == null) {
            callback?.onDoneTranslate(false, null)
            return
        }
        if (isDestroy) {
            Log.warnMsg("reTranslate, start, isDestroy.")
            callback?.onCancel()
            return
        }
        val multiViewItemList = translates(ocrHistory, "", multiTargetLanguage())
        if (isDestroy) {
            Log.warnMsg("reTranslate, translates, isDestroy.")
            callback?.onCancel()
            return
        }
        val success = !multiViewItemList.isNullOrEmpty()
        callback?.onDoneTranslate(success, multiViewItemList)
    }

    fun decodeSourceBitmap(): Bitmap? {
        // BitmapFactory.decodeFile returns null when the file is gone or cannot be decoded, so
        // both cases also yield null.
        val filePath = mLastBitmapFilePath ?: return null
        return BitmapFactory.decodeFile(filePath)
    }

    private fun bitmapToText(sourceBitmap: Bitmap, language: String): VisionRecognizeResult? {
        if (isDestroy) {
            Log.warnMsg("bitmapToText, start. isDestroy.")
            return null
        }
        var ocrHistory: VisionRecognizeResult? = null
        // "auto" becomes an empty hint, passed to the recognizer as is.
        val mappingFromTextLanguage: String = if (language == "auto") {
            ""
        } else {
            language
        }
        Log.infoMsg("bitmap to text, $language, $mappingFromTextLanguage")
        // The OCR switches are read from GlobalTranslateApi.impl on every call, so a change
        // applies to the next recognition. Without an impl, the feature and debug are turned off
        // and a null key is set.
        setGoogleOcrEnable(GlobalTranslateApi.impl?.isGoogleOcrEnable ?: false)
        setGoogleOcrKey(GlobalTranslateApi.impl?.googleOcrKey)
        setGoogleOcrDebug(GlobalTranslateApi.impl?.isGoogleOcrDebug ?: false)
        val result = ocr(sourceBitmap, mappingFromTextLanguage)
        if (result == null) {
            Log.errorMsg("bitmapToText, result text is null.")
            return null
        }
        if (isDestroy) {
            Log.warnMsg("bitmapToText, visionChooseRecognizes, isDestroy.")
            return null
        }
        try {
            // A malformed response throws inside Gson. The exception is caught and ocrHistory
            // stays null, which is then stored in mLastOcrHistory.
            ocrHistory = Gson().fromJson(result, VisionRecognizeResult::class.java)
            if (ocrHistory == null) {
                Log.errorMsg("net error.text:$result")
                return null
            }
            Log.infoMsg("bitmap to text, code:${ocrHistory.code}, msg:${ocrHistory.msg}")
            ocrHistory.blocks.forEach {
                Log.infoMsg("bitmap to text:${it.text}, rect:${it.rect}")
            }
            // A result is dropped only when both hold: the code is not 200 and there are no
            // blocks. A non-200 response with blocks is kept, and a 200 with no blocks passes as
            // an empty result.
            if (ocrHistory.code != 200 && ocrHistory.blocks.isEmpty()) {
                ocrHistory = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mLastOcrHistory = ocrHistory
        return ocrHistory
    }

    /**
     * Returns the service's raw JSON string, or null when mHaveFun is null.
     */
    private fun ocr(sourceBitmap: Bitmap, mappingFromTextLanguage: String): String? =
        mHaveFun?.visionChooseRecognizes(sourceBitmap, 0, mappingFromTextLanguage)

    private fun translates(
        list: List<MultiViewItem>?,
        fromLanguage:String,
        toLanguage:String
    ): ArrayList<MultiViewItem>? {
        // Three parallel lists keep text, rect and pkg aligned by index, so the i-th translation
        // can be paired with its own rect and pkg.
        val requestRectList = ArrayList<Rect>()
        val requestList = ArrayList<String>()
        val requestPkgList = ArrayList<String?>()
        list?.forEach {
            requestRectList.add(it.rect)
            requestList.add(it.text)
            requestPkgList.add(it.pkg)
        }
        val originCount = requestList.size
        Log.v("translate", "translate start.language:$fromLanguage, $toLanguage")
        Log.v("translate", "translate start.request:$requestList")
        val translations = translateTexts(requestList, fromLanguage, toLanguage)
        if (isDestroy) {
            Log.warnMsg("translates, isDestroy.")
            return null
        }
        // The counts must match exactly for index pairing to hold. A single mismatch fails the
        // whole batch instead of part of it.
        if (translations == null || originCount != translations.size) {
            Log.e("translate", "translate failed.request:$requestList")
            Log.e("translate", "translate failed.response:${translations?.toList()}")
            return null
        }
        val multiViewItemList = ArrayList<MultiViewItem>()
        Log.v("translate", "translate success.request:$requestList")
        Log.v("translate", "translate success.response:${translations.toList()}")
        for (i in 0 until originCount) {
            val text = requestList[i]
            val tranText: String = translations[i]
            // An empty string from the service still yields an item, marked as a failure, and
            // does not fail the batch.
            val state = if (!TextUtils.isEmpty(tranText)) MultiViewItem.TRANSLATE_STATUS_SUCCESS
            else MultiViewItem.TRANSLATE_STATUS_FAILURE
            Log.i("SkyCar", "response, $text:$tranText")
            multiViewItemList.add(
                MultiViewItem(
                    text,
                    tranText,
                    state,
                    requestRectList[i],
                    requestPkgList[i]
                )
            )
        }
        return multiViewItemList
    }

    /**
     * OCR variant of the list form. Rects come from block corners and pkg is always null.
     */
    private fun translates(
        ocrHistory: VisionRecognizeResult,
        fromLanguage:String,
        toLanguage:String
    ): ArrayList<MultiViewItem>? {
        val requestBlockList = ArrayList<Block>()
        val requestList = ArrayList<String>()
        ocrHistory.blocks.forEach {
            requestBlockList.add(it)
            requestList.add(it.text)
        }
        val originCount = requestList.size
        Log.v("translate", "translate start.language:$fromLanguage, $toLanguage")
        Log.v("translate", "translate start.request:$requestList")
        val translateResults = translateTexts(requestList, fromLanguage, toLanguage)
        if (isDestroy) {
            Log.warnMsg("translates, isDestroy.")
            return null
        }
        if (translateResults == null || originCount != translateResults.size) {
            Log.e("translate", "translate failed.request:$requestList")
            Log.e("translate", "translate failed.response:${translateResults?.toList()}")
            return null
        }
        val multiViewItemList = ArrayList<MultiViewItem>()
        Log.v("translate", "translate success.request:$requestList")
        Log.v("translate", "translate success.response:${translateResults.toList()}")
        for (i in 0 until originCount) {
            val text = requestList[i]
            val translateResult = translateResults[i]
            val state = if (!TextUtils.isEmpty(translateResult)) MultiViewItem.TRANSLATE_STATUS_SUCCESS
            else MultiViewItem.TRANSLATE_STATUS_FAILURE
            Log.i("SkyCar", "response, $text:$translateResult")
            multiViewItemList.add(
                MultiViewItem(
                    text,
                    translateResult,
                    state,
                    toRect(requestBlockList[i]),
                    null
                )
            )
        }
        return multiViewItemList
    }

    /**
     * When source and target are equal, the source is sent as empty. For example, "en" to "en" is
     * sent as "" to "en", while "ja" to "en" is sent unchanged. Texts are returned only when the
     * call reports success. A failed call, a null mHaveFun, or an exception yields null.
     */
    internal fun translateTexts(
        needTranslateTexts: ArrayList<String>,
        fromLanguage:String,
        toLanguage:String
    ): Array<String>? {
        try {
            val mappingFromLanguage: String = if (fromLanguage == toLanguage) {
                ""
            } else {
                fromLanguage
            }
            Log.infoMsg("translate, $fromLanguage($mappingFromLanguage), $toLanguage, $needTranslateTexts")
            val transResult = mHaveFun?.multiTranslate(
                mappingFromLanguage,
                toLanguage,
                needTranslateTexts.toTypedArray()
            ) ?: return null
            if (transResult.isSuccess) {
                return transResult.result?.texts
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Bounding box of the block's corners. For example, corners (10,20), (110,18), (112,60) and
     * (8,62) give left 8, top 18, right 112 and bottom 62. With no corners, left and top stay at
     * Int.MAX_VALUE and right and bottom stay at 0.
     */
    private fun toRect(block: Block): Rect {
        val rect = Rect()
        var left = Int.MAX_VALUE
        var right = 0
        var top = Int.MAX_VALUE
        var bottom = 0
        block.blockCorners.forEach {
            left = min(left, it.x)
            right = max(right, it.x)
            top = min(top, it.y)
            bottom = max(bottom, it.y)
        }
        rect.left = left
        rect.top = top
        rect.right = right
        rect.bottom = bottom
        return rect
    }

    private fun runOnMain(runnable: Runnable) {
        // Runs inline on the main thread, so callers already there see the UI change before the
        // call returns. Otherwise the work is posted.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run()
        } else {
            mMainHandler.post { runnable.run() }
        }
    }

    fun destroy() {
        // Only raises the flag. A service call already running is not interrupted, and work stops
        // at its next check. The flag is never cleared, so this instance stays cancelled.
        isDestroy = true
    }

    companion object {
        /**
         * Return codes of parseBitmap.
         */
        const val SUCCESS = 0
        const val FAILED = 1
        const val CANCEL = -1
    }

}
