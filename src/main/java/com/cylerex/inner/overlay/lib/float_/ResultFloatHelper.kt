/*
 * Shows a language bar over a result, either at the bottom of a container passed in by the caller
 * or in a window of its own, and lets the user change the source and target language through a
 * two-wheel dialog. One helper instance caches the inflated bar, the dialog views and the current
 * source and target codes between calls. The click handlers read those fields when they fire, not
 * when they are set up. show must run first, because it inflates the bar and stores the callback
 * that every pick is reported to. Dialogs go into the same container as the bar, or into the
 * window manager when there is none, and hide detaches them all and drops the callback.
 */
package com.cylerex.inner.overlay.lib.float_

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cylerex.inner.media.projection.widget.getOverlayParams
import com.cylerex.inner.overlay.view.wheel.GTWheelView
import com.cylerex.overlay.lib.R
import com.cylerex.inner.overlay.R as InnerR
import com.cylerex.overlay.lib.float_.MyViewOutlineProvider
import com.cylerex.overlay.lib.float_.outline

import java.util.Locale

class ResultFloatHelper {

    /**
     * The inflated bar, set by initView. While it is non-null, createView returns it instead of
     * inflating, and hide clears it so that the next show inflates again and applies its own
     * codes.
     */
    private var mFloatView: View? = null
    /**
     * Set by each show and cleared by hide. The handlers check it at click time, so after hide the
     * label taps open nothing and a Done press reports nothing.
     */
    private var mILanguageSelectedCallback: ILanguageSelectedCallback? = null

    /**
     * Kept in step with the bar's labels by initView, updateLanguage and updateFromLanguage. The
     * wheel dialog reads both codes to choose its starting positions.
     */
    private var mCurrentDstLanguageCode: String? = null
    /**
     * A null, empty or "auto" value means automatic detection. In that case the bar shows the auto
     * label and the source wheel holds only that label.
     */
    private var mCurrentSrcLanguageCode: String? = null
    fun currentSrcLanguageCode(): String? = mCurrentSrcLanguageCode
    fun currentDstLanguageCode(): String? = mCurrentDstLanguageCode

    /**
     * The container the bar was added to. When it is null, the dialogs are added as overlay
     * windows through the window manager.
     */
    private var mContentViewGroup: ViewGroup? = null

    private var mDialogView: View? = null
    private var mDialogRecyclerView: RecyclerView? = null
    private var mDialogCancelView: TextView? = null
    private var mLcLanguageAdapter: LcLanguageAdapter? = null
    private val mLcLanguage by lazy {
        LcLanguage()
    }

    private var mFromDialogView: View? = null
    private var mFromDialogRecyclerView: RecyclerView? = null
    private var mFromDialogCancelView: TextView? = null

    private var mFromLcLanguageAdapter: LcLanguageAdapter? = null
    private val mFromLcLanguage by lazy {
        LcLanguage()
    }

    //============================ from to v2 ============================
    private var mFromDialogViewV2: View? = null
    private var mDoneView: View? = null
    private var mFromWheelView: GTWheelView<String>? = null
    private var mToWheelView: GTWheelView<String>? = null
    /**
     * Supplies the lists for both wheels: languagesFrom for the source wheel and languages for the
     * target wheel. The Done handler indexes the same lists by wheel position, so their order must
     * match what the wheels were filled with.
     */
    private val mLcLanguageV2 by lazy {
        LcLanguage()
    }

    /**
     * When view is null and the bar has no parent yet, the bar is only inflated and is not added
     * anywhere, so nothing is shown. When isSrcClickEnable is false, the source label gets no
     * listener.
     */
    fun show(
        context: Context,
        view: ViewGroup?,
        srcLanguageCode: String?,
        dstLanguageCode: String,
        iLanguageSelectedCallback: ILanguageSelectedCallback? = null,
        isSrcClickEnable: Boolean = true,
    ) {
        this.mILanguageSelectedCallback = iLanguageSelectedCallback
        Log.i("testSky", "show, srcCode:$srcLanguageCode, dstCode:$dstLanguageCode")
        // This is cleared before attaching, so that when view is null, and the bar is in no
        // container from an earlier call, the dialogs are placed in a window.
        mContentViewGroup = null
        val createView = createView(context, srcLanguageCode, dstLanguageCode, isSrcClickEnable)
        // The float view is cached across calls. If it already has a parent, it is only made
        // visible again, and a container it sits in stays the dialogs' container. In that case the
        // new language codes and isSrcClickEnable are not applied, because initView runs only on
        // first inflation.
        if (createView.parent == null) {
            if (view != null) {
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.BOTTOM
                // The bottom margin comes from a dimension resource, so the bar sits that far
                // above the container's bottom edge.
                params.bottomMargin =
                    view.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
                this.mContentViewGroup = view
                view.addView(createView, params)
            }
        } else {
            // A bar added through WindowManager has a view-root parent that is not a ViewGroup, so
            // this cast gives null and later dialogs go into windows too.
            this.mContentViewGroup = createView.parent as? ViewGroup
            createView.visibility = View.VISIBLE
        }
    }

