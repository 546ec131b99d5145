/*
 * Shows translated screen text as positioned overlay labels on top of a screenshot or launcher
 * wallpaper, and lets the user switch languages and translate again. Items arrive as a parcelable
 * list, are spaced apart by reformat, and are drawn by parseNotes once the first global layout has
 * measured the window in initStartPointXY. Layout offsets, keyboard area and launcher-icon metrics
 * are kept in fields that the view builders read, so measurement must come before building.
 * Language choices from the floating helper start a re-translation on IO, whose callbacks return
 * to the main thread through startTranslateLoading and startTranslateDone. finish and onDestroy
 * both clear shared state and report completion to GlobalTranslateApi.
 */
package com.cylerex.inner.media.projection.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.get
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.ITranslateCallback
import com.cylerex.inner.media.projection.getNavigationBarHeight
import com.cylerex.inner.media.projection.getScreenRealHeight
import com.cylerex.inner.media.projection.statusBarHeight
import com.cylerex.inner.media.projection.widget.hideLoadingView
import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.lib.float_.ILanguageSelectedCallback
import com.cylerex.inner.overlay.lib.float_.ResultFloatHelper
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.inner.overlay.service.getDefaultLauncherPkg
import com.cylerex.inner.overlay.translate.multiFromLanguage
import com.cylerex.inner.overlay.translate.multiTargetLanguage
import com.cylerex.inner.overlay.view.menu.getScreenWidth
import com.cylerex.inner.overlay.view.menu.isLandscape
import com.cylerex.inner.util.BitmapUtil
import com.cylerex.inner.util.PaletteUtils
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.lib.float_.MyViewOutlineProvider
import com.cylerex.overlay.lib.float_.outline
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives language picks from the floating result helper through ILanguageSelectedCallback.
 */
