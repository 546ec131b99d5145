/*
 * Transparent activity with no transition animations that obtains screen-capture consent and
 * passes the result to the media projection service. Each launch or new intent goes through
 * handleIntent. If the keyboard extra is set, the activity finishes at once and starts global
 * translation; otherwise it shows the system capture prompt. The prompt's result reaches
 * onCaptureResult, which starts the service on success or reports the translation as done on
 * refusal. The activity then finishes 300 ms later.
 */
package com.cylerex.inner.media.projection.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import com.cylerex.inner.media.projection.startMediaProjectionService
import com.cylerex.inner.overlay.Log
import com.cylerex.open.global.GlobalTranslateApi

internal class ProjectionPermissionActivity : AppCompatActivity() {
    companion object {
        @Keep
        const val KEY_JUST_REQUEST_PERMISSION = "requestPermission"

        @Keep
        const val KEY_JUST_FINISH_FOR_KEYBOARD = "keyboard"

        /**
         * NEW_TASK is needed because the context may not be an activity. The extra makes
         * handleIntent skip the permission prompt.
         */
        fun launchForKeyboard(context: Context) {
            val intent = Intent(context, ProjectionPermissionActivity::class.java)
            intent.putExtra(KEY_JUST_FINISH_FOR_KEYBOARD, true)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Registered as a field initializer, so it exists before the activity is started, as the
     * result API requires.
     */
    private val activityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
    ) {
        onCaptureResult(it.resultCode, it.data)

        // Finishing waits 300 ms on the main looper after the result has been handled.
        Handler(Looper.getMainLooper()).postDelayed({
            finish()
        }, 300)
    }
    private var isRequestPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called with zero resources before super.onCreate, so the activity opens with no
        // transition; onPause and finish do the same on the way out.
        overridePendingTransition(0, 0)
        setTransparentStatusBar()
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    private fun requestCapturePermission() {
        val mp = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        activityLauncher.launch(mp.createScreenCaptureIntent())
        Log.d("Permission", "request screen capture permission")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val keyboard = intent?.getBooleanExtra(KEY_JUST_FINISH_FOR_KEYBOARD, false) ?: false
        Log.i("SkyTest", "handleIntent:$keyboard")
        if (keyboard) {
            finish()
            GlobalTranslateApi.startGlobalTranslate(applicationContext)
            return
        }
        // The extra falls back to the current value, so a later intent without it keeps the flag
        // set by an earlier one.
        isRequestPermission = intent?.getBooleanExtra(
                KEY_JUST_REQUEST_PERMISSION, isRequestPermission
        ) ?: isRequestPermission
        requestCapturePermission()
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun setTransparentStatusBar() {
        window?.let {
            it.statusBarColor = Color.TRANSPARENT
            it.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            it.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            it.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun onCaptureResult(resultCode: Int, data: Intent?) {
        // On refusal nothing is started, and GlobalTranslateApi is told the translation is done.
        if (resultCode == RESULT_OK) {
            startMediaProjectionService(resultCode, data, isRequestPermission)
            Log.d("Permission", "startMediaProjectionService:$isRequestPermission")
        } else {
            Log.e("Permission", "onActivityResult, resultCode is $resultCode")
            GlobalTranslateApi.translateDoneState()
        }
    }
}
