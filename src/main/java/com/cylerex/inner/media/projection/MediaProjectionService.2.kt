package com.cylerex.inner.media.projection

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.Display

import com.cylerex.inner.overlay.ocr.SerializableRect

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val ACTION_DETECT_TEXT_START = "action_detect_text_start"
const val ACTION_DETECT_TEXT_STOP = "action_detect_text_stop"

const val EXTRA_X = "position_x"
const val EXTRA_Y = "position_y"

private const val MSG_WHAT_START_TIME_DOWN   = 11
private const val MSG_WHAT_STOP_TIME_DOWN    = 12

private const val MSG_WHAT_RESTART_TIME_DOWN    = 13

private const val NOTIFICATION_ID = 100
private const val ACTION_START_MEDIA_PROJECTION = "action_start_media_projection"
private const val ACTION_CAPTURE_SNAPSHOT = "action_capture_snapshot"
private const val ACTION_REMOVE_OVERLAY = "action_remove_overlay"
private const val EXTRA_DATA = "data"
private const val EXTRA_RESULT_CODE = "result_code"
private const val EXTRA_REQUEST_PERMISSION = "isRequestPermission"

/**
 * Runs on the main looper with a MainScope, so the launched blocks and handleMessage share one
 * thread; onDestroy cancels the scope and clears every pending message.
 */
class MediaProjectionService : Service(), CoroutineScope by MainScope(), Handler.Callback {
    private var handler: Handler = Handler(Looper.getMainLooper(), this)
    private lateinit var mediaProjectionHelper: MediaProjectionHelper

    override fun onBind(p0: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        mediaProjectionHelper = MediaProjectionHelper(this)
    }

    override fun onDestroy() {
        Log.i("MediaProjectionService", "onDestroy: ")
        mediaProjectionHelper.dispose()
        handler.removeCallbacksAndMessages(null)
        cancel()
        super.onDestroy()
    }

