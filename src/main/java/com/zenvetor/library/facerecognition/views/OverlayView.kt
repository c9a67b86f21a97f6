/*
 * Draws nothing of its own. Each draw passes the canvas to every callback in drawCallbacks in list
 * order, while holding this view's monitor.
 */
package com.zenvetor.library.facerecognition.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import java.util.LinkedList

class OverlayView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private val drawCallbacks = LinkedList<(Canvas) -> Unit>()

    @Synchronized
    override fun draw(canvas: Canvas) {
        for (callback in drawCallbacks) {
            callback(canvas)
        }
    }
}