    /**
     * Returns true only when it consumed the back press by closing the wheel dialog. On false the
     * caller should do its own back handling. The list dialogs are not checked.
     */
    fun onBackPressed(): Boolean {
        if (mFromDialogViewV2?.visibility == View.VISIBLE) {
            hideLanguageList()
            return true
        }
        return false
    }

    /**
     * Puts the bar in its own overlay window. createView returns the cached bar if one exists, and
     * WindowManager rejects adding a view that is already added, so hide has to run between two
     * calls.
     */
    fun show(
        context: Context,
        srcLanguage: String?,
        dstLanguage: String,
        iLanguageSelectedCallback: ILanguageSelectedCallback? = null
    ) {
        this.mILanguageSelectedCallback = iLanguageSelectedCallback
        Log.i("testSky", "show, src:$srcLanguage, dst:$dstLanguage")
        addMenuToWindow(
            getOverlayParams(),
            createView(context, srcLanguage, dstLanguage)
        )
    }

    private fun addMenuToWindow(params: WindowManager.LayoutParams, view: View) {
        (view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
    }

    /**
     * Dialog views are kept and opened again, so one that is already in the window is only shown.
     */
    private fun addDialogMenuToWindow(params: WindowManager.LayoutParams, view: View) {
        if (view.parent == null) {
            addMenuToWindow(params, view)
        }
    }

    /**
     * Does nothing before show has inflated the bar or after hide, and then the stored code is
     * left unchanged. The label shows the display name of the tag in the default locale, so
     * "pt-BR" appears with both its language and its country.
     */
    fun updateLanguage(dstLanguageCode: String) {
        mFloatView?.apply {
            val dst = findViewById<TextView>(R.id.ft_dst_language)
            if (dst != null) {
                dst.text = Locale.forLanguageTag(dstLanguageCode).displayName
                mCurrentDstLanguageCode = dstLanguageCode
            }
        }
    }

    /**
     * The code is stored exactly as given, so a null or "auto" is kept and the wheel dialog later
     * opens in auto mode.
     */
    fun updateFromLanguage(srcLanguageCode: String?) {
        mFloatView?.apply {
            val src = findViewById<TextView>(R.id.ft_src_language)
            if (src != null) {
                if (srcLanguageCode.isNullOrEmpty() || srcLanguageCode == "auto") {
                    src.setText(R.string.ft_auto_language)
                } else {
                    src.text = Locale.forLanguageTag(srcLanguageCode).displayName
                }
                mCurrentSrcLanguageCode = srcLanguageCode
            }
        }
    }

    /**
     * Inflates and wires the bar only the first time. Later calls ignore their arguments and
     * return the cached view until hide clears it.
     */
    private fun createView(
        context: Context,
        srcLanguageCode: String?,
        dstLanguageCode: String,
        isSrcClickEnable: Boolean = true
    ): View {
        return mFloatView ?: kotlin.run {
            View.inflate(context, R.layout.ft_layout_language_changes, null).apply {
                initView(this, srcLanguageCode, dstLanguageCode, isSrcClickEnable)
            }
        }
    }

    /**
     * Must finish before any handler fires, because the handlers read mFloatView, the callback and
     * the current codes.
     */
    private fun initView(
        view: View?,
        srcLanguageCode: String?,
        dstLanguageCode: String,
        isSrcClickEnable: Boolean = true,
    ) {
        view?.apply {
            mFloatView = this
            // 设置 outline
            val vo = MyViewOutlineProvider(0f, 5)
            findViewById<View>(R.id.ft_close_ic).apply {
                setOnClickListener {
                    closeResult(this.context)
                }
                outline(vo, this)
            }
            // Passes the codes current at click time, which may differ from the ones given to show
            // after an update or a wheel pick.
            findViewById<View>(R.id.ft_action_ht).apply {
                setOnClickListener {
                    mILanguageSelectedCallback?.toHiTranslate(
                        context,
                        mCurrentSrcLanguageCode,
                        mCurrentDstLanguageCode
                    )
                }
                outline(vo, this)
            }
            findViewById<View>(R.id.ft_close_ic).setOnClickListener {
                closeResult(this.context)
            }
            // 消费点击，防止穿透
            findViewById<View>(R.id.ft_language_bg).setOnClickListener {
            }
            findViewById<TextView>(R.id.ft_src_language).apply {
                if (srcLanguageCode.isNullOrEmpty() || srcLanguageCode == "auto") {
                    setText(R.string.ft_auto_language)
                } else {
                    text = Locale.forLanguageTag(srcLanguageCode).displayName
                }
                mCurrentSrcLanguageCode = srcLanguageCode
            }
            findViewById<TextView>(R.id.ft_dst_language).apply {
                text = Locale.forLanguageTag(dstLanguageCode).displayName
                mCurrentDstLanguageCode = dstLanguageCode
            }
            // The target label opens the same two-wheel dialog as the source label. Nothing opens
            // when no callback is set.
            findViewById<View>(R.id.ft_dst_language_click).setOnClickListener {
                if (mILanguageSelectedCallback != null) {
                    showFromLanguageSelectedDialogV2(it.context)
                }
            }

            // With isSrcClickEnable false, no listener is set and the source label ignores taps.
            // The inner check tests the same captured flag again.
            if (isSrcClickEnable) {
                findViewById<View>(R.id.ft_src_language_click).setOnClickListener {
                    if (mILanguageSelectedCallback != null && isSrcClickEnable) {
                        showFromLanguageSelectedDialogV2(it.context)
                    }
                }
            }
        }
    }

    /**
     * Closing is requested by a local broadcast rather than by calling hide here, so a receiver in
     * the same process decides what to tear down. Nothing is sent when context is null.
     */
    private fun closeResult(context: Context?) {
        context?.let { ctx ->
            LocalBroadcastManager.getInstance(ctx.applicationContext).sendBroadcast(
                Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI")
            )
        }
    }

    private fun toHiTranslate(context: Context?) {
        context?.apply {
            try {
                // 拉起翻译应用
                packageManager.getLaunchIntentForPackage("com.zaz.translate")?.apply {
                    data = Uri.parse("hitranslate://com.zaz.translate/dictionary")
                    startActivity(this)
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                val url = "market://details?id=com.zaz.translate"
                intent.data = Uri.parse(url)
                startActivity(intent)
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Each view is removed separately, from the container it was added to or else from the window
     * manager, so one failure does not stop the rest. mFromDialogViewV2 and its wheel references
     * are not cleared, so the wheel dialog is reused on the next show.
     */
    fun hide() {
        // Each removal is wrapped on its own, so a view that is already detached only logs a stack
        // trace.
        mFloatView?.apply {
            try {
                removeFromContainerOrWindow()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Cleared in finally, so even a failed removal lets the next show inflate a fresh
                // bar.
                mFloatView = null
            }
        }
        mDialogView?.apply {
            try {
                removeFromContainerOrWindow()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        mFromDialogView?.apply {
            try {
                removeFromContainerOrWindow()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        mFromDialogViewV2?.apply {
            try {
                removeFromContainerOrWindow()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The list dialogs and their adapters are dropped here, so they are inflated and filled
        // again the next time they are opened.
        mDialogView = null
        mFromDialogView = null
        mLcLanguageAdapter = null
        mFromLcLanguageAdapter = null
        // With the callback gone, the wheel dialog's Done press reports nothing until show sets a
        // new one.
        mILanguageSelectedCallback = null
        mContentViewGroup = null
    }

    /**
     * A view is in the container it was added to, or else in a window of its own.
     */
    private fun View.removeFromContainerOrWindow() {
        // A detached view also falls to the else branch. WindowManager.removeView then throws, and
        // hide catches that.
        if (parent is ViewGroup) (parent as ViewGroup).removeView(this)
        else (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(this)
    }

    /**
     * Returns quietly when there is no context or no target languages, so the bar stays visible.
     */
    private fun showLanguageSelectedDialog(ctx: Context?) {
        if (ctx == null) {
            return
        }
        val languages = mLcLanguage.languages()
        if (languages.isNullOrEmpty()) {
            return
        }
        val createDialogView = createDialogView(ctx)
        // The bar is hidden while the list is shown, and hideLanguageList makes it visible again.
        mFloatView?.visibility = View.GONE
        createDialogView.visibility = View.VISIBLE
        // Without a container the dialog opens as a window. Otherwise it goes into the bar's
        // container with the same bottom placement, and a dialog that is already attached is only
        // made visible.
        if (mContentViewGroup == null) {
            addDialogMenuToWindow(getOverlayParams(), createDialogView)
        } else {
            if (createDialogView.parent == null) {
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.BOTTOM
                params.bottomMargin = mContentViewGroup?.context?.resources
                    ?.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin) ?: 0
                mContentViewGroup?.addView(createDialogView, params)
            }
        }
    }

    /**
     * initDialogView must run before initDialogData, because the data step sets the adapter on the
     * recycler view that the view step looks up.
     */
    private fun createDialogView(context: Context): View {
        return mDialogView ?: kotlin.run {
            View.inflate(context, R.layout.ft_float_language_dialog, null).apply {
                findViewById<View>(R.id.ft_language_list_bg_content)?.apply {
                    outline(
                        MyViewOutlineProvider(
                            context.resources.getDimensionPixelOffset(R.dimen.ft_corner_radius_12)
                                .toFloat()
                        ),
                        this
                    )
                }
                initDialogView(this)
                initDialogData()
            }
        }
    }

    private fun initDialogData() {
        // Needs the bar to be inflated: without mFloatView no adapter is set and the list stays
        // empty.
        mFloatView?.context?.let { ctx ->
            val languages = mLcLanguage.languages()
            val adapter = LcLanguageAdapter(languages, object : IItemClickListener {
                override fun onClick(item: LcLanguageBean?) {
                    // The dialog closes before the pick is reported, so the callback runs with the
                    // bar visible again.
                    hideLanguageList()
                    item?.code?.let { code ->
                        mILanguageSelectedCallback?.onSelectedTo(code)
                    }
                }
            }, getDefaultSelectedPosition(languages))
            mDialogRecyclerView?.layoutManager = LinearLayoutManager(ctx)
            mDialogRecyclerView?.adapter = adapter
            mLcLanguageAdapter = adapter
        }
    }

    /**
     * First looks for an exact match, ignoring case, then for an entry whose part before "-"
     * equals the current code, and returns 0 otherwise. For example, with the code "zh" and the
     * entries "en" and "zh-CN", the exact pass finds nothing and the second pass returns 1. Here
     * the entry is split, not the current code, so a current "zh-TW" matches only an exact
     * "zh-TW".
     */
    private fun getDefaultSelectedPosition(list: List<LcLanguageBean>?): Int {
        if (mCurrentDstLanguageCode.isNullOrEmpty() || list.isNullOrEmpty()) {
            return 0
        }
        list.forEachIndexed { index, lcLanguageBean ->
            if (mCurrentDstLanguageCode.equals(lcLanguageBean.code, true)) {
                return index
            }
        }
        // Only entries that contain a "-" are split, and only their first part is compared.
        list.forEachIndexed { index, lcLanguageBean ->
            lcLanguageBean.code?.let { code ->
                if (code.contains("-")) {
                    if (mCurrentDstLanguageCode.equals(code.split("-")[0], true)) {
                        return index
                    }
                }
            }
        }
        return 0
    }

    private fun initDialogView(view: View?) {
        view?.apply {
            mDialogView = this
            mDialogRecyclerView = findViewById(R.id.ft_float_language_list)
            mDialogCancelView = findViewById(R.id.ft_float_cancel)
        }
        mDialogCancelView?.setOnClickListener {
            hideLanguageList()
        }
    }

    private fun hideLanguageList() {
        mFloatView?.visibility = View.VISIBLE
        mDialogView?.visibility = View.GONE
        mFromDialogView?.visibility = View.GONE
        mFromDialogViewV2?.visibility = View.GONE
    }

    /**
     * Same flow as the target list, but it uses languagesFrom, the source dialog view and
     * onSelectedFrom.
     */
    private fun showFromLanguageSelectedDialog(ctx: Context?) {
        if (ctx == null) {
            return
        }
        val languages = mFromLcLanguage.languagesFrom()
        if (languages.isEmpty()) {
            return
        }
        val createDialogView = createFromDialogView(ctx)
        mFloatView?.visibility = View.GONE
        createDialogView.visibility = View.VISIBLE
        if (mContentViewGroup == null) {
            addDialogMenuToWindow(getOverlayParams(), createDialogView)
        } else {
            if (createDialogView.parent == null) {
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.BOTTOM
                params.bottomMargin = mContentViewGroup?.context?.resources
                    ?.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin) ?: 0
                mContentViewGroup?.addView(createDialogView, params)
            }
        }
    }

    /**
     * Inflated once and cached in mFromDialogView until hide drops it.
     */
    private fun createFromDialogView(context: Context): View {
        return mFromDialogView ?: kotlin.run {
            View.inflate(context, R.layout.ft_float_language_dialog, null).apply {
                findViewById<View>(R.id.ft_language_list_bg_content)?.apply {
                    outline(
                        MyViewOutlineProvider(
                            context.resources.getDimensionPixelOffset(R.dimen.ft_corner_radius_12)
                                .toFloat()
                        ), this
                    )
                }
                initFromDialogView(this)
                initFromDialogData()
            }
        }
    }

    private fun initFromDialogView(view: View?) {
        view?.apply {
            mFromDialogView = this
            mFromDialogRecyclerView = findViewById(R.id.ft_float_language_list)
            mFromDialogCancelView = findViewById(R.id.ft_float_cancel)
        }
        mFromDialogCancelView?.setOnClickListener {
            hideLanguageList()
        }
    }

    private fun initFromDialogData() {
        mFloatView?.context?.let { ctx ->
            val languages = mFromLcLanguage.languagesFrom()
            val adapter = LcLanguageAdapter(languages, object : IItemClickListener {
                override fun onClick(item: LcLanguageBean?) {
                    hideLanguageList()
                    item?.code?.let { code ->
                        mILanguageSelectedCallback?.onSelectedFrom(code)
                    }
                }
            }, getFromDefaultSelectedPosition(languages))
            mFromDialogRecyclerView?.layoutManager = LinearLayoutManager(ctx)
            mFromDialogRecyclerView?.adapter = adapter
            mFromLcLanguageAdapter = adapter
        }
    }

    /**
     * Same search as getDefaultSelectedPosition, using the source code. A current "auto" matches
     * only an entry whose code is "auto", ignoring case.
     */
    private fun getFromDefaultSelectedPosition(list: List<LcLanguageBean>?): Int {
        if (mCurrentSrcLanguageCode.isNullOrEmpty() || list.isNullOrEmpty()) {
            return 0
        }
        list.forEachIndexed { index, lcLanguageBean ->
            if (mCurrentSrcLanguageCode.equals(lcLanguageBean.code, true)) {
                return index
            }
        }
        list.forEachIndexed { index, lcLanguageBean ->
            lcLanguageBean.code?.let { code ->
                if (code.contains("-")) {
                    if (mCurrentSrcLanguageCode.equals(code.split("-")[0], true)) {
                        return index
                    }
                }
            }
        }
        return 0
    }

    /**
     * Opens only when both lists are non-empty, because the Done handler indexes both lists by
     * wheel position.
     */
    private fun showFromLanguageSelectedDialogV2(ctx: Context?) {
        if (ctx == null) {
            return
        }
        val languages = mLcLanguageV2.languagesFrom()
        if (languages.isEmpty()) {
            return
        }
        if (mLcLanguageV2.languages().isEmpty()) {
            return
        }
        val createDialogView = createFromDialogViewV2(ctx)
        // The wheels are refilled on every open, not only when inflated, so they follow the codes
        // set by updateLanguage, updateFromLanguage or the last pick.
        initFromDialogDataV2()
        mFloatView?.visibility = View.GONE
        createDialogView.visibility = View.VISIBLE
        if (mContentViewGroup == null) {
            addDialogMenuToWindow(getOverlayParams(), createDialogView)
        } else {
            if (createDialogView.parent == null) {
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.BOTTOM
                // Unlike the list dialogs, the wheel dialog sits flush with the container's bottom
                // edge.
                params.bottomMargin = 0
                mContentViewGroup?.addView(createDialogView, params)
            }
        }
    }

    /**
     * Inflated once and kept through hide, so the same wheels and Done listener serve every open.
     */
    private fun createFromDialogViewV2(context: Context): View {
        return mFromDialogViewV2 ?: kotlin.run {
            View.inflate(context, InnerR.layout.gt_language_dialog, null).apply {
                initFromDialogViewV2(this)
            }
        }
    }

    private fun initFromDialogViewV2(view: View?) {
        view?.apply {
            mFromDialogViewV2 = this
            mFromWheelView = findViewById(InnerR.id.gt_source_wheel)
            mToWheelView = findViewById(InnerR.id.gt_target_wheel)
            mDoneView = findViewById(InnerR.id.gt_done)
        }
        // Reads both wheel positions at click time, closes the dialog and then reports the source
        // and target codes together through onSelected.
        mDoneView?.setOnClickListener {
            // When the source is "auto", null or empty, the source wheel holds a single label
            // rather than the language list. Its position cannot index languagesFrom(), so "auto"
            // is passed through directly.
            val from: String =
                if (mCurrentSrcLanguageCode.isNullOrEmpty() || mCurrentSrcLanguageCode == "auto") "auto"
                else getSelectedV2(
                    mFromWheelView, mLcLanguageV2.languagesFrom()
                )
            // The target position indexes languages(), the same list initFromDialogDataV2 put into
            // the target wheel.
            val to = getSelectedV2(mToWheelView, mLcLanguageV2.languages())
            hideLanguageList()
            mILanguageSelectedCallback?.onSelected(from, to)
        }
    }

    /**
     * Turns a wheel position back into a code. A missing wheel or an out-of-range position falls
     * back to the first entry, and an empty list or a null code gives "en". For example, position
     * 3 on a list of 3 entries returns the first entry's code.
     */
    private fun getSelectedV2(
        wheelView: GTWheelView<String>?,
        languages: ArrayList<LcLanguageBean>
    ): String {
        val selected = wheelView?.selectedItemPosition
        if (selected == null) {
            return languages.getOrNull(0)?.code ?: "en"
        }
        Log.i("Sky", "selected:$selected, size:${languages.size}")
        return if (selected < 0 || selected >= languages.size) {
            languages.getOrNull(0)?.code ?: "en"
        } else {
            languages[selected].code ?: "en"
        }
    }

    /**
     * Returns early if either list is empty and leaves the wheels with their earlier data. The
     * show path has already checked both lists, so this return is only a guard.
     */
    private fun initFromDialogDataV2() {
        val languagesFrom = mLcLanguageV2.languagesFrom()
        if (languagesFrom.isEmpty()) {
            return
        }
        val languages = mLcLanguageV2.languages()
        if (languages.isEmpty()) {
            return
        }
        mFromWheelView?.apply {

            // In auto mode, which the bar also shows for a null or empty code, the source wheel
            // holds only the auto label, at position 0.
            if (mCurrentSrcLanguageCode.isNullOrEmpty() || mCurrentSrcLanguageCode == "auto") {
                setData(arrayListOf(context.getString(R.string.ft_auto_language)))
                Log.i("Sky", "init from, index:0, size:1")
                mFromWheelView?.selectedItemPosition = 0
            } else {
                val languages = mLcLanguageV2.languagesFrom()
                // The source wheel gets the source list and starts on the current source code, or
                // on position 0 if that code is not found.
                setData(languages.toData())
                val curPosition = getCurPosition(languages, mCurrentSrcLanguageCode)
                Log.i("Sky", "init from, index:$curPosition, size:${languages.size}")
                mFromWheelView?.selectedItemPosition = curPosition
            }

        }
        mToWheelView?.apply {
            val languages = mLcLanguageV2.languages()
            setData(languages.toData())
            // getCurPosition splits the given code rather than the entries, so a current "zh-CN"
            // selects a plain "zh" entry.
            val curPosition = getCurPosition(languages, mCurrentDstLanguageCode)
            Log.i("Sky", "init to, index:$curPosition, size:${languages.size}")
            mToWheelView?.selectedItemPosition = curPosition
        }
    }

    /**
     * Entries with a null name are dropped, so wheel positions equal list indexes only while every
     * entry has a name.
     */
    private fun ArrayList<LcLanguageBean>.toData(): List<String> {
        val toMutableList = mutableListOf<String>()
        forEach {
            it.name?.apply {
                toMutableList.add(this)
            }
        }
        return toMutableList
    }

    /**
     * Returns the index of the first entry whose code equals the given code, ignoring case, and
     * else of the first entry whose code equals the part before "-", so "zh-CN" selects "zh". A
     * null or empty code, or one with no match, gives 0, so the wheel always opens on an entry.
     */
    private fun getCurPosition(data: List<LcLanguageBean>, code: String?): Int {
        var position = 0
        if (code.isNullOrEmpty()) {
            return position
        }
        data.forEach {
            if (it.code.equals(code, true)) {
                return position
            }
            position++
        }
        return data.indexOfFirst { it.code.equals(code.substringBefore("-"), true) }.coerceAtLeast(0)
    }

    companion object {
        /**
         * Created on first access under a lock, so callers that go through instance share one
         * helper and its cached views.
         */
        val instance: ResultFloatHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ResultFloatHelper()
        }
    }
}
