package com.beldavex.smeseq

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Touch handling of one row of the channel drawer: a tap switches to the channel, a long press
 * opens its menu, and a long press followed by a drag moves it to another place.
 */
class ChannelRowGestureListener(
    private val initialIndex: Int,
    private val activity: PatternEditorActivity,
    private val channelId: String
) : View.OnTouchListener {
    private var downY = 0f
    private var moved = false
    private var longPressed = false
    private var dragging = false
    private var row: View? = null

    /**
     * Until the long press the drawer's scroller may still take the gesture to scroll the list.
     */
    private val longPressRunnable = Runnable {
        longPressed = true
        row?.parent?.requestDisallowInterceptTouchEvent(true)
        row?.animate()?.scaleX(1.03f)?.scaleY(1.03f)?.setDuration(120L)?.start()
        row?.elevation = 8f
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val dy = event.rawY - downY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                row = view
                downY = event.rawY
                moved = false
                longPressed = false
                dragging = false
                activity.channelGestureHandler.postDelayed(longPressRunnable, activity.channelLongPressTimeoutMs)
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(dy) > activity.channelTouchSlop) moved = true
                if (!longPressed && moved) {
                    activity.channelGestureHandler.removeCallbacks(longPressRunnable)
                } else if (longPressed && moved) {
                    dragging = true
                    view.translationY = dy
                    activity.animateChannelDrawerReorder(view, initialIndex, activity.computeChannelTargetIndex(view, dy))
                }
            }
            MotionEvent.ACTION_UP -> {
                activity.channelGestureHandler.removeCallbacks(longPressRunnable)
                view.parent?.requestDisallowInterceptTouchEvent(false)
                when {
                    dragging -> {
                        val targetIndex = activity.computeChannelTargetIndex(view, dy)
                        activity.clearChannelDrawerAnimations(view)
                        AppRepository.moveChannelInPattern(activity.pattern, initialIndex, targetIndex)
                        activity.renderChannelDrawer()
                    }
                    longPressed -> {
                        activity.clearChannelDrawerAnimations(view)
                        activity.showChannelActionDialog(channelId)
                    }
                    !moved -> AppRepository.switchToChannel(activity.pattern, channelId)?.let { channel ->
                        activity.refreshPatternEditorAfterChannelChange(UiText.format(activity, "channel_selected", channel.name))
                    }
                }
                view.performClick()
            }
            MotionEvent.ACTION_CANCEL -> {
                activity.channelGestureHandler.removeCallbacks(longPressRunnable)
                activity.clearChannelDrawerAnimations(view)
            }
        }
        return true
    }
}
