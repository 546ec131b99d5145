package com.cylerex.inner.overlay.service

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.util.Patterns
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.inner.media.projection.widget.showLoadingView

/**
 * A browser is a package that opens web links.
 */
internal fun isBrowser(context: Context, packageName: String?): Boolean {
    packageName ?: return false
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://")).setPackage(packageName)
    return context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
}

internal fun isValidUrl(text: String?): Boolean {
    return !text.isNullOrEmpty() && Patterns.WEB_URL.matcher(text).matches()
}

/**
 * The package of the home screen, or null when none is set.
 */
fun getDefaultLauncherPkg(context: Context): String? {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    return context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        ?.activityInfo?.packageName
}

internal fun AccessibilityNodeInfo.nodeKey(rect: Rect): String {
    return "$text@${rect.flattenToString()}"
}

/**
 * Shows the loading view while the collected nodes are translated; the result screen hides it.
 */
internal fun handleMultiNodesOnMain(service: AccessService) {
    service.showLoadingView()
}
