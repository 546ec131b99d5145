/*
 * Runs screen capture in a foreground service and turns captured frames into text-recognition and
 * translation results. A start intent, as sent by startMediaProjectionService, puts the service in
 * the foreground. Then, on projectionHandler, it builds a MediaProjection, a one-image ImageReader
 * and a VirtualDisplay that mirrors the full real screen. The first frame, or one fetched later by
 * ACTION_CAPTURE_SNAPSHOT, goes to GlobalTranslateApi.impl.translateBitmap, while bound clients
 * call screenshot to store a VisionRecognizeResult in currentText and then query it by point. An
 * idle countdown on a separate time_tick thread stops the projection after timeDownMinute minutes
 * unless binder calls or snapshots restart it, and teardown is posted to projectionHandler so it
 * stays in order with setup.
 */
package com.cylerex.inner.media.projection

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager

import androidx.annotation.Keep
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.Text.TextBlock
import com.cylerex.inner.media.projection.widget.hideLoadingView
import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.ocr.Block
import com.cylerex.inner.overlay.ocr.SerializableRect
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.inner.overlay.view.FloatingManager
import com.cylerex.inner.util.BitmapToTextUtil
import com.cylerex.inner.util.BitmapUtil
import com.cylerex.open.global.GlobalTranslateApi
import com.zaz.translate.log.log

import java.io.File

import kotlin.jvm.JvmField

private const val NOTIFICATION_ID = 100

internal const val EXTRA_RESULT_CODE = "result_code"

internal const val EXTRA_DATA = "data"

internal const val EXTRA_REQUEST_PERMISSION = "isRequestPermission"

const val ACTION_DETECT_TEXT_START = "action_detect_text_start"

const val ACTION_DETECT_TEXT_STOP = "action_detect_text_stop"

const val ACTION_START_MEDIA_PROJECTION = "action_start_media_projection"

const val ACTION_REMOVE_OVERLAY = "action_remove_overlay"

const val ACTION_CAPTURE_SNAPSHOT = "action_capture_snapshot"

const val EXTRA_X = "position_x"
const val EXTRA_Y = "position_y"

private const val DEFAULT_TIME_DELAY = 200L

private const val MSG_START_TIME_DOWN = 0x0b

private const val MSG_STOP_TIME_DOWN = 0x0c

private const val MSG_RESTART_TIME_DOWN = 0x0d

/**
 * Every countdown message (start, stop, restart) is sent with this delay, so each request takes
 * effect 3 s later, and a second request of the same kind in that window is dropped.
 */
private const val DELAY_MIN_DOWN_SHIFT_MS = 3000L

private const val DELAY_MUL = 60 * 1000L

/**
 * Tick interval of 30 000 ms; ticks only log the remaining time, so this sets how often that log
 * appears, not when the projection stops.
 */
private const val COUNT_DOWN_INTERVAL = 3000L * 10

private const val TIME_DOWN_LOG_TAG = "SkyTick"

internal class MediaProjectionService : Service() {
    companion object {
        /**
         * Set true once startProjection has run and false by stopMediaProjection; exposed as a
         * static field so code outside this class can read the recording state.
         */
        @Keep
        @JvmField
        var isRecording: Boolean = false
    }

    /**
     * A client bound in the same process receives this object itself, so these calls run
     * synchronously on the client's thread, not on projectionHandler.
     */
    @Keep
    inner class MediaProjectionBinder(val intent: Intent) : Binder() {
        fun startScreenshotParse() {
            screenshot()
        }

        fun cancelScreenshotParse() {
            cancelScreenshot()
        }

        fun detectText(x: Int, y: Int): Block? {
            return this@MediaProjectionService.detectText(x, y)
        }
    }

