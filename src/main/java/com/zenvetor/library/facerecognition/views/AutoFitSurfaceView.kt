package com.zenvetor.library.facerecognition.views

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class AutoFitSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    SurfaceView(context, attrs, defStyle) {

    private var aspectRatio = 0f

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters.
     */
    fun setAspectRatio(width: Int, height: Int) {
        // Both sides must be positive, which also keeps the division below from dividing by zero.
        require(width > 0 && height > 0) { "Size cannot be negative" }
        // E.g. 1920x1080 gives about 1.78.
        aspectRatio = width.toFloat() / height
        // Fixes the surface buffer size separately from the view's measured size.
        holder.setFixedSize(width, height)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Zero means no ratio is set yet, so the view takes the full size it is offered.
        if (aspectRatio == 0f) {
            setMeasuredDimension(width, height)
        } else {

            // Fits the view inside the measured bounds while keeping the aspect ratio
            if (width < height * aspectRatio) {
                setMeasuredDimension(width, (width / aspectRatio).toInt())
            } else {
                setMeasuredDimension((height * aspectRatio).toInt(), height)
            }
        }
    }
}
