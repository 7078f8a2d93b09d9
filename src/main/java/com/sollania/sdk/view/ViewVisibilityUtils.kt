@file:JvmName("ViewVisibilityUtils")

package com.sollania.sdk.view

import android.content.res.Resources
import android.graphics.Rect
import android.view.View

/**
 * Checks if the View is fully visible on the screen
 *
 * @receiver view to check
 * @return true if the view is fully visible on the screen
 */
fun View.isViewFullyVisible(): Boolean {
    if (visibility != View.VISIBLE)
        return false

    val bounds = Rect()
    val visible = getGlobalVisibleRect(bounds)

    val actualWidth = Resources.getSystem().displayMetrics.widthPixels
    val actualHeight = Resources.getSystem().displayMetrics.heightPixels

    val screen = Rect(0, 0, actualWidth, actualHeight)
    // Visible bounds are clipped, so the full height shows a cut-off bottom: top 900 plus height
    // 300 exceeds a 1080 screen. A clipped width or height shows any other cut-off edge, on the
    // screen or in a parent.
    val bottom = bounds.top + height;

    return visible && screen.contains(bounds) && bottom <= actualHeight &&
            bounds.width() == width && bounds.height() == height
}