    private val mediaProjectionManager by lazy {
        getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    private val projectionHandler by lazy {
        createProjectionHandler()
    }

    private val timeDownHandler by lazy {
        val handlerThread = HandlerThread("time_tick")
        handlerThread.start()
        object : Handler(handlerThread.looper) {
            override fun handleMessage(msg: Message) {
                handleTimeTickMessage(msg)
            }
        }
    }

    private val mainHandler by lazy {
        createMainHandler()
    }

    /**
     * virtualDisplay, imageReader and mediaProjection are created together in startProjection and
     * released together in stopMediaProjection, both on projectionHandler.
     */
    private var virtualDisplay: VirtualDisplay? = null

    private var imageReader: ImageReader? = null

    private var mediaProjection: MediaProjection? = null

    /**
     * Latest result from screenshot, read by detectText; cleared by cancelScreenshot,
     * stopMediaProjection and ACTION_DETECT_TEXT_STOP.
     */
    private var currentText: VisionRecognizeResult? = null

    private var mStatusBarHeight: Int? = null

    private var isRequestPermission = false

    override fun onBind(intent: Intent): IBinder {
        Log.d("Service", "onBind")
        return MediaProjectionBinder(intent)
    }

    override fun onCreate() {
        super.onCreate()
        registerLocalReceiver(this)
        mStatusBarHeight = statusBarHeight()
    }

    private fun registerLocalReceiver(context: Context) {
        LocalBroadcastManager.getInstance(context).apply {
            registerReceiver(
                localReceiver, IntentFilter().apply {
                    addAction(AccessService.BROADCAST_ACTION_PACKAGE_CHANGED)
                }
            )
        }
    }

    private fun unregisterLocalReceiver(context: Context) {
        LocalBroadcastManager.getInstance(context).apply {
            unregisterReceiver(localReceiver)
        }
    }

    /**
     * When another package comes to the front and it is not in
     * FloatingManager.mediaProjectionPackageList, the service leaves the foreground and tears down
     * capture, so recording lasts only while a listed package is shown.
     */
    private val localReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                AccessService.BROADCAST_ACTION_PACKAGE_CHANGED -> {
                    val extraPackageName = intent.getStringExtra(AccessService.EXTRA_PACKAGE_NAME)
                    if(!FloatingManager.mediaProjectionPackageList().contains(extraPackageName)) {
                        stopForeground(true)
                        stopMediaProjection()
                    }
                }
            }
        }
    }

    /**
     * Builds a silent, badge-less notification for startForeground; the fixed channel id means
     * repeated starts reuse the same channel instead of adding new ones.
     */
    private fun createNotification(): Notification {
        val notificationChannelId = "media_projection_channel_id"
        val builder = NotificationCompat.Builder(applicationContext, notificationChannelId).apply {
            setPriority(NotificationCompat.PRIORITY_MIN)
            setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
            setNumber(0)
        }

        val channel = NotificationChannelCompat.Builder(
            notificationChannelId,
            NotificationManagerCompat.IMPORTANCE_NONE
        )
            .setName("media_projection_channel_name")
            .setDescription("media projection")
            .setShowBadge(false)
            .setLightsEnabled(false)
            .setVibrationEnabled(false)
            .build()

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        notificationManager.createNotificationChannel(channel)
        return builder.build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.d("Service", "onStartCommand, flags:$flags, startId:$startId, action:$action")
        when (action) {
            ACTION_START_MEDIA_PROJECTION -> {
                // Recent Android versions require a running foreground service before a
                // MediaProjection may be obtained, so this comes first, and the projection itself
                // is created later on projectionHandler.
                startForeground(NOTIFICATION_ID, createNotification())
                projectionHandler.post {
                    intent?.run {
                        val resultCode = getIntExtra(EXTRA_RESULT_CODE, 0)
                        isRequestPermission = getBooleanExtra(EXTRA_REQUEST_PERMISSION, false)
                        val resultData = getParcelableExtra<Intent>(EXTRA_DATA)
                        // With no result data in the intent, startProjection is skipped; otherwise
                        // the first-frame flag and delay are reset so the new display's first
                        // frame is handled again.
                        resultData?.let {
                            imageGot = false
                            delayMillis = DEFAULT_TIME_DELAY
                            startProjection(resultCode, it)
                        }
                    }
                }
            }
            ACTION_DETECT_TEXT_START -> {
            }
            ACTION_DETECT_TEXT_STOP -> {
                currentText = null
            }
            ACTION_REMOVE_OVERLAY -> {
            }
            ACTION_CAPTURE_SNAPSHOT -> {
                // Runs 200 ms later on projectionHandler; if no frame can be acquired,
                // translateDoneState is called so the caller's pending state still ends.
                projectionHandler.postDelayed({
                    imageReader?.captureSnapshot()?.apply {
                        parserText(this)
                    } ?: GlobalTranslateApi.translateDoneState()
                    // Keep the idle countdown from stopping the recording.
                    restartTimeDown()
                }, DEFAULT_TIME_DELAY)
            }
        }
        // The service is not recreated after the process is killed, because the projection grant
        // in the start intent cannot be reused.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopMediaProjection()
        unregisterLocalReceiver(this)
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        notificationManager.cancel(NOTIFICATION_ID)
        // Work already due, such as the release posted above, still runs before the threads end.
        projectionHandler.looper.quitSafely()
        timeDownHandler.looper.quitSafely()
        super.onDestroy()
    }

    // Handles only the first available frame, after a short delay.
    private val onImageAvailableListener = ImageReader.OnImageAvailableListener {
        if (imageGot) return@OnImageAvailableListener
        imageGot = true
        projectionHandler.postDelayed({
            handleImageAvailable(it)
        }, delayMillis)
    }

    private var imageGot = false
    private var delayMillis = DEFAULT_TIME_DELAY
    @SuppressLint("WrongConstant")
    private fun createVirtualDisplay() {
        DisplayMetrics().also { metrics ->
            (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
            with(metrics) {
                imageReader = ImageReader.newInstance(
                    widthPixels,
                    heightPixels,
                    PixelFormat.RGBA_8888,
                    1
                )
                virtualDisplay = mediaProjection?.createVirtualDisplay(
                    "record_screen",
                    widthPixels,
                    heightPixels,
                    Resources.getSystem().displayMetrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    imageReader?.surface,
                    null,
                    projectionHandler
                )
                imageReader?.setOnImageAvailableListener(onImageAvailableListener, projectionHandler)
            }
        }
    }

    /**
     * Resource release is posted to projectionHandler so it cannot interleave with startProjection
     * or frame handling there, while the flags and currentText are cleared at once on the calling
     * thread.
     */
    private fun stopMediaProjection() {
        Log.d("Service", "stopMediaProjection.")
        projectionHandler.post {
            // The display is released before the reader that owns its surface is closed, and the
            // callback is unregistered before stop() so that stopping does not call back into
            // onStop and this method again.
            virtualDisplay?.release()
            mediaProjection?.unregisterCallback(mediaProjectionCallback)
            mediaProjection?.stop()
            imageReader?.close()
            virtualDisplay = null
            mediaProjection = null
            imageReader = null
        }
        isRecording = false
        currentText = null
        stopTimeDown()
    }

    /**
     * Fires when the system or the user ends the projection; ends the pending translate state,
     * then runs the normal teardown.
     */
    private val mediaProjectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            super.onStop()
            GlobalTranslateApi.translateDoneState()
            stopMediaProjection()
        }
    }

    /**
     * Runs on projectionHandler, so the projection callback and the display both report on that
     * thread; it also arms the idle countdown.
     */
    private fun startProjection(resultCode: Int, data: Intent) {
        Log.d("Service", "startProjection:$resultCode")
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data)?.apply {
            registerCallback(mediaProjectionCallback, projectionHandler)
        }
        createVirtualDisplay()
        isRecording = true
        startTimeDown()
    }

    /**
     * When the service was started only to request permission, the first frame is dropped instead
     * of being sent for translation.
     */
    private fun handleImageAvailable(imageReader: ImageReader) {
        if (isRequestPermission) return
        imageReader.captureSnapshot()?.let {
            Log.d("Service", "acquireLatestImage:success")
            parserText(it)
        } ?: Log.e("Service", "acquireLatestImage:null")
    }

    private var cancelTime = 0L
    /**
     * Stamps the cancel time, which screenshot compares with its own start time to throw away a
     * result that was still running when the cancel came.
     */
    private fun cancelScreenshot() {
        currentText = null
        cancelTime = SystemClock.elapsedRealtime()
        Log.i("Sky", "cancelScreenshot:" + cancelTime)
    }

    private var startParseTime = 0L
    /**
     * Runs recognition synchronously on the binder caller's thread. Example: parse starts at 1000
     * ms and cancel arrives at 1500 ms, so 1500 > 1000 and currentText becomes null; a cancel at
     * 900 ms is older and the result is kept.
     */
    private fun screenshot() {
        startParseTime = SystemClock.elapsedRealtime()
        Log.i("Sky", "screenshot:" + startParseTime)
        // Keep the idle countdown from stopping the recording.
        restartTimeDown()
        val image = imageReader.captureSnapshot()
        val result = image?.let { justParserText(it) }
        if (cancelTime > startParseTime) {
            currentText = null
        } else {
            currentText = result
        }
    }

    /**
     * The search runs from the end of the block list, so when blocks overlap, the one listed last
     * wins; returns null when no result is stored or no block is hit.
     */
    private fun detectText(x: Int, y: Int): Block? {
        Log.v("Sky", "detectText, text:${currentText != null} x:${x}, y:$y")
        // Keep the idle countdown from stopping the recording.
        restartTimeDown()
        return currentText?.blocks?.findLast { it.rect.contains(x, y) }
    }

    /**
     * Errors from translation are only printed; use closes the image either way, which frees the
     * reader's single slot.
     */
    private fun parserText(image: Image) {
        try {
            image.use {
                parserTextImpl(image)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike parserText this does not catch, so a failure reaches the screenshot caller after the
     * image is closed.
     */
    private fun justParserText(image: Image): VisionRecognizeResult? {
        return image.use {
            justParserTextImpl(image)
        }
    }

    /**
     * Only an explicit FAILED triggers failed(); any other result is left to the translate
     * implementation to report.
     */
    private fun parserTextImpl(image: Image) {
        // A missing impl counts as FAILED.
        val translateResult = GlobalTranslateApi.impl?.translateBitmap(applicationContext, image.toBitmap()) ?: BitmapToTextUtil.FAILED
        if (translateResult == BitmapToTextUtil.FAILED) failed()
    }

    private fun justParserTextImpl(image: Image): VisionRecognizeResult? {
        return GlobalTranslateApi.impl?.justTranslateBitmap(applicationContext, image.toBitmap())
    }

    /**
     * Posted to mainHandler because it hides a view and updates the shared translate state.
     */
    private fun failed() {
        mainHandler.post {
            hideLoadingView()
            GlobalTranslateApi.translateDoneState()
        }
    }

    private fun detectText(image: Image, x: Int, y: Int): TextBlock? {
        Log.i("Sky", "detectText, x:$x, y:$y")
        val text = processImage(this, image)
        val textBlock = text.findBlock(x, y)
        println("textBlock===${textBlock?.text}")
        log(msg = "${textBlock?.text}")
        return textBlock
    }

    private fun logCurrentText(currentText: Text?) {
        Log.i("Sky", "current text:" + currentText?.text)
        currentText?.let { text ->
            text.textBlocks?.forEach { textBlock ->
                Log.d(
                    "Sky",
                    "item, text:${textBlock.text}, lines:${textBlock.lines} rect:${textBlock.boundingBox}"
                )
            }
        }
        Log.i("Sky", "current text size:" + currentText?.textBlocks?.size)
    }

    private fun saveImage(image: Image) {
        val cropFile = File(
            applicationContext.externalCacheDir,
            "crop_image_${System.currentTimeMillis()}.jpg"
        )
        if (cropFile.exists()) cropFile.delete()
        if (!BitmapUtil.saveBitmapToFile(image.toBitmap(), cropFile)) {
            cropFile.deleteOnExit()
        }
        Log.i("Sky", "saveImage:${cropFile.absolutePath}")
    }

    /**
     * A null reader gives null, and an exception from acquireLatestImage, such as when the single
     * image is still held, is printed and also turned into null.
     */
    private fun ImageReader?.captureSnapshot(): Image? {
        return try {
            this?.acquireLatestImage()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private var timer: CountDownTimer? = null
    /**
     * Runs on the time_tick thread; the countdown length comes from impl.timeDownMinute, or 5
     * minutes when no impl is set.
     */
    fun handleTimeTickMessage(msg: Message) {
        when (msg.what) {
            MSG_START_TIME_DOWN -> startTimeDownImpl(
                GlobalTranslateApi.impl?.timeDownMinute ?: 5
            )
            MSG_STOP_TIME_DOWN -> stopTimeDownImpl()
            MSG_RESTART_TIME_DOWN -> restartTimeDownImpl()
        }
    }

    /**
     * hasMessages checks keep one pending message of each kind, so bursts of calls collapse into
     * one.
     */
    private fun startTimeDown() {
        if (!timeDownHandler.hasMessages(MSG_START_TIME_DOWN)) {
            timeDownHandler.sendEmptyMessageDelayed(MSG_START_TIME_DOWN, DELAY_MIN_DOWN_SHIFT_MS)
        }
    }

    private fun stopTimeDown() {
        if (!timeDownHandler.hasMessages(MSG_STOP_TIME_DOWN)) {
            timeDownHandler.sendEmptyMessageDelayed(MSG_STOP_TIME_DOWN, DELAY_MIN_DOWN_SHIFT_MS)
        }
    }

    private fun restartTimeDown() {
        if (!timeDownHandler.hasMessages(MSG_RESTART_TIME_DOWN)) {
            timeDownHandler.sendEmptyMessageDelayed(MSG_RESTART_TIME_DOWN, DELAY_MIN_DOWN_SHIFT_MS)
        }
    }

    /**
     * Cancels any running timer before creating a new one, so only one countdown exists. Example:
     * 5 minutes gives 5 × 60 000 = 300 000 ms, with a tick logged every 30 000 ms, and onFinish
     * then stops the projection.
     */
    private fun startTimeDownImpl(minute: Int) {
        stopTimeDownImpl()
        Log.v(TIME_DOWN_LOG_TAG, "startTimeDown, minute:$minute")
        timer = object : CountDownTimer(minute * DELAY_MUL, COUNT_DOWN_INTERVAL) {
            override fun onTick(millisUntilFinished: Long) {
                Log.v(TIME_DOWN_LOG_TAG, "millisUntilFinished:$millisUntilFinished")
            }
            override fun onFinish() {
                Log.v(TIME_DOWN_LOG_TAG, "onFinish:")
                stopMediaProjection()
            }
        }
        timer?.start()
    }

    private fun stopTimeDownImpl() {
        timer?.run {
            Log.v(TIME_DOWN_LOG_TAG, "stopTimeDown")
            cancel()
        }
        timer = null
    }

    /**
     * Restart goes through startTimeDown, so a fresh countdown begins about 6 s after
     * restartTimeDown is called: 3 s for this message plus 3 s for the start message.
     */
    private fun restartTimeDownImpl() {
        Log.v(TIME_DOWN_LOG_TAG, "restartTimeDown")
        startTimeDown()
    }

}

/**
 * Widens the rectangle by 10 px on every side. Example: left 100 and right 200 accept x from 90 to
 * 210, so taps just outside a block still hit it.
 */
private fun SerializableRect.contains(x: Int, y: Int): Boolean {
    val margin = 10
    return x in left - margin..right + margin
            && y in top - margin..bottom + margin
}

/**
 * The grant's resultCode and data Intent come from the system's screen-capture consent result;
 * isRequestPermission stops the first frame from being translated.
 */
fun Context.startMediaProjectionService(resultCode: Int, data: Intent?, isRequestPermission: Boolean) {
    val service = Intent(this, MediaProjectionService::class.java)
    service.action = ACTION_START_MEDIA_PROJECTION
    service.putExtra(EXTRA_DATA, data)
    service.putExtra(EXTRA_RESULT_CODE, resultCode)
    service.putExtra(EXTRA_REQUEST_PERMISSION, isRequestPermission)
    service.setPackage(packageName)
    startService(service)
}

/**
 * Stopping the service runs onDestroy, which tears down the projection and ends both handler
 * threads.
 */
fun Context.stopMediaProjectionService() {
    stopService(Intent(this, MediaProjectionService::class.java))
}

fun Context.startCaptureSnapshot() {
    val service = Intent(this, MediaProjectionService::class.java)
    service.action = ACTION_CAPTURE_SNAPSHOT
    service.setPackage(packageName)
    startService(service)
}

fun Context.startRemoveOverlay() {
    val service = Intent(this, MediaProjectionService::class.java)
    service.action = ACTION_REMOVE_OVERLAY
    service.setPackage(packageName)
    startService(service)
}

fun Context.stopDetectText() {
    val service = Intent(this, MediaProjectionService::class.java)
    service.action = ACTION_DETECT_TEXT_STOP
    service.setPackage(packageName)
    startService(service)
}

/**
 * 获取状态栏高度
 */
fun Context.statusBarHeight(): Int {
    // Reads the platform's status_bar_height dimension and truncates the float pixel value to an
    // Int.
    val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
    return resources.getDimension(resourceId).toInt()
}

/**
 * 是否有虚拟导航
 */
fun Activity.isNavigationBarShow(): Boolean {
    val display: Display = windowManager.defaultDisplay
    val size = Point()
    val realSize = Point()
    display.getSize(size)
    display.getRealSize(realSize)
    // The real size includes the system bars while getSize does not, so a different height means a
    // bar takes space, e.g. real 2400 against usable 2280 gives true.
    return realSize.y != size.y
}

/**
 * 是否手势
 */
fun Context.isGestureNavigationBarOn(): Boolean {
    // A missing setting reads as 0 and gives false; only the stored value 2 gives true.
    val mode = Settings.Secure.getInt(contentResolver, "navigation_mode", 0)
    return mode == 2
}

/**
 * 获取底部虚拟导航栏高度
 */
fun Activity.getNavigationBarHeight(): Int {
    var navigationBarHeight = 0

    // 这些机型开启手势时，底部虚拟导航栏高度为 0，关闭手势时，底部虚拟导航栏高度为正常值
    val model: String = Build.MODEL
    // For models whose name contains AD8 or AD9, gesture mode returns 0. Otherwise these models
    // skip the visibility check and return the system dimension. Other models return 0 when no bar
    // takes space.
    if (model.contains("AD8")) {
        if (isGestureNavigationBarOn()){
            return navigationBarHeight
        }
    } else if(model.contains("AD9")) {
        if (isGestureNavigationBarOn()){
            return navigationBarHeight
        }
    } else if (!isNavigationBarShow()){
        return 0
    }

    // Uses the platform's navigation_bar_height dimension in whole pixels.
    val rid = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    navigationBarHeight = resources.getDimensionPixelSize(rid)
    return navigationBarHeight
}

/**
 * 获取屏幕真实高度
 */
fun Activity.getScreenRealHeight(): Int {
    var screenHeight = 0
    // From API 30 the height comes from the current window's bounds; earlier versions use the
    // default display's real size.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = windowManager.currentWindowMetrics
        // 获取屏幕的宽度和高度（包括状态栏和导航栏）
        val bounds = windowMetrics.bounds
        screenHeight = bounds.height()
    } else {
        val display: Display = windowManager.defaultDisplay
        val realSize = Point()
        display.getRealSize(realSize)
        screenHeight = realSize.y
    }
    return screenHeight
}
