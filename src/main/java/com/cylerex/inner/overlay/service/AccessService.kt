/*
 * Reads the active window's accessibility node tree and picks out the nodes that carry readable
 * text or descriptions. Commands arrive as explicit service intents, which onStartCommand hands to
 * a coroutine on the IO dispatcher. Those handlers go through rootNodeInfo, findNodes and
 * recursionNodeCate. The collected set then goes to showMultiActivity or is posted through
 * RxRelay. The cached rootNodeInfo and currentWindowId are shared between those handlers and
 * onAccessibilityEvent, and every event clears the cache. Lifecycle callbacks keep the static
 * running flag and AccessibilityServiceState in step and announce each change over local
 * broadcasts.
 */
package com.cylerex.inner.overlay.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Message
import android.text.TextUtils
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.VideoView

import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.inner.overlay.data.updateAccessibilityServiceSetupCount
import com.cylerex.inner.overlay.translate.showMultiActivity
import com.cylerex.open.global.GlobalTranslateApi

import io.reactivex.disposables.Disposable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
@RequiresApi(Build.VERSION_CODES.DONUT)
open class AccessService : AccessibilityService(), Runnable {

    companion object {
        const val TAG = "AccessService"

        /**
         * The start helpers build their ComponentName from this class name, so it must name this
         * service as the system knows it. The literal is used only when canonicalName is null.
         */
        @JvmField
        var accessibilityCanonicalName = AccessService::class.java.canonicalName
            ?: "com.cylerex.inner.overlay.service.AccessService"

        /**
         * onStartCommand matches these action strings. An ACTION_POINT intent must also carry
         * EXTRA_POINT_X and EXTRA_POINT_Y, or handleActionPoint does nothing.
         */
        const val ACTION_DOWN = "com.cylerex.overlay.core.AccessService#ACTION_DOWN"
        const val ACTION_POINT = "com.cylerex.overlay.core.AccessService#ACTION_POINT"
        const val ACTION_NODES_START = "com.cylerex.overlay.core.AccessService#ACTION_NODES_START"
        const val ACTION_NODES_STOP = "com.cylerex.overlay.core.AccessService#ACTION_NODES_STOP"

        const val EXTRA_POINT_X = "point_x"
        const val EXTRA_POINT_Y = "point_y"

        /**
         * These go out through LocalBroadcastManager, so only receivers registered in this process
         * get them.
         */
        const val BROADCAST_ACTION_SERVICE_CONNECTED = "com.cylerex.overlay.service#BROADCAST_ACTION_CONNECTED"
        const val BROADCAST_ACTION_UN_BIND = "com.cylerex.overlay.service#BROADCAST_ACTION_UN_BIND"
        const val BROADCAST_ACTION_RE_BIND = "com.cylerex.overlay.service#BROADCAST_ACTION_RE_BIND"
        const val BROADCAST_ACTION_DESTROY = "com.cylerex.overlay.service#BROADCAST_ACTION_DESTROY"
        const val BROADCAST_ACTION_PACKAGE_CHANGED = "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED"

        const val EXTRA_PACKAGE_NAME = "extra_package_name"

        const val MILLIS_DELAY = 1000L

        /**
         * Set true in onServiceConnected and onRebind, and false in onUnbind and onDestroy.
         */
        @JvmField
        var isAccessibilityServiceRun = false

        /**
         * Written only by rootNodeInfo(), and only when the root's package differs from it. The
         * same change is broadcast as BROADCAST_ACTION_PACKAGE_CHANGED.
         */
        @JvmField
        var currentPackageName: CharSequence? = null

        /**
         * Filled lazily by isLauncher. Once it is non-null it is never looked up again; while the
         * lookup returns null, every call tries again.
         */
        var defaultLauncherPackageName: String? = null

        /**
         * Each helper sends an explicit intent to this service with one action. onStartCommand
         * then runs the matching handler on a background coroutine.
         */
        @JvmStatic
        fun startServiceForStartMultiNodes(context: Context) {
            val service = android.content.Intent()
            service.component = ComponentName(context.packageName, accessibilityCanonicalName)
            service.action = ACTION_NODES_START
            context.startService(service)
        }

        @JvmStatic
        fun startServiceForStopMultiNodes(context: Context) {
            val service = android.content.Intent()
            service.component = ComponentName(context.packageName, accessibilityCanonicalName)
            service.action = ACTION_NODES_STOP
            context.startService(service)
        }

        @JvmStatic
        fun startServiceForDown(context: Context) {
            val service = android.content.Intent()
            service.component = ComponentName(context.packageName, accessibilityCanonicalName)
            service.action = ACTION_DOWN
            context.startService(service)
        }


        const val BROADCAST_ACTION_FLOATING_OPEN = "BROADCAST_ACTION_FLOATING_OPEN"
        const val BROADCAST_ACTION_FLOATING_CLOSE = "BROADCAST_ACTION_FLOATING_CLOSE"

    }