    /**
     * Every action returns START_NOT_STICKY, so after the process is killed the service is not
     * recreated with a null intent.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.i("MediaProjectionService", "onStartCommand: action = ${intent.action}")
        val launchMode = IsLaunchedBy().getLaunchType()
        return when (intent.action) {
            ACTION_START_MEDIA_PROJECTION -> {
                // A new projection clears all three timer messages so that no stop or restart tick
                // from an earlier session fires against it.
                handler.removeMessages(MSG_WHAT_START_TIME_DOWN)
                handler.removeMessages(MSG_WHAT_STOP_TIME_DOWN)
                handler.removeMessages(MSG_WHAT_RESTART_TIME_DOWN)
                //如果启动的时候还是有画面，那么就重新启一下悬浮窗
                if (MediaProjectionUtils.isOverlayShow(this)) {
                    filpOverlay()
                }

                // Read here but not used in this branch.
                val serviceState: Boolean = intent.getBooleanExtra("ServiceState", false)
                launch {
                    // Foreground is entered before the helper starts the projection and left again
                    // once the overlay or detection has been started.
                    startForeground(NOTIFICATION_ID, createNotification())
                    // A missing EXTRA_DATA throws here; the result code falls back to 0 when
                    // absent.
                    mediaProjectionHelper.start(intent.getParcelableExtra(EXTRA_DATA)!!,intent.getIntExtra(EXTRA_RESULT_CODE,0))
                    // If OCRService is already running, detection starts on it directly; otherwise
                    // OCRService is started to show the overlay.
                    if(OCRService.sInstance != null) {
                        OCRService.sInstance!!.getCutboardManager().detectText(true,launchMode)
                        stopForeground(STOP_FOREGROUND_REMOVE)
                    }else {
                        showOverlay(intent.getBooleanExtra(EXTRA_REQUEST_PERMISSION, false))
                        stopForeground(STOP_FOREGROUND_REMOVE)
                    }
                }
                START_NOT_STICKY
            }

            ACTION_CAPTURE_SNAPSHOT -> {
                launch {
                    // OCRService is stopped first, and the stored result code and data are reset
                    // to 0 and null before the snapshot flip.
                    stopService(Intent(this@MediaProjectionService,OCRService::class.java))
                    startForeground(NOTIFICATION_ID, createNotification())
                    MediaProjectionUtils.setMediaResultCode(AppOCR.context!!,0)
                    MediaProjectionUtils.setMediaData(AppOCR.context!!,null)
                    flipCaptureSnapshot()
                    MediaProjectionUtils.delayCheck(AppOCR.context!!,0)
                    // Keeps the notification in the foreground for 500 ms after the delayed check
                    // is scheduled, then removes it.
                    delay(500)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                }
                START_NOT_STICKY
            }

            ACTION_REMOVE_OVERLAY -> {
                removeOverlay()
                START_NOT_STICKY
            }

            ACTION_DETECT_TEXT_START -> {
                // Event type is "5" normally and "7" when a non-zero screen recording state was
                // pending; that state is reset to 0 once reported.
                var eventType : String = "5"
                if(GlobalUiResourceApi.getScreenRecordingState() != 0){
                    eventType = "7"
                    GlobalUiResourceApi.setScreenRecordingState(0)
                }
                EventUtils.reportEventClick(AppOCR.context!!,"ocr_eventPage",eventType,"recording")
                MediaProjectionUtils.setLaunchLocationType(AppOCR.context!!,0)
                MediaProjectionUtils.setLaunchRecord(AppOCR.context!!,true)
                restartCutboardDetect(true)
                START_NOT_STICKY
            }

            ACTION_DETECT_TEXT_STOP -> {
                // Timers are cleared only when OCRService exists; the shortcut and recording state
                // below are always updated.
                if(OCRService.sInstance != null) {
                    handler.removeMessages(MSG_WHAT_START_TIME_DOWN)
                    handler.removeMessages(MSG_WHAT_STOP_TIME_DOWN)
                    handler.removeMessages(MSG_WHAT_RESTART_TIME_DOWN)
                    OCRService.sInstance!!.getCutboardManager().detectText(false,launchMode)
                }
                GlobalUiResourceApi.setShortcutsRecording(false)
                MediaProjectionUtils.setScreenRecordingState(AppOCR.context!!,1)
                START_NOT_STICKY
            }

            else -> START_NOT_STICKY
        }
    }

    /**
     * Shows a capture-failed tip instead of detecting when the helper cannot restart; both paths
     * do nothing if OCRService is absent.
     */
    private fun restartCutboardDetect(showType : Boolean){
        if (mediaProjectionHelper.restart()) {
            if(OCRService.sInstance != null) {
                OCRService.sInstance!!.getCutboardManager().detectText(showType, IsLaunchedBy().getLaunchType(),false)
            }
        } else {
            if(OCRService.sInstance != null) {
                OCRService.sInstance!!.getCutboardManager().shortTips(R.string.cylerex_selection_ocr_capture_failed)
            }
        }
    }


    /**
     * Uses the literal key "isRequestPermission", the same string as EXTRA_REQUEST_PERMISSION.
     */
    private fun showOverlay(flag: Boolean) {
        startService(Intent(this, OCRService::class.java).apply {
            putExtra("isRequestPermission", flag)
        })
    }

    private fun removeOverlay() {
        if (OCRService.sInstance != null) {
            OCRService.sInstance!!.removeCutboardDetect()
        }
    }

    private fun flipCaptureSnapshot() {
        if (OCRService.sInstance != null) {
            OCRService.sInstance!!.filpCapture()
        }
    }

    private fun filpOverlay() {
        if (OCRService.sInstance != null) {
            OCRService.sInstance!!.filpOverlay()
        }
    }

