/*
 * FrameLayout that is clickable and focusable from construction, so touches on it are not passed
 * to views beneath.
 */
package com.beldavex.smeseq

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class FrameLayoutIntercept @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    init {
        isClickable = true
        isFocusable = true
    }
}