    /**
     * One Rect is reused by every recursive findNodeByPoint call. Each call reads it right after
     * filling it, so no call holds it across a recursion.
     */
    private val pointNodeBound = Rect()

    private var currentAction: String? = null

    private var multiDisposable: Disposable? = null

    internal var isAccessibilityEvent = false

    /**
     * The root from the last findNodes walk. rootNodeInfo() prefers it over rootInActiveWindow.
     * Every accessibility event sets it to null, and handleActionStopMultiNode recycles it before
     * clearing it.
     */
    internal var rootNodeInfo: AccessibilityNodeInfo? = null

    private var lastPackageName: CharSequence? = null

    /**
     * Node keys seen by the previous shouldRefresh call. handleActionStopMultiNode empties it.
     */
    private val nodeRectSet by lazy {
        HashSet<String>()
    }
    /**
     * The window id of the last event handled after SDK init. A different id on the next event
     * counts as a window change.
     */
    internal var currentWindowId: Int? = null
    private val localBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(applicationContext)
    }
    /**
     * Every launch here passes Dispatchers.IO. Cancelling the scope in onDestroy stops any handler
     * still running.
     */
    private val mainScope by lazy {
        MainScope()
    }


    internal fun log(msg: String) {
        Log.i("SkyCar", "${msg}")
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate")
    }

    /**
     * Null intents and unknown actions start no work. The return value is left to the superclass.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        currentAction = intent?.action
        Log.i(TAG, "onStartCommand:flags = $flags, startId = $startId, action = $currentAction")
        mainScope.launch(Dispatchers.IO) {
            if (intent == null) return@launch
            when (intent.action) {
                ACTION_POINT -> handleActionPoint(intent)
                ACTION_NODES_START -> handleActionStartSingleMultiNode()
                ACTION_NODES_STOP -> handleActionStopMultiNode()
                ACTION_DOWN -> handleActionDown()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Either extra missing reads as -1 and stops the search. Otherwise the list ends up holding
     * every node whose screen bounds contain the point.
     */
    private suspend fun handleActionPoint(intent: Intent) {
        val pointX = intent.getIntExtra(EXTRA_POINT_X, -1)
        val pointY = intent.getIntExtra(EXTRA_POINT_Y, -1)
        val rootNode = rootInActiveWindow
        if (pointX != -1 && pointY != -1 && rootNode != null) {
            val result = ArrayList<AccessibilityNodeInfo>()
            this.findNodeByPoint(rootNode, pointX, pointY, result)
        }
    }

    /**
     * The handler stops first, which drops the cached root, so the walk starts from
     * rootInActiveWindow. The stop also clears nodeRectSet.
     */
    internal suspend fun handleActionStartSingleMultiNode() {
        handleActionStopMultiNode()
        withContext(Dispatchers.IO) {
            // With no active window root there is no walk and nothing is shown.
            val rootInfo = rootNodeInfo() ?: return@withContext
            val accessService = this@AccessService
            val nodeSet = LinkedHashSet<AccessibilityNodeInfo>()
            // An exception in the walk is only logged, and whatever nodes were gathered before it
            // are still shown.
            try {
                accessService.findNodes(rootInfo, nodeSet)
            } catch (e: Throwable) {
                e.printStackTrace()
                accessService.log("findNodes exception:" + e.message)
            }
            withContext(Dispatchers.Main) {
                handleMultiNodesOnMain(accessService)

            }
            accessService.log("handleActionStartSingleMultiNode:nodes:" + nodeSet.size)
            // This runs back on the IO dispatcher, after handleMultiNodesOnMain has finished on
            // the main thread.
            showMultiActivity(accessService, nodeSet)
        }
    }

    /**
     * This is not a suspend function, so the start handler can call it inline. The node it
     * recycles is the cached root, and that cache is null afterwards.
     */
    internal fun handleActionStopMultiNode() {
        if (multiDisposable != null && !multiDisposable!!.isDisposed) {
            multiDisposable?.dispose()
        }
        rootNodeInfo?.recycle()
        rootNodeInfo = null
        log("handleActionStopMultiNode, this.rootNodeInfo = null")
        nodeRectSet.clear()
        lastPackageName = null
    }

    /**
     * Unlike the start handler, this one does not clear the cache first. It reuses the root cached
     * by the last walk unless an accessibility event has cleared it since. If the walk throws, the
     * set collected so far, possibly empty, is still posted.
     */
    internal suspend fun handleActionDown() {
        val nodeSet = LinkedHashSet<AccessibilityNodeInfo>()
        withContext(Dispatchers.Default) {
            try {
                val rootNode = rootNodeInfo()
                this@AccessService.findNodes(rootNode, nodeSet)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        withContext(Dispatchers.Main) {
            // The message has no target Handler; RxRelay.post delivers it, with the node set as
            // its obj.
            val msg = Message.obtain(null, RxRelay.EVENT_NODE_INFO_DOWN, nodeSet)
            RxRelay.post(msg)
        }
    }

    /**
     * Example: the cache is null, the active window's package is "A" and currentPackageName is
     * "B". Then "A" is broadcast and stored, and a second call in "A" broadcasts nothing. A null
     * root returns null with no broadcast.
     */
    private fun rootNodeInfo(): AccessibilityNodeInfo? {
        log("rootNodeInfo, this.rootNodeInfo is null:(${this.rootNodeInfo})")
        val nodeInfo = this.rootNodeInfo ?: rootInActiveWindow
        val nodePackage = nodeInfo?.packageName
        log("rootNodeInfo, nodeInfo is :($nodeInfo), nodePackage is $nodePackage, currentPackageName is $currentPackageName")
        if (nodePackage != null && nodePackage != currentPackageName) {
            localBroadcastManager.sendBroadcast(
                Intent(
                    BROADCAST_ACTION_PACKAGE_CHANGED
                ).putExtra(
                    EXTRA_PACKAGE_NAME, nodePackage
                )
            )
            currentPackageName = nodePackage
        }
        return nodeInfo
    }

    /**
     * 递归查找当前View
     */
    private fun findNodes(
        rootNodeInfo: AccessibilityNodeInfo?,
        nodesContainer: LinkedHashSet<AccessibilityNodeInfo>
    ): LinkedHashSet<AccessibilityNodeInfo> {
        // The given root becomes the cache that later rootNodeInfo() calls reuse. The walk runs on
        // an obtain() copy, which is a separate object from the cached node.
        this.rootNodeInfo = rootNodeInfo
        lastPackageName = rootNodeInfo?.packageName
        rootNodeInfo?.let {
            recursionNodeCate(AccessibilityNodeInfo.obtain(it), nodesContainer)
        }
        return nodesContainer
    }

    /**
     * 递归查找当前View
     */
    private fun findNodeByPoint(
        nodeInfo: AccessibilityNodeInfo,
        x: Int,
        y: Int,
        nodeInfoList: ArrayList<AccessibilityNodeInfo>
    ) {
        val childCount = nodeInfo.childCount
        for (i in 0 until childCount) {
            // Every child is walked before the node itself is tested, so each node whose bounds
            // hold the point is listed, the deepest first.
            val child = nodeInfo.getChild(i)
            if (child != null) {
                findNodeByPoint(child, x, y, nodeInfoList)
            }
        }
        // Rect.contains includes the left and top edges but not the right and bottom ones. For
        // bounds (0,0,100,50), the point (99,49) is inside and (100,10) is not.
        nodeInfo.getBoundsInScreen(pointNodeBound)
        if (pointNodeBound.contains(x, y)) {
            nodeInfoList.add(nodeInfo)
        }
    }

    /**
     * The walk is pre-order, so a parent enters the LinkedHashSet before its children. Children
     * are walked whether or not the node itself was added, including under skipped media classes
     * and invisible nodes.
     */
    private fun recursionNodeCate(
        nodeInfo: AccessibilityNodeInfo,
        nodeSet: LinkedHashSet<AccessibilityNodeInfo>
    ) {
        val childCount = nodeInfo.childCount
        val txt = nodeInfo.text?.toString()?.trim()
        val nodeInfoPackageName = nodeInfo.packageName
        // For the default launcher the content description is dropped, so only text can qualify a
        // launcher node.
        val cds = if (isLauncher(nodeInfoPackageName)) {
            null
        } else {
            nodeInfo.contentDescription?.trim()
        }
        val className = nodeInfo.className
        // This is a var because the browser URL check below can turn it off.
        var visibleToUser = nodeInfo.isVisibleToUser
        val contentInvalid = nodeInfo.isContentInvalid
        val viewIdResourceName = nodeInfo.viewIdResourceName

        // 判断是不是浏览器
        val isBrowser = isBrowser(this@AccessService, nodeInfoPackageName?.toString())
        // Text that isValidUrl accepts, in a package that isBrowser accepts, makes the node count
        // as invisible. Its children are still walked.
        val isUrl = isValidUrl(txt)
        if (isBrowser && isUrl) { // url地址不展示
            visibleToUser = false
        }

        if (visibleToUser) {
            // className is compared as an exact string, so a node reporting any other class name
            // falls through to the later branches.
            if (className == ImageView::class.java.name
                || className == ImageButton::class.java.name
                || className == WebView::class.java.name
                || className == SeekBar::class.java.name
                || className == ProgressBar::class.java.name
                || className == VideoView::class.java.name
            ) {
                // image and media nodes are skipped
            } else if (className == ViewGroup::class.java.name) {
                // A ViewGroup qualifies with text, or with a description when its content is not
                // marked invalid.
                if ((!TextUtils.isEmpty(cds) && !contentInvalid)
                    || !TextUtils.isEmpty(txt)
                ) {
                    nodeSet.add(nodeInfo)
                    log("add noInfo.....1, txt:" + txt + ":::" + nodeSet.size)
                }
            } else {
                // Other classes qualify by text first. Failing that, a description qualifies only
                // with drawingOrder above 0 on API N and up; below N the description alone is
                // enough. Example: no text, description "Back", drawingOrder 0 is skipped on N and
                // later but added on older versions.
                if (!TextUtils.isEmpty(txt)) {
                    nodeSet.add(nodeInfo)
                    log("add noInfo.....2, txt:" + txt + ":::" + nodeSet.size)
                }
                else if (!TextUtils.isEmpty(cds) && !contentInvalid) {
                    var drawingOrder = 0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        drawingOrder = nodeInfo.drawingOrder
                        if (drawingOrder > 0) {
                            nodeSet.add(nodeInfo)
                            log("add noInfo.....3, txt:" + txt + ":::" + nodeSet.size)
                        }
                    } else {
                        nodeSet.add(nodeInfo)
                        log("add noInfo.....4, txt:" + txt + ":::" + nodeSet.size)
                    }
                }
            }
        }
        log(
            "nodeInfo#className=$className" +
                    "\ttext=$txt" +
                    "\tpackageName=$nodeInfoPackageName" +
                    "\tcontentDescription=$cds" +
                    "\tisVisibleToUser=$visibleToUser" +
                    "\tisContentInvalid=$contentInvalid" +
                    "\tviewIdResourceName=$viewIdResourceName" +
                    "\tchildCount=$childCount" +
                    "\tdrawingOrder=${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) nodeInfo.drawingOrder else 0}"
        )
        // A null child is skipped without stopping the loop.
        for (i in 0 until childCount) {
            nodeInfo.getChild(i)?.let {
                recursionNodeCate(it, nodeSet)
            }
        }
    }

    private fun isLauncher(packageName: CharSequence?): Boolean {
        // A null package is never treated as the launcher, and it does not trigger the launcher
        // lookup.
        if (packageName == null) return false
        val defaultLauncherPackageName = AccessService.defaultLauncherPackageName
        if (defaultLauncherPackageName == null) {
            AccessService.defaultLauncherPackageName = getDefaultLauncherPkg(applicationContext)
            return AccessService.defaultLauncherPackageName == packageName
        }
        return packageName == defaultLauncherPackageName
    }

    /**
     * 获取卡片rect
     * 若一半的内容都存在，则不刷新
     */
    private fun shouldRefresh(nodeSet: LinkedHashSet<AccessibilityNodeInfo>): Boolean {
        val oldSize = nodeSet.size
        val percentage = 0.5f
        var similarSameCount = 0f
        val tempSet = HashSet<String>()
        nodeSet.forEach {
            val rect = Rect()
            it.getBoundsInScreen(rect)
            val nodeKey = it.nodeKey(rect)
            if (nodeRectSet.contains(nodeKey)) {
                similarSameCount += 1
            }
            tempSet.add(nodeKey)
        }
        nodeRectSet.clear()
        nodeRectSet.addAll(tempSet)
        tempSet.clear()
        log("progress====$similarSameCount   nodeRectSet.size=${nodeRectSet.size}  " + (similarSameCount / nodeRectSet.size))
        // An empty input leaves the stored keys empty and returns true before the ratio is used.
        if (oldSize == 0){
            return true
        }
        //相似度不到50%
        return if ((similarSameCount / nodeRectSet.size) < percentage) {
            true
        } else {
            false
        }
    }

    override fun onGesture(gestureId: Int): Boolean {
        log("gestureId=$gestureId")
        return super.onGesture(gestureId)
    }

    override fun onInterrupt() {
        log("onInterrupt")
    }

    @RequiresApi(Build.VERSION_CODES.DONUT)
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // The system may recycle the event once this returns, so its fields are read here.
        val currentPkgName = event?.packageName
        val eventWindowId = event?.windowId
        // Until GlobalTranslateApi reports init, events neither post anything nor update
        // currentWindowId.
        mainScope.launch(Dispatchers.IO) {
            //sdk 初始化后再监听启动事件
            if (!GlobalTranslateApi.isInit()) return@launch
            // On the first event after init, currentWindowId is null, so any event with a package
            // name posts. Events within the same window post nothing, even if their package
            // differs.
            if (eventWindowId != currentWindowId && !TextUtils.isEmpty(currentPkgName)) {
                // window changed: post the package name
                val msg = Message.obtain(
                    null,
                    RxRelay.EVENT_PACKAGE_NAME_CHANGE,
                    currentPkgName
                )
                RxRelay.post(msg)
            }
            currentWindowId = eventWindowId
            isAccessibilityEvent = true
            // Dropping the cache makes the next rootNodeInfo() read the new window content. Unlike
            // the stop handler, this does not recycle the node.
            rootNodeInfo = null
        }
    }

    /**
     * The broadcast is sent before the running flag and the setup count are updated.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.i(TAG, "onServiceConnected")
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_SERVICE_CONNECTED))
        isAccessibilityServiceRun = true
        AccessibilityServiceState.accessibilityServiceSetupCount = updateAccessibilityServiceSetupCount()
        AccessibilityServiceState.isAccessibilityServiceRunning.postValue(true)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        log("onUnbind")
        isAccessibilityServiceRun = false
        Log.i(TAG, "onUnbind")
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_UN_BIND))
        AccessibilityServiceState.isAccessibilityServiceRunning.postValue(false)
        // Returning true tells the system to call onRebind, not onBind, when a client binds again.
        return true
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_RE_BIND))
        isAccessibilityServiceRun = true
        Log.i(TAG, "onRebind")
        AccessibilityServiceState.isAccessibilityServiceRunning.postValue(true)
    }

    override fun run() {

    }

    override fun onDestroy() {
        super.onDestroy()
        log("onDestroy")
        isAccessibilityServiceRun = false
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_DESTROY))
        AccessibilityServiceState.isAccessibilityServiceRunning.postValue(false)
        // The scope is cancelled after the broadcast, which stops any IO handler or event
        // coroutine still running.
        mainScope.cancel()
    }


}
