/*
 * Shows a full-screen overlay loading view through the WindowManager, sweeping a child view down
 * the screen in an endless two-second loop, and removes it again on request, on the back key or on
 * failure. The cached view and the running animator are shared by these functions.
 * markHideLoadingView() only sets a tag on the view, and the animation's repeat callback reads it
 * and hides the view at the end of the current pass. The file also shows toasts for OCR and
 * translation failures, chosen by network state, and builds layout params for other overlay
 * windows.
 */
package com.cylerex.inner.media.projection.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.net.ConnectivityManager
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnticipateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Toast

import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.overlay.WrapConstraintLayout
import com.cylerex.open.global.GlobalTranslateApi

/**
 * The one inflated loading view, reused by every show and hide call; clear() drops it so the next
 * getLoadView() inflates a fresh one.
 */
@SuppressLint("StaticFieldLeak")
private var cacheLoadView: View? = null

/**
 * The running pass animation of the shown view; hideLoadingView() cancels it.
 */
private var loadAnimator: Animator? = null

private fun Context.getLoadView(): View {
    // The Material theme wrapper is built on every call but only used when the view is inflated,
    // on first use or after clear().
    val ctx = ContextThemeWrapper(this, R.style.Theme_MaterialComponents)
    if (cacheLoadView == null) {
        cacheLoadView = LayoutInflater.from(ctx).inflate(R.layout.gt_mp_layout_loading, null)
    }
    return cacheLoadView!!
}

/**
 * Adds the view as an overlay window only when it is not already attached, then installs a
 * back-key handler. translateDoneState() runs in finally on every path, including failure.
 */
fun Context.showLoadingView() {
    val windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    else
        WindowManager.LayoutParams.TYPE_PHONE
    // FLAG_DIM_BEHIND is paired with dimAmount 0 below, so nothing is darkened. Without
    // FLAG_NOT_FOCUSABLE the window can take focus and receive the back key.
    val flags = (
            WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                    or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    val layoutParams = WindowManager.LayoutParams(type, flags, PixelFormat.TRANSPARENT)
        .apply {
            dimAmount = 0.0f
            x = 0
            y = 0
        }
    try {
        // A second show while the view is attached skips addView and starts no second animator,
        // but the key listener below is still set again.
        if (getLoadView().parent == null) {
            windowManager.addView(getLoadView(), layoutParams)
            val animationView = getLoadView().findViewById<View>(R.id.mp_animation_view)
            // For example, with heightPixels 2000 the view moves from -400 to 2000 once every 2 s,
            // then restarts at -400.
            val height = this.applicationContext.resources.displayMetrics.heightPixels
            val valueAnim = ObjectAnimator.ofFloat(
                animationView, "translationY", -400f, height.toFloat()
            ).apply {
                repeatMode = ValueAnimator.RESTART //重复模式
                repeatCount = ValueAnimator.INFINITE //一直重复
                duration = 2* 1000//两秒周期
                interpolator = getTimeInterpolator()
            }
            valueAnim.start()
            loadAnimator = valueAnim
            // Deferred hide: once markHideLoadingView() has set the tag, the next repeat hides the
            // view, so the current pass finishes rather than stopping mid-screen.
            valueAnim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                    this@showLoadingView.getLoadView().getTag(R.id.mp_animation_view)?.run {
                        hideLoadingView()
                    }
                }

                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {}
                override fun onAnimationCancel(animation: Animator?) {}
            })
        }
        getLoadView().let {
            if (it is WrapConstraintLayout)
                it.onKeyCustomListener = object : View.OnKeyListener {
                    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Both branches call hideLoadingView(), so the back key always hides
                            // the view and is consumed. Other keys return false and pass through.
                            v?.context?.let {
                                hideLoadingView()
                            } ?: run {
                                hideLoadingView()
                            }
                            return true
                        }
                        return false
                    }
                }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Removes a partly added overlay, so a failed show leaves no view on screen.
        hideLoadingView()
    } finally {
        GlobalTranslateApi.translateDoneState()
    }
}

/**
 * Reduces animationType modulo 8 to pick one of eight interpolators; for example 13 % 8 = 5
 * selects BounceInterpolator. A negative type gives a negative remainder (-3 % 8 = -3), which
 * falls to else and gives linear.
 */
fun getTimeInterpolator(): TimeInterpolator = when (GlobalTranslateApi.animationType % 8) {
    0 -> LinearInterpolator()
    1 -> AccelerateDecelerateInterpolator()
    2 -> AccelerateInterpolator()
    3 -> AnticipateInterpolator()
    4 -> AnticipateOvershootInterpolator()
    5 -> BounceInterpolator()
    6 -> DecelerateInterpolator()
    7 -> OvershootInterpolator()
    else -> LinearInterpolator()
}

/**
 * Returns false when there is no active network. Otherwise the network must be both available and
 * connected.
 */
private fun Context.isNetworkConnected(): Boolean {
    val mConnectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val mNetworkInfo = mConnectivityManager.activeNetworkInfo
    if (mNetworkInfo != null) {
        return mNetworkInfo.isAvailable && mNetworkInfo.isConnected
    }
    return false
}

/**
 * When isDestroy is true nothing happens, and translateDoneState() is not called either. A
 * connected device gets the network-error toast; an offline one gets the network-unavailable
 * toast.
 */
fun Context.ocrFailed(isDestroy: Boolean) {
    if (isDestroy) {
        return
    }
    if (this.isNetworkConnected()) {
        Toast.makeText(this, R.string.gt_network_error, Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(this, R.string.gt_network_unavailable, Toast.LENGTH_LONG).show()
    }
    GlobalTranslateApi.translateDoneState()
}

fun Context.translateFailed(isDestroy: Boolean) {
    // Same toasts and state reset as an OCR failure.
    this.ocrFailed(isDestroy)
}

/**
 * The mark tag is cleared first so a pending repeat callback does not hide again, and the pass
 * animation is cancelled; removeViewImmediate runs only if the view is attached, so a second call
 * does nothing.
 */
fun Context.hideLoadingView() {
    try {
        getLoadView().setTag(R.id.mp_animation_view, null)
        loadAnimator?.cancel()
        loadAnimator = null
        val windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (getLoadView().parent != null) {
            windowManager.removeViewImmediate(getLoadView())
        }
        // The key listener is removed so a detached view keeps no back-key handler.
        getLoadView().let {
            if (it is WrapConstraintLayout)
                it.onKeyCustomListener = null
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Only sets the tag; the view stays until the next animation repeat. A mark set while no view is
 * shown stays until hideLoadingView() clears it, so the next show would hide at its first repeat.
 */
fun Context.markHideLoadingView() {
    try {
        getLoadView().setTag(R.id.mp_animation_view, "mark")
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Params for a non-modal, non-focusable overlay that lets touches outside it through and reports
 * them as outside touches.
 */
fun getOverlayParams(): WindowManager.LayoutParams {
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    else
        WindowManager.LayoutParams.TYPE_PHONE
    val flags = (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
    val params = WindowManager.LayoutParams(type, flags, PixelFormat.TRANSPARENT)
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        params.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // On API 30 and above this overwrites the short-edges mode set just above, so only one cutout
    // mode is applied.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        params.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
    return params
}

/**
 * Drops only the cached reference. An attached view is not removed from the window manager, and
 * its animator is not cancelled.
 */
fun Context.clear() {
    cacheLoadView = null
}
