/*
 * A HorizontalScrollView that forwards each scroll change to an optional listener, passing the new
 * horizontal and vertical offsets after the base class has handled it.
 */
package com.beldavex.smeseq

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

class ObservableHorizontalScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {
    var onScrollChangedListener: ((Int, Int) -> Unit)? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollChangedListener?.invoke(l, t)
    }
}