    private fun createNotification(): Notification {
        // Before API 26 no channel exists, so a plain builder is used.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Notification.Builder(this).build()
        } else {
            val channelId = "Translate"
            assert(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            )
            val channel = NotificationChannel(
                channelId,
                resources.getString(R.string.cylerex_OverlayNoti),
                NotificationManager.IMPORTANCE_LOW
            )
            channel.enableVibration(false)
            channel.enableLights(false)
            channel.setShowBadge(false)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel with an existing id only updates it, so calling this on every
            // start is harmless.
            manager.createNotificationChannel(channel)

            Notification.Builder(this, channelId).setAutoCancel(true).build()
        }
    }

    /**
     * START schedules a stop after 180000 ms (3 minutes) and an immediate restart tick; each tick
     * repeats every 1500 ms while the overlay stays shown.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_WHAT_STOP_TIME_DOWN -> {
                Log.i("MediaProjectionService","stopDetectText by timeout")
                // Goes through the service again with ACTION_DETECT_TEXT_STOP, which clears the
                // remaining timers.
                stopDetectText()
            }
            MSG_WHAT_START_TIME_DOWN -> {
                handler.sendEmptyMessageDelayed(MSG_WHAT_STOP_TIME_DOWN, 180000)
                handler.sendEmptyMessage(MSG_WHAT_RESTART_TIME_DOWN)
            }
            MSG_WHAT_RESTART_TIME_DOWN -> {
                // Dropping queued ticks first keeps only one 1500 ms restart loop alive at a time.
                handler.removeMessages(MSG_WHAT_RESTART_TIME_DOWN)
                if(OCRService.sInstance != null){
                    OCRService.sInstance!!.getCutboardManager().restartCutBoard(true)
                    //判断悬浮窗是否处于显示状态，如果不是，则关闭录制
                    if(!MediaProjectionUtils.isOverlayShow(this)) {
                        if(OCRService.sInstance != null) {
                            OCRService.sInstance!!.getCutboardManager().detectText(false,IsLaunchedBy().getLaunchType())
                        }
                    }else {
                        handler.sendEmptyMessageDelayed(MSG_WHAT_RESTART_TIME_DOWN, 1500)
                    }
                }
            }
        }
        // Returning false lets the Handler fall through to its own handleMessage, which does
        // nothing here.
        return false
    }
}

/**
 * Hit test widened by 10 px on every side; bounds are inclusive, so for left 100 and right 200, x
 * values from 90 to 210 match.
 */
private fun SerializableRect.contains(x: Int, y: Int): Boolean {
    val margin = 10
    return x in left - margin..right + margin
            && y in top - margin..bottom + margin
}

fun Context.startMediaProjectionService(resultCode: Int, data: Intent?, isRequestPermission: Boolean) {
    val service = Intent(this, MediaProjectionService::class.java)
    service.action = ACTION_START_MEDIA_PROJECTION
    service.putExtra(EXTRA_DATA, data)
    service.putExtra(EXTRA_RESULT_CODE, resultCode)
    service.putExtra(EXTRA_REQUEST_PERMISSION, isRequestPermission)
    // The package is set so that the intent resolves only inside this app.
    service.setPackage(packageName)
    startService(service)
}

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
    val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
    // Throws Resources.NotFoundException if the system dimen does not exist, because the id is
    // then 0.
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
    // A difference between the real height and the usable height is taken to mean that a
    // navigation bar takes up room.
    return realSize.y != size.y
}

/**
 * 是否手势
 */
fun Context.isGestureNavigationBarOn(): Boolean {
    val mode = Settings.Secure.getInt(contentResolver, "navigation_mode", 0)
    // A navigation_mode of 2 is treated as gesture navigation; a missing setting reads as 0.
    return mode == 2
}

/**
 * 获取底部虚拟导航栏高度
 */
fun Activity.getNavigationBarHeight(): Int {
    var navigationBarHeight = 0

    // 这些机型开启手势时，底部虚拟导航栏高度为 0，关闭手势时，底部虚拟导航栏高度为正常值
    val model: String = Build.MODEL
    // On these models only the gesture setting is checked; with gestures off the system dimen is
    // returned even if no bar is shown.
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

    val rid = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    navigationBarHeight = resources.getDimensionPixelSize(rid)
    return navigationBarHeight
}

/**
 * 获取屏幕真实高度
 */
fun Activity.getScreenRealHeight(): Int {
    var screenHeight = 0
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