class MultiTranslateActivity : ComponentActivity(), ILanguageSelectedCallback {
    /**
     * Container that holds one label view per item; parseNotes clears it and fills it again on
     * each render.
     */
    internal val mResultGroupLayout by lazy {
        findViewById<FrameLayout>(R.id.result_layout)
    }
    internal val mBottomBarGroupLayout by lazy {
        findViewById<FrameLayout>(R.id.bottom_bar_layout)
    }
    private val mProgressBar by lazy {
        findViewById<ProgressBar>(R.id.progress_bar)
    }
    private val mImage by lazy {
        findViewById<ImageView>(R.id.image_bg)
    }
    /**
     * Screen size in real pixels, used by checkCropLauncherWallpaper to map screen coordinates
     * onto the wallpaper bitmap.
     */
    private val screenWidth by lazy {
        getScreenWidth(this)
    }
    private val screenHeight by lazy {
        getScreenRealHeight()
    }
    /**
     * Window offsets set in initStartPointXY and subtracted from item rects in createLayout; null
     * until the first layout, where createLayout treats them as 0.
     */
    private var mTopMarginSpace: Int? = null
    private var mStartMarginSpace: Int? = null
    private val mPaddingLeft by lazy {
        dim(R.dimen.gt_item_txt_padding_left).toInt()
    }
    private val mPaddingRight by lazy {
        dim(R.dimen.gt_item_txt_padding_right).toInt()
    }
    /**
     * Read once, from the default locale, and used to choose between marginEnd and marginStart and
     * between END and START gravity.
     */
    private val isRtl by lazy {
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }
    /**
     * The items last rendered; saved in the instance state and used for re-translation and for the
     * joined text in toHiTranslate.
     */
    private var mItemsList: ArrayList<MultiViewItem>? = null
    private var isNeedTopMargin = false
    private var isFromAccessibility = false
    /**
     * True only on a fresh start; getTextsTranslate sets it to true just while it renders again.
     */
    internal var needToast = true
    /**
     * Screen area taken up by a soft keyboard, or null when none was detected; items lying fully
     * inside it get no label.
     */
    private var keyboardRect: Rect? = null
    /**
     * Makes the language float appear once per activity; finish and onDestroy reset it.
     */
    internal var isShowed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideLoadingView()
        setDarkStatusBar(
            !isDarkTheme(),
            true
        )
        registerBroadcast()
        setContentView(R.layout.gt_activity_translate_result)
        // Items come from the saved state after recreation and from the launching intent the first
        // time.
        needToast = savedInstanceState == null
        val rectList = if (savedInstanceState == null) {
            intent.getParcelableArrayListExtra<MultiViewItem>(EXTRA_NODES)
        } else {
            savedInstanceState.getParcelableArrayList<MultiViewItem>("nodes")
        }
        val itemList = reformat(rectList)
        // The capture must have been taken in the orientation the activity is in now, or the item
        // coordinates would not match the screen, so the activity closes instead.
        val orientation = intent.getBooleanExtra(EXTRA_ORIENTATION_PORTRAIT, false)
        if (orientation != isOrientationPortrait()) {
            reTranslateFailed()
            return
        }
        // The top offset is subtracted only when the status bar was not cropped out of the
        // capture.
        isNeedTopMargin = if (savedInstanceState == null) {
            !intent.getBooleanExtra(EXTRA_CROPED_STATUS_BAR, false)
        } else {
            savedInstanceState.getBoolean(KEY_IS_NEED_TOP_MARGIN, isNeedTopMargin)
        }
        isFromAccessibility = savedInstanceState?.getBoolean(
            KEY_IS_ACCESSIBILITY_FROM,
            isFromAccessibility
        ) ?: intent.getBooleanExtra(EXTRA_ACCESSIBILITY_FROM, isFromAccessibility)
        // Measurement needs a laid-out window, so rendering waits for the first global layout;
        // removing the listener first keeps later layouts from rendering again.
        mResultGroupLayout.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mResultGroupLayout.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                // Must run before parseNotes, because createLayout reads the start and top offsets
                // and createTextView reads keyboardRect.
                initStartPointXY()
                parseNotes(mResultGroupLayout, itemList)
            }
        })
        mResultGroupLayout.setOnClickListener {
            onClickResultLayout()
        }
    }

    /**
     * Shifts the left or top edge of later rects in place so each pair keeps at least the minimum
     * gap; only the moved edge changes, so a shifted rect gets smaller. Example with a minimum
     * horizontal gap of 10: A=(0,0,100,50) and B=(105,0,200,50) lie on the same row with a gap of
     * 5, so B.left becomes 10-5+105=110. A null list returns null, and a list of one item is left
     * as it is.
     */
    private fun reformat(rectList: ArrayList<MultiViewItem>?): ArrayList<MultiViewItem>? {
        rectList ?: return null
        val minMarginY = dim(R.dimen.gt_min_margin_v).toInt()
        val minMarginX = dim(R.dimen.gt_min_margin_h).toInt()
        for (i in 0 until rectList.size - 1) {
            val item = rectList[i]
            val mRect = item.rect
            for (h in i + 1 until rectList.size) {
                val mItem = rectList[h]
                val rect = mItem.rect
                val intersection = intersection(mRect, rect)
                val isSameRow = isSameRow(mRect, rect, intersection)
                val marginX = if (isSameRow) rect.left - mRect.right else minMarginX
                val isSameColumn = isSameColumn(mRect, rect, intersection)
                // A vertical gap counts only for rects in the same column; any other pair is given
                // the minimum, which leaves top unchanged.
                val marginY = if (isSameRow || !isSameColumn) minMarginY else rect.top - mRect.bottom
                if (marginX < minMarginX) {
                    rect.left = minMarginX - marginX + rect.left
                }
                if (marginY < minMarginY) {
                    rect.top = minMarginY - marginY + rect.top
                }
            }
        }
        return rectList
    }

    /**
     * 矩形交集
     */
    private fun intersection(mRect1: Rect, mRect2: Rect): Rect {
        // When the rects do not overlap, the (-1,-1,-1,-1) result has zero width and height, so
        // callers skip their overlap branch; rects that only touch at an edge also give zero width
        // or height.
        val left: Int = Math.max(mRect1.left, mRect2.left)
        val top: Int = Math.max(mRect1.top, mRect2.top)
        val right: Int = Math.min(mRect1.right, mRect2.right)
        val bottom: Int = Math.min(mRect1.bottom, mRect2.bottom)
        if (left > right || top > bottom) {
            return Rect(-1, -1, -1, -1)
        }
        return Rect(left, top, right, bottom)
    }

    /**
     * For overlapping rects, an overlap taller than it is wide counts as the same row. Otherwise
     * the first rect must not start right of the second, and either top edge must fall within the
     * other's vertical span.
     */
    private fun isSameRow(leftRect: Rect, rightRect: Rect, intersection: Rect): Boolean {
        if (intersection.width() > 0 && intersection.height() > 0) {
            return intersection.height() > intersection.width()
        }
        if (leftRect.left > rightRect.left) {
            return false
        }
        var isLine = leftRect.top in rightRect.top..rightRect.bottom
        if (isLine) {
            return true
        }
        isLine = rightRect.top in leftRect.top until leftRect.bottom
        if (isLine) {
            return true
        }
        return false
    }

    /**
     * Mirror of isSameRow: an overlap wider than tall counts as the same column. Otherwise the
     * first rect must not start below the second, and its left edge, or its right edge, must lie
     * within the second's horizontal span.
     */
    private fun isSameColumn(first: Rect, second: Rect, intersection: Rect): Boolean {
        if (intersection.width() > 0 && intersection.height() > 0) {
            return intersection.width() > intersection.height()
        }
        if (first.top > second.top) {
            return false
        }
        var isLine = first.left in second.left..second.right
        if (isLine) {
            return true
        }
        isLine = first.right > second.left && first.right <= second.right
        if (isLine) {
            return true
        }
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_IS_NEED_TOP_MARGIN, isNeedTopMargin)
        outState.putBoolean(KEY_IS_ACCESSIBILITY_FROM, isFromAccessibility)
        // Items are saved only after parseNotes has stored them, so a recreation before the first
        // render falls back to the intent in onCreate.
        if (mItemsList != null) {
            outState.putParcelableArrayList("nodes", mItemsList)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isNeedTopMargin = savedInstanceState.getBoolean(KEY_IS_NEED_TOP_MARGIN, isNeedTopMargin)
        isFromAccessibility = savedInstanceState.getBoolean(KEY_IS_ACCESSIBILITY_FROM, isFromAccessibility)
        mItemsList = savedInstanceState.getParcelableArrayList("nodes")
    }

    /**
     * Tapping the background or any label shows or hides every label at once, so the user can see
     * the screen underneath.
     */
    private fun onClickResultLayout() {
        val childCount = mResultGroupLayout.childCount
        for (i in 0 until childCount) {
            val child = mResultGroupLayout.getChildAt(i)
            toggleVisible(child)
        }
    }

    private fun toggleVisible(child: View?) {
        if (child != null) {
            val vis: Int = child.visibility
            child.visibility = if (vis == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /**
     * The visible display frame gives the window offset; when it reports the origin, the view's
     * global visible rect is used instead. With a screenshot, the image is cropped to the frame
     * width from the frame's left edge and from y=0 to bmHeight.
     */
    private fun initStartPointXY() {
        val rect = Rect()
        mResultGroupLayout.getWindowVisibleDisplayFrame(rect)
        if (rect.top == 0 && rect.left == 0) {
            mResultGroupLayout.getGlobalVisibleRect(rect)
        }
        mStartMarginSpace = rect.left
        mTopMarginSpace = if (isNeedTopMargin) rect.top else 0
        Log.i(
            "onGlobalLayout",
            "top:$mTopMarginSpace, statusBar:${statusBarHeight()}, start:$mStartMarginSpace, isFromAccessibility:$isFromAccessibility",
        )
        if (isFromAccessibility) {
            mImage.visibility = View.GONE
        } else {
            mImage.visibility = View.VISIBLE
            val bitmap = GlobalTranslateApi.impl?.getBitmapToTextUtils()?.decodeSourceBitmap() ?: return
            Log.i("SkyTest", "get bitmap:${bitmap.width}x${bitmap.height}")
            Log.i("SkyTest", "rect:${rect}")
            val statusBarHeight = statusBarHeight()
            val navigationBarHeight = getNavigationBarHeight()
            val screenHeight = getScreenRealHeight()
            val contentHeight = screenHeight - statusBarHeight - navigationBarHeight
            // When the status bar and navigation bar heights together are 0, contentHeight equals
            // screenHeight and the navigation bar height is taken off again; otherwise the content
            // height is used as it is.
            val bmHeight = if (contentHeight == screenHeight) { // Phone without navigationBar.
                contentHeight - navigationBarHeight
            } else {
                contentHeight
            }
            keyboardRect = if (isFromAccessibility) {
                null
            } else {
                // A keyboard is assumed when the visible frame is more than 200 px shorter than
                // the content height. It then covers the frame's bottom edge down to
                // contentHeight.
                if (rect.height() < contentHeight && (contentHeight - rect.height()) > 200) { // Has keyboard.
                    Rect(rect.left, rect.bottom, rect.right, contentHeight)
                } else { // No keyboard.
                    null
                }
            }
            Log.i("SkyTest", "keyboard:${keyboardRect}")
            Log.i(
                "SkyTest",
                "NavigationBarHeight:$navigationBarHeight, screenHeight:${screenHeight}, contentHeight:$contentHeight, "
                        + "width:${rect.width()}, height:${rect.height()}, bmHeight:$bmHeight"
            )
            val bm = BitmapUtil.cropBitmap(bitmap, rect.left, 0, rect.width(), bmHeight, false)
            Log.i("SkyTest", "bm is null:${bm == null}")
            // When cropping fails, the full screenshot is shown so the background is never left
            // empty.
            if (bm == null) {
                mImage.setImageBitmap(bitmap)
            } else {
                mImage.setImageBitmap(bm)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    private var allAppNames: List<String>? = null
    private var iconWhRatio: Float? = null
    private var minTxtHeight: Int? = null

    /**
     * Rebuilds every label: clears the old views and their click listeners, chooses the padding
     * for accessibility or OCR input, and for OCR decodes the screenshot that supplies blurred
     * backgrounds. In accessibility mode on a launcher in portrait, each label gets the matching
     * patch of the static wallpaper. The screenshot is recycled after all labels are built, and
     * the language float is shown once the activity is resumed.
     */
    internal fun parseNotes(resultLayout: FrameLayout?, items: ArrayList<MultiViewItem>?) {
        if (resultLayout == null) {
            return
        }
        if (mProgressBar.visibility != View.GONE) {
            mProgressBar.visibility = View.GONE
        }
        if (resultLayout.childCount > 0) {
            for (index in 0 until resultLayout.childCount) {
                val view = resultLayout[index]
                view.setOnClickListener(null)
            }
            resultLayout.removeAllViews()
        }
        val paddingWidth = if (isFromAccessibility) {
            dim(
                R.dimen.gt_item_access_extend_width_height
            ).toInt()
        } else {
            dim(
                R.dimen.gt_item_ocr_extend_width_height
            ).toInt()
        }
        val paddingHeight = paddingWidth
        val minLauncherAppItemHeight: Float = dim(R.dimen.gt_launcher_item_min_height)
        val bitmap = if (isFromAccessibility) {
            null
        } else {
            GlobalTranslateApi.impl?.getBitmapToTextUtils()?.decodeSourceBitmap()
        }
        // Items lying entirely left of or above the origin are dropped, since no part of them
        // would be on screen.
        val visibleItems = items?.filter { item ->
            item.rect.right >= 0 && item.rect.bottom >= 0
        }
        val statusBarHeight = statusBarHeight()
        var wallpaperBitmap: Bitmap? = null
        if (isFromAccessibility) {
            // More than half of the items have to come from the launcher before app names and the
            // icon ratio are loaded for the icon checks.
            val isFromLauncherApp = isFromLauncherApp(visibleItems)
            if (isFromLauncherApp) {
                allAppNames = getAllAppNames()
                initIconWhRatio(visibleItems)
            }
            if (isFromLauncherApp && !isLandscape(this)) {
                wallpaperBitmap = drawableToBitmap(getWallpaper(this))
            }
        }
        visibleItems?.forEachIndexed { index, currentValue ->
            val views = createTextView(currentValue, bitmap) ?: return@forEachIndexed
            val layoutParam = createLayout(currentValue, paddingWidth, paddingHeight)
            val height = layoutParam.height
            // Corner radius: 8 for tall accessibility items and 4 for other accessibility items,
            // both only without a wallpaper; 2 in all other cases, OCR included.
            val radius = if (isFromAccessibility && height >= minLauncherAppItemHeight && wallpaperBitmap == null) {
                dim(R.dimen.gt_item_bg_corner_8)
            } else if (isFromAccessibility && wallpaperBitmap == null) {
                dim(R.dimen.gt_item_bg_corner_4)
            } else {
                dim(R.dimen.gt_item_bg_corner_2)
            }
            MyViewOutlineProvider(radius).outline(views)
            if (wallpaperBitmap != null) {
                val checkX = if (isRtl) {
                    layoutParam.marginEnd
                } else {
                    layoutParam.marginStart
                }
                // Layout margins are relative to the result container, while the wallpaper spans
                // the whole screen, so the status bar height is added back.
                val checkY = layoutParam.topMargin + statusBarHeight
                val checkCropLauncherWallpaperResult = checkCropLauncherWallpaper(
                    wallpaper = wallpaperBitmap,
                    x = checkX,
                    y = checkY,
                    w = layoutParam.width,
                    h = height,
                )
                if (checkCropLauncherWallpaperResult != null) {
                    views.background = BitmapDrawable(
                        resources,
                        checkCropLauncherWallpaperResult
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        views.outlineSpotShadowColor = Color.TRANSPARENT
                    }
                    // The text colour comes from a palette of the wallpaper patch, and elevation
                    // is removed so no shadow is drawn around the wallpaper patch.
                    val color: Int = PaletteUtils.createPaletteSync(checkCropLauncherWallpaperResult, null)
                    if (views is TextView) {
                        views.elevation = 0f
                        views.setTextColor(color)
                    }
                }
            }
            resultLayout.addView(views, layoutParam)
        }
        // Safe to recycle here, because createTextView has already made its own crops and blurs
        // from this bitmap.
        recycleBm(bitmap)
        // The full list is stored, including items the filter dropped, so re-translation covers
        // every item.
        mItemsList = items
        lifecycleScope.launchWhenResumed {
            showFloatLanguageView()
        }
    }

    /**
     * Maps a label's screen rect onto the wallpaper bitmap. It crops directly when the bitmap is
     * exactly screen size and returns null when the aspect ratios differ by 0.1 or more.
     * Otherwise it scales only when the bitmap is smaller than the screen in both dimensions.
     * Example: screen 1080x2400, wallpaper 540x1200 (both ratios 0.45); x=108, y=240 become
     * left 54, top 120. Larger bitmaps give null.
     */
    private fun checkCropLauncherWallpaper(wallpaper: Bitmap, x: Int, y: Int, w: Int, h: Int): Bitmap? {
        var left = x
        var top = y
        var width = w
        var height = h
        val bitmapWidth = wallpaper.width
        val bitmapHeight = wallpaper.height
        if (bitmapWidth == screenWidth && bitmapHeight == screenHeight) {
            return BitmapUtil.cropBitmap(wallpaper, left, top, width, height, false)
        }
        if (abs(bitmapWidth.toFloat() / bitmapHeight - screenWidth.toFloat() / screenHeight) >= 0.1f) {
            return null
        }
        val sx = left.toFloat() / screenWidth
        val sy = top.toFloat() / screenHeight
        val sw = width.toFloat() / screenWidth
        val sh = height.toFloat() / screenHeight
        if (bitmapWidth < screenWidth) {
            left = (sx * bitmapWidth).toInt()
            width = (sw * bitmapWidth).toInt()
            if (bitmapHeight < screenHeight) {
                top = (sy * bitmapHeight).toInt()
                height = (sh * bitmapHeight).toInt()
                return BitmapUtil.cropBitmap(wallpaper, left, top, width, height, false)
            }
            return null
        }
        return null
    }

    private fun recycleBm(bitmap: Bitmap?) {
        try {
            if (bitmap != null) {
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null for a null item or for one lying fully inside the detected keyboard, and
     * parseNotes then adds no label for it.
     */
    private fun createTextView(item: MultiViewItem?, bgBitmap: Bitmap?): View? {
        item ?: return null
        val keyboardInner = keyboardRect != null && isInKeyboard(item, keyboardRect!!)
        val enabled = !keyboardInner
        if (!enabled) {
            return null
        }
        val views = AppCompatTextView(this)
        views.setPadding(mPaddingLeft, 0, mPaddingRight, 0)
        views.elevation = dim(R.dimen.gt_item_elevation)
        views.setOnClickListener(toggleClickListener)
        // Text shrinks uniformly from 14 sp down to 5 sp in 1 sp steps to fit the label's fixed
        // size.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            views,
            5.sp.value.toInt(),
            14.sp.value.toInt(),
            1.sp.value.toInt(),
            TypedValue.COMPLEX_UNIT_SP
        )
        views.gravity = if (isFromAccessibility) {
            Gravity.CENTER
        } else {
            Gravity.START
        } or Gravity.CENTER_VERTICAL
        // A failed item shows the error string. A successful item with source text but an empty or
        // null translation also shows it, while an item with empty source text shows its
        // translation as it is.
        val str = if (item.isSuccess()) {
            if (item.text.isNotEmpty()) {
                val translation = item.translation
                if (translation.isNullOrEmpty()) {
                    views.resources.getString(R.string.gt_text_translating_error)
                } else {
                    item.translation
                }
            } else {
                item.translation
            }
        } else {
            views.resources.getString(R.string.gt_text_translating_error)
        }
        views.text = str
        if (bgBitmap == null) {
            views.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.gt_txt_color
                )
            )
            setBgWithoutBitmap(views)
        } else {
            // The crop is padded by 5 dp on every side, with left and top kept at 0 or above, so
            // the blur takes in a little of the surrounding screenshot.
            val croppedBitmap = BitmapUtil.cropBitmap(
                bgBitmap,
                Math.max(0, item.rect.left - dp2px(5)),
                Math.max(0, item.rect.top - dp2px(5)),
                item.rect.width() + dp2px(10),
                item.rect.height() + dp2px(10),
                false
            )
            // When the crop fails, the palette is computed from the whole screenshot, while the
            // blur still receives the null crop.
            val cropBitmap = croppedBitmap ?: bgBitmap
            val color: Int = PaletteUtils.createPaletteSync(cropBitmap, null)
            val bitmap: Bitmap? = BitmapUtil.blur(applicationContext, croppedBitmap, false)
            if (bitmap == null) {
                views.setTextColor(color)
                setBgWithoutBitmap(views)
            } else {
                views.background = BitmapDrawable(views.resources, bitmap)
                views.setTextColor(color)
            }
        }
        return views
    }

    /**
     * Plain rounded-rectangle background, with colours chosen for dark or light theme; the shadow
     * colour is set only on API 28 and above.
     */
    private fun setBgWithoutBitmap(views: AppCompatTextView) {
        val shapeDrawable = getDrawable()
        val isDarkTheme = isDarkTheme()
        if (isDarkTheme) {
            shapeDrawable.setColor(color(R.color.gt_general_bg_dark_color))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                views.outlineSpotShadowColor = color(R.color.gt_general_bg_color)
            }
        } else {
            shapeDrawable.setColor(color(R.color.gt_general_bg_color))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                views.outlineSpotShadowColor = color(R.color.gt_general_bg_dark_color, 0.26f)
            }
        }
        views.background = shapeDrawable
    }

    /**
     * An item counts as inside only when its top-left and bottom-right corners both fall within
     * the keyboard rect, so labels that partly overlap the keyboard are kept.
     */
    private fun isInKeyboard(item: MultiViewItem, keyboardRect: Rect): Boolean {
        val startLeft = item.rect.left >= keyboardRect.left && item.rect.left <= keyboardRect.right
                && item.rect.top in keyboardRect.top..keyboardRect.bottom
        val endRight = item.rect.right >= keyboardRect.left && item.rect.right <= keyboardRect.right
                && item.rect.bottom >= keyboardRect.top && item.rect.bottom <= keyboardRect.bottom
        val contains: Boolean = startLeft && endRight
        Log.v("SkyTest", "in:${item.rect}, out:${keyboardRect}, contains:$contains, ${item.text}")
        return contains
    }

    /**
     * Each label passes taps on to the same toggle as the background, hiding or showing all
     * labels.
     */
    private var toggleClickListener: View.OnClickListener = View.OnClickListener { onClickResultLayout() }

    /**
     * Vertical margin above the launcher icon, stored as a side effect of getLauncherIconHeight
     * and read right after it in createLayout.
     */
    private var launcherIconBottomMargin: Int? = null

    /**
     * Sizes a label as the item rect plus padding and places it relative to the window offsets, 1
     * dp further toward the start edge. Launcher items are inset on every side by the fixed
     * launcher amounts. For launcher icons, only the label strip below the icon is kept, and the
     * top margin moves down by the height cut off.
     */
    private fun createLayout(item: MultiViewItem, paddingWidth: Int, paddingHeight: Int): FrameLayout.LayoutParams {
        val isLauncherApp = isFromLauncherApp(item)
        val isLauncherAppIcon = isLauncherAppIcon(item)
        var layoutWidth: Int = item.rect.width() + paddingWidth
        var layoutHeight: Int = item.rect.height() + paddingHeight
        val launcherFixStartPx: Int = dim(R.dimen.gt_launcher_fix_start_width).toInt()
        val launcherFixTopPx: Int = dim(R.dimen.gt_launcher_fix_start_height).toInt()
        var launcherStartLastFixPx: Int = if (isLauncherApp) launcherFixStartPx else 0
        var launcherTopLastFixPx: Int = if (isLauncherApp) launcherFixTopPx else 0
        if (isLauncherApp) {
            layoutWidth -= launcherFixStartPx * 2
            layoutHeight -= launcherFixTopPx * 2
        }
        val beforeIncHeight = layoutHeight
        if (isLauncherAppIcon) {
            // Height left for the label once the icon part is taken off the top.
            var lastHeight: Int = layoutHeight - getLauncherIconHeight(layoutHeight)
            // Example: layout height 200, icon part 135 and icon margin 25 give lastHeight 65 and
            // willHeight 40. With a minimum text height of 40 no decrease happens, so the label is
            // 40 high and moves down by 135.
            val willHeight: Int = lastHeight - getLauncherIconBottomMargin()
            val needDecrease = willHeight < minTxtHeight()
            if (needDecrease) {
                lastHeight = beforeIncHeight - minTxtHeight()
            }
            layoutHeight = if (needDecrease) minTxtHeight() else willHeight
            launcherTopLastFixPx = beforeIncHeight - lastHeight
        }
        val lp = FrameLayout.LayoutParams(
            layoutWidth,
            layoutHeight
        )
        if (isRtl) {
            lp.marginEnd = (item.rect.left - (mStartMarginSpace ?: 0)) - dp2px(1) + launcherStartLastFixPx
        } else {
            lp.marginStart = (item.rect.left - (mStartMarginSpace ?: 0)) - dp2px(1) + launcherStartLastFixPx
        }
        lp.topMargin = (item.rect.top - (mTopMarginSpace ?: 0)) + launcherTopLastFixPx
        lp.gravity = (if (isRtl) Gravity.END else Gravity.START) or Gravity.TOP
        return lp
    }

    /**
     * Returns the height taken up by the icon, margin and gap above the label, or 0 when the
     * layout is no taller than that. Example: height 200, icon 100, minimum text 40, gap 10 give a
     * top margin of (200-150)/2=25 and a need of 135, so 135 is returned. When the height does not
     * exceed the need, a fallback built from the icon size passed through dp2px is compared
     * instead.
     */
    private fun getLauncherIconHeight(layoutHeight: Int): Int {
        val appIconHeight = dim(R.dimen.gt_launcher_logo_wh).toInt()
        val txtHeight = minTxtHeight()
        val txtIconMargin: Int = dim(R.dimen.gt_launcher_logo_margin_app_name).toInt()
        val topMargin: Int = Math.max(0, (layoutHeight - (appIconHeight + txtHeight + txtIconMargin)) / 2)
        initLauncherIconVMargin(topMargin)
        var needHeight = appIconHeight + topMargin + txtIconMargin
        val equalTotal: Boolean = layoutHeight <= needHeight
        if (equalTotal) {
            var incHeight = dp2px(20 + appIconHeight)
            if (isLandscape(this)) {
                incHeight = dp2px(16 + appIconHeight)
            }
            // One launcher package, and landscape orientation, use different fallback offsets.
            if ("com.transsion.itel.launcher" == getDefaultLauncherPkg(this)) {
                incHeight = dp2px(30 + appIconHeight)
                if (isLandscape(this)) {
                    incHeight = dp2px(10 + appIconHeight)
                }
            }
            needHeight = incHeight
        }
        return if (layoutHeight <= needHeight) {
            0
        } else {
            needHeight
        }
    }

    private fun initLauncherIconVMargin(margin: Int) {
        launcherIconBottomMargin = margin
    }

    private fun getLauncherIconBottomMargin(): Int {
        return launcherIconBottomMargin ?: 0
    }

    /**
     * The floating helper gets the first chance to consume Back, for example to close its own
     * panel.
     */
    override fun onBackPressed() {
        if (mResultFloatHelper?.onBackPressed() == true) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Joins the items' source texts with newlines. A separator is added only once the builder has
     * content, so leading empty texts add no blank lines.
     */
    private fun allSource(): String {
        val sBuilder = StringBuilder()
        mItemsList?.forEach {
            if (sBuilder.isNotEmpty()) {
                sBuilder.append("\n")
            }
            sBuilder.append(it.text)
        }
        return sBuilder.toString()
    }

    private fun allTranslate(): String {
        val sBuilder = StringBuilder()
        mItemsList?.forEach {
            if (sBuilder.isNotEmpty()) {
                sBuilder.append("\n")
            }
            sBuilder.append(it.translation)
        }
        return sBuilder.toString()
    }

    /**
     * Closes this screen when the floating component broadcasts its exit action.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BROADCAST_ACTION_FLOATING_EXIT_MULTI -> {
                    this@MultiTranslateActivity.finish()
                }

            }
        }
    }

    private fun registerBroadcast() {
        val intentFilter = IntentFilter(BROADCAST_ACTION_FLOATING_EXIT_MULTI)
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, intentFilter)
    }

    private fun unregisterBroadcast() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver)
    }

    /**
     * Reads the stored source and target languages off the main thread, then shows the float on
     * the main thread; the isShowed check limits this to once per activity.
     */
    private suspend fun showFloatLanguageView() {
        withContext(Dispatchers.IO) {
            Log.i("testSky", "showFloatLanguageView, isShowed:$isShowed")
            if (isShowed) {
                return@withContext
            }
            val internalLanguageFrom: String = multiFromLanguage()
            val  internalLanguageTo: String = multiTargetLanguage()
            Log.i("testSky", "showFloatLanguageView, src:$internalLanguageFrom, dst:$internalLanguageTo, isShowed:$isShowed")
            isShowed = true
            show(internalLanguageFrom, internalLanguageTo)
        }
    }

    private suspend fun show(internalLanguageFrom: String, internalLanguageTo: String) {
        withContext(Dispatchers.Main) {
            showResultFloat(
                internalLanguageFrom,
                internalLanguageTo
            )
        }
    }


    internal var mResultFloatHelper: ResultFloatHelper? = null
    /**
     * Changing the source language needs recognition again, so this always goes through
     * reOcrTranslate, in either mode.
     */
    override fun onSelectedFrom(fromLanguageCode: String) {
        GlobalTranslateApi.setLanguageTag(fromLanguageCode, GlobalTranslateApi.getTargetLanguage())
        updateBottomFromBar(fromLanguageCode)
        lifecycleScope.launch(Dispatchers.IO) {
            val impl = GlobalTranslateApi.impl
            if (impl == null) {
                reTranslateFailed()
            } else {
                impl.reOcrTranslate(object : ITranslateCallback {
                    override fun onStartTranslate() {
                        startTranslateLoading()
                    }

                    // Falls back to "en" when no target language is stored.
                    override fun onDoneTranslate(success: Boolean, nodes: ArrayList<MultiViewItem>?) {
                        startTranslateDone(success, nodes, GlobalTranslateApi.getTargetLanguage() ?: "en")
                    }

                    override fun onCancel() {
                        if (!isFinishing) {
                            finish()
                        }
                    }
                })
            }
        }
    }

    /**
     * Ignores a pick matching the helper's current pair. Otherwise it stores the pair, updates
     * both bars and translates again off the main thread.
     */
    override fun onSelected(fromLanguageCode: String, toLanguageCode: String) {
        val f = mResultFloatHelper?.currentSrcLanguageCode()
        val t = mResultFloatHelper?.currentDstLanguageCode()
        val fSame = f == fromLanguageCode
        val tSame = t == toLanguageCode
        Log.infoMsg("onSelected, $fromLanguageCode->$toLanguageCode :$isFromAccessibility, srcSame:$fSame, dstSame:$tSame")
        if (fSame && tSame) {
            return
        }
        GlobalTranslateApi.setLanguageTag(fromLanguageCode, toLanguageCode)
        updateBottomBar(toLanguageCode)
        updateBottomFromBar(fromLanguageCode)
        lifecycleScope.launch(Dispatchers.IO) {
            onSelectedImpl(toLanguageCode)
        }
    }

    /**
     * Accessibility items already carry their source text, so they are only translated again; OCR
     * input goes through recognition again. A missing API implementation closes the screen.
     */
    private suspend fun onSelectedImpl(toLanguageCode: String) {
        if (isFromAccessibility) {
            // The loader is shown right away only when there are items to translate.
            if (mItemsList != null) {
                startTranslateLoading()
            }
            val impl = GlobalTranslateApi.impl
            if (impl == null) {
                reTranslateFailed()
            } else {
                impl.reTranslate(mItemsList, object : ITranslateCallback {
                    override fun onStartTranslate() {
                        startTranslateLoading()
                    }

                    override fun onDoneTranslate(success: Boolean, nodes: ArrayList<MultiViewItem>?) {
                        startTranslateDone(success, nodes, toLanguageCode)
                    }

                    override fun onCancel() {
                        if (!isFinishing) {
                            finish()
                        }
                    }
                })
            }
        } else {
            val impl = GlobalTranslateApi.impl
            if (impl == null) {
                reTranslateFailed()
            } else {
                impl.reOcrTranslate(object : ITranslateCallback {
                    override fun onStartTranslate() {
                        startTranslateLoading()
                    }

                    override fun onDoneTranslate(success: Boolean, nodes: ArrayList<MultiViewItem>?) {
                        startTranslateDone(success, nodes, GlobalTranslateApi.getTargetLanguage() ?: "en")
                    }

                    override fun onCancel() {
                        if (!isFinishing) {
                            finish()
                        }
                    }
                })
            }
        }
    }

    /**
     * Hands the joined source and translated text to the full translator, with the stored
     * languages used for null codes, and then closes this overlay.
     */
    override fun toHiTranslate(context: Context, fromLanguageCode: String?, toLanguageCode: String?) {
        val from = fromLanguageCode ?: multiFromLanguage()
        val to = toLanguageCode ?: multiTargetLanguage()
        Log.v("Sky", "toHiTranslate, f1:$fromLanguageCode,t1:$toLanguageCode, from:$from,to:$to")
        Log.v("Sky", "allSource:${allSource()}")
        Log.v("Sky", "allTranslate:${allTranslate()}")
        toHiTranslate(
            allSource(),
            from,
            to,
            allTranslate()
        )
        finish()
    }

    /**
     * Only the target changes, so the existing items are translated again without recognition.
     */
    override fun onSelectedTo(toLanguageCode: String) {
        GlobalTranslateApi.setLanguageTag(GlobalTranslateApi.getSourceLanguage(), toLanguageCode)
        updateBottomBar(toLanguageCode)
        lifecycleScope.launch(Dispatchers.IO) {
            val impl = GlobalTranslateApi.impl
            if (impl == null) {
                reTranslateFailed()
            } else {
                impl.reTranslate(mItemsList, object : ITranslateCallback {
                    override fun onStartTranslate() {
                        startTranslateLoading()
                    }

                    override fun onDoneTranslate(success: Boolean, nodes: ArrayList<MultiViewItem>?) {
                        startTranslateDone(success, nodes, toLanguageCode)
                    }

                    override fun onCancel() {
                        if (!isFinishing) {
                            finish()
                        }
                    }
                })
            }
        }
    }

    private fun updateBottomBar(languageCode: String) {
        mResultFloatHelper?.updateLanguage(languageCode)
    }

    private fun updateBottomFromBar(languageCode: String) {
        mResultFloatHelper?.updateFromLanguage(languageCode)
    }

    /**
     * Translation callbacks may arrive on any thread, so the result is posted to the main thread.
     */
    internal fun startTranslateDone(success: Boolean, nodes: ArrayList<MultiViewItem>?, toLanguageCode: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            startTranslateDoneAsync(success, nodes, toLanguageCode)
        }
    }

    /**
     * Translates the current source texts in one batch and writes them back by index. The result
     * must have exactly one entry per item, otherwise the screen closes. needToast is true only
     * while parseNotes renders the new result.
     */
    internal fun getTextsTranslate(toLanguageCode: String) {
        mItemsList ?: kotlin.run {
            reTranslateFailed()
            return
        }
        val texts = arrayListOf<String>()
        mItemsList?.forEach {
            texts.add(it.text)
        }
        val translateText = GlobalTranslateApi.impl?.translateText(applicationContext, texts, toLanguageCode)
        if (translateText != null) {
            val size = mItemsList?.size
            val transSize = translateText.size
            if (size == null || size != transSize) {
                reTranslateFailed()
                return
            }
            for (index in 0 until size) {
                val item = mItemsList?.get(index)
                item?.translation = translateText[index]
            }
            lifecycleScope.launch(Dispatchers.Main) {
                needToast = true
                parseNotes(mResultGroupLayout, mItemsList)
                needToast = false
            }
            return
        }
        reTranslateFailed()
    }

    private fun reTranslateFailed() {
        Log.warnMsg("reTranslateFailed.")
        finish()
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    /**
     * Closes without an animation and clears the helper, items and the shown flag before telling
     * the API that translation is done. onDestroy repeats the same cleanup, so it is not tied to
     * which path ends the activity.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
        mResultFloatHelper?.hide()
        mResultFloatHelper = null
        mItemsList = null
        isShowed = false
        GlobalTranslateApi.translateDoneState()
    }

    override fun onDestroy() {
        // The receiver is unregistered first, so this screen does not react to its own finish
        // broadcast.
        unregisterBroadcast()
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent(BROADCAST_ACTION_FLOATING_FINISH_MULTI))
        super.onDestroy()
        mResultFloatHelper?.hide()
        mResultFloatHelper = null
        mItemsList = null
        isShowed = false
        GlobalTranslateApi.translateDoneState()
    }

    /**
     * Posted to the main thread because translation callbacks call it from a background thread.
     */
    internal fun startTranslateLoading() {
        lifecycleScope.launch(Dispatchers.Main) {
            if (mProgressBar.visibility != View.VISIBLE) {
                mProgressBar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Dp convert to px
     */
    private fun dp2px(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(), Resources.getSystem().displayMetrics
        ).toInt()
    }

    /**
     * Px convert to Dp
     */
    private fun px2dp(px: Int): Float {
        val scale: Float = this.resources.displayMetrics.density
        return (px / scale + 0.5f)
    }

    private fun getDrawable(): GradientDrawable {
        val shapeDrawable = GradientDrawable()
        shapeDrawable.shape = GradientDrawable.RECTANGLE
        return shapeDrawable
    }

    /**
     * Pixel offsets are truncated to whole pixels, so callers' toInt() never loses a fraction.
     */
    private fun dim(resId: Int): Float {
        return resources.getDimensionPixelOffset(resId).toFloat()
    }

    /**
     * The alpha fraction is clamped to 0..1 and scaled to 0..255. The default 0.95 gives 242,
     * since 242.25 is truncated.
     */
    private fun color(colorInt: Int, alphaPercent: Float = 0.95F): Int {
        val color = ContextCompat.getColor(this, colorInt)
        val p = Math.min(1.0f, Math.max(0.0f, alphaPercent))
        val a = 255.0f * p
        if (a >= 0.0f && a <= 255.0f) {
            return ColorUtils.setAlphaComponent(color, a.toInt())
        }
        return colorInt
    }

    /**
     * Launcher items count as icons when their text, without one bullet mark, matches an installed
     * app name and the rect is not close to square. Otherwise the width-to-height ratio must lie
     * within 0.05 of the learned icon ratio, or of the default 1.2 in landscape or 0.85 in
     * portrait. Example: with 0.85 the accepted range is 0.80 to 0.90.
     */
    private fun isLauncherAppIcon(item: MultiViewItem): Boolean {
        val isFromLauncherApp = isFromLauncherApp(item)
        if (!isFromLauncherApp) {
            return false
        }
        var txt: String = item.text
        if (txt.contains("●")) {
            txt = txt.replaceFirst("●", "").trim()
        }
        val rect: Rect = item.rect
        val whRatio: Float = (rect.width() * 1f) / (rect.height() * 1f)
        val allAppNames: List<String>? = allAppNames
        if (allAppNames != null) {
            if (allAppNames.contains(txt)) {
                if (isRectangleCloseToSquare(rect)) {
                    return false
                }
                return true
            }
        }
        val isLandscape = isLandscape(this)
        val standardRatio = iconWhRatio ?: if (isLandscape) 1.2f else 0.85f
        return if (whRatio <= (standardRatio + 0.05f)) {
            standardRatio - 0.05f <= whRatio
        } else {
            false
        }
    }

    // Whether the short side to long side ratio of the rect is close to 1.
    private fun isRectangleCloseToSquare(rect: Rect): Boolean {
        val width: Int = rect.width()
        val height: Int = rect.height()
        val ratio = if (width > height) {
            height.toFloat() / width.toFloat()
        } else {
            width.toFloat() / height.toFloat()
        }
        // The short-to-long ratio is at most 1, so in practice this accepts 0.87 and above; a
        // zero-sized rect gives NaN and returns false.
        return ratio.toDouble() in 0.87..1.12
    }

    /**
     * The launcher package reported by the accessibility service takes priority; the one resolved
     * from the system is used when the service reports none.
     */
    private fun isFromLauncherApp(item: MultiViewItem): Boolean {
        var defaultLauncherPackageName = AccessService.defaultLauncherPackageName
        if (defaultLauncherPackageName == null) {
            defaultLauncherPackageName = getDefaultLauncherPkg(this)
        }
        return item.pkg == defaultLauncherPackageName
    }

    /**
     * True only when more than half of the items come from the launcher package. Example: 3 of 5
     * gives 0.6 and true, while 2 of 4 gives exactly 0.5 and false. A null or empty list gives
     * false.
     */
    private fun isFromLauncherApp(items: List<MultiViewItem>?): Boolean {
        items ?: return false
        val size = items.size
        if (size == 0) {
            return false
        }
        var defaultLauncherPackageName = AccessService.defaultLauncherPackageName
        if (defaultLauncherPackageName == null) {
            defaultLauncherPackageName = getDefaultLauncherPkg(this)
        }
        var isLauncherCount = 0
        items.forEach {
            if (it.pkg != null && defaultLauncherPackageName == it.pkg) {
                isLauncherCount++
            }
        }
        val rate = isLauncherCount.toFloat() / size.toFloat()
        return rate > 0.5
    }

    /**
     * Without storage read permission, or with a live wallpaper, no static image exists and null
     * is returned, so no labels get a wallpaper background.
     */
    @SuppressLint("MissingPermission")
    private fun getWallpaper(context: Context): Drawable? {
        return if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val wallpaperManager = WallpaperManager.getInstance(context)
            val isLiveWallpaper = wallpaperManager.wallpaperInfo != null
            if (isLiveWallpaper) {
                null
            } else {
                wallpaperManager.drawable
            }
        } else null
    }

    /**
     * Draws the drawable at its intrinsic size onto a new ARGB_8888 bitmap.
     */
    private fun drawableToBitmap(drawable: Drawable?): Bitmap? {
        if (drawable == null) {
            return null
        }
        val bitmap: Bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth, drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Cached when already loaded and non-empty. Otherwise it collects the labels of all launchable
     * activities, and any failure during the query gives null.
     */
    private fun getAllAppNames(): List<String>? {
        val allAppNames = allAppNames
        if (allAppNames != null && allAppNames.isNotEmpty()) {
            return allAppNames
        }
        return try {
            val packageManager = applicationContext.packageManager
            val mainIntent =  Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            val appList: MutableList<ResolveInfo> = packageManager.queryIntentActivities(mainIntent, 0)
            val list = mutableListOf<String>()
            appList.forEachIndexed { index, resolveInfo ->
                val appName: String = resolveInfo.loadLabel(packageManager).toString()
                Log.v("AppName", "$appName:$index")
                list.add(appName)
            }
            list
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Learns the icon width-to-height ratio from the first item whose text matches an app name and
     * whose ratio is not exactly 1. The return inside the inline forEach leaves the whole
     * function, so later items never override it.
     */
    private fun initIconWhRatio(items: List<MultiViewItem>?) {
        items?.forEach {
            val text: String = it.text
            val allAppNames: List<String>? = allAppNames
            if (allAppNames?.contains(text) == true) {
                val denominator: Float = it.rect.height().toFloat()
                val numerator: Float = it.rect.width().toFloat()
                if (denominator > 0) {
                    val ratio: Float = numerator / denominator
                    if (ratio != 1.0f) {
                        iconWhRatio = ratio
                        return
                    }
                }
            }
        }
    }

    /**
     * Reads the dimension once and caches it in the field of the same name.
     */
    private fun minTxtHeight(): Int {
        val minTxtHeight = minTxtHeight
        if (minTxtHeight == null) {
            val dim = dim(R.dimen.gt_item_min_height).toInt()
            this@MultiTranslateActivity.minTxtHeight = dim
            return dim
        }
        return minTxtHeight
    }

    companion object {
        private const val KEY_IS_NEED_TOP_MARGIN = "isNeedTopMargin"
        private const val KEY_IS_ACCESSIBILITY_FROM = "isAccessibilityFrom"
        private const val TAG = "MultiTranslateActivity"
    }
}

internal const val BROADCAST_ACTION_FLOATING_FINISH_MULTI = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"

private const val BROADCAST_ACTION_FLOATING_EXIT_MULTI = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"

private const val EXTRA_NODES: String = "nodes"

private const val EXTRA_CROPED_STATUS_BAR: String = "isCropStatusBar"

private const val EXTRA_ORIENTATION_PORTRAIT: String = "orientation_portrait"

private const val EXTRA_ACCESSIBILITY_FROM: String = "is_accessibility_from"

internal const val HT_PKG_NAME = "com.zaz.translate"

/**
 * Extras carry the list and flags; orientation is sampled from this caller's configuration at
 * launch time, not in the target activity.
 */
fun Context.startMultiTranslateActivity(nodes: ArrayList<MultiViewItem>,
                                        isCropStatusBar: Boolean = false,
                                        isFromAccessibility: Boolean = false) {
    val intent = Intent(this, MultiTranslateActivity::class.java)
    intent.putExtra(EXTRA_NODES, nodes)
    intent.putExtra(EXTRA_CROPED_STATUS_BAR, isCropStatusBar)
    intent.putExtra(EXTRA_ACCESSIBILITY_FROM, isFromAccessibility)
    intent.putExtra(EXTRA_ORIENTATION_PORTRAIT, isOrientationPortrait())
    // Needed because callers may be a service or application context, which cannot start an
    // activity without a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

internal fun Activity.setDarkStatusBar(isLight: Boolean, fitSystemWindow: Boolean = true) {
    val window: Window = this.window ?: return
    val decorView = window.decorView
    // Only when not fitting system windows does content extend under a transparent status bar;
    // otherwise window flags are left as they are.
    if (!fitSystemWindow) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }
    val controller = ViewCompat.getWindowInsetsController(decorView)
    // Without a controller, light icons can only be set through the flag on API 23+, and nothing
    // clears it when isLight is false.
    if (controller == null) {
        // No insets controller available: fall back to system UI flags
        if (isLight && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val vis = window.decorView.systemUiVisibility
            window.decorView.systemUiVisibility = vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    } else {
        controller.isAppearanceLightStatusBars = isLight
    }
}

internal fun Context.isDarkTheme(): Boolean {
    // Masking keeps only the night bits of uiMode, so an undefined night mode counts as not dark.
    val flag = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return flag == Configuration.UI_MODE_NIGHT_YES
}

internal fun Context.isOrientationPortrait(): Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}

/**
 * Text and translation are URI-encoded but from and to are inserted raw, so they must already be
 * URL-safe language codes.
 */
internal fun Context.toHiTranslate(text: String, from: String, to: String, translate: String) {
    try {
        val url = "hitranslate://$HT_PKG_NAME/dictionaryv2?text=${Uri.encode(text)}&from=${from}&to=${to}&translate=${Uri.encode(translate)}"
        GlobalTranslateApi.callback(GlobalTranslateApi.FLAT_CODE_ENTER_TRANSLATE_PAGE, url)
    } catch (e: Exception) {
        e.printStackTrace()
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse("market://details?id=${HT_PKG_NAME}")

            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
