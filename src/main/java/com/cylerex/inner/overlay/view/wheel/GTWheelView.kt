package com.cylerex.inner.overlay.view.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Vibrator
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * A wheel picker: the selected item sits in the middle with its neighbours above and below; a drag
 * moves the selection one item per item height, and each move vibrates shortly.
 */
class GTWheelView<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    companion object {
        private const val VIBRATE_MILLIS = 10
        private val SELECTED_COLOR = Color.parseColor("#212121")
        private val NORMAL_COLOR = Color.parseColor("#9E9E9E")
    }

    internal var mVibrator: Vibrator? = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    private var data: List<T> = emptyList()

    private val itemHeight = dp2px(40f)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = sp2px(16f)
        textAlign = Paint.Align.CENTER
    }

    private val scope = MainScope()

    private var lastY = 0f

    /**
     * Drag distance not yet turned into a move of the selection.
     */
    private var dragOffset = 0f

    /**
     * May be set outside the data, for example one past the end; then no item shows as selected.
     */
    var selectedItemPosition: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    fun setData(list: List<T>) {
        data = list
        invalidate()
    }

    private fun textOf(item: T): String = (item as? IWheelEntity)?.wheelText ?: item.toString()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f + dragOffset - (paint.descent() + paint.ascent()) / 2
        val around = (height / itemHeight).toInt() / 2 + 1
        for (i in -around..around) {
            val index = selectedItemPosition + i
            if (index !in data.indices) continue
            paint.color = if (i == 0) SELECTED_COLOR else NORMAL_COLOR
            canvas.drawText(textOf(data[index]), width / 2f, centerY + i * itemHeight, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                dragOffset += event.y - lastY
                lastY = event.y
                // Dragging down brings the earlier items to the middle.
                val steps = (dragOffset / itemHeight).toInt()
                if (steps != 0) {
                    dragOffset -= steps * itemHeight
                    val target = (selectedItemPosition - steps).coerceIn(0, maxOf(0, data.size - 1))
                    if (target != selectedItemPosition) {
                        selectedItemPosition = target
                        onSelectionMoved()
                    }
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragOffset = 0f
                invalidate()
            }
        }
        return true
    }

    private fun onSelectionMoved() {
        scope.launch {
            flowOf(VIBRATE_MILLIS)
                .catch { InitValueErrorHandler()(this, it) }
                .collect(InitValueVibrateCollector(this@GTWheelView))
        }
    }
}
