/*
 * Passes each knob change to the setter, then shows the number in the label, whether or not the
 * user moved it.
 */
package com.beldavex.smeseq

import android.widget.TextView

class BindKnobListener(
    private val setter: (Int) -> Unit,
    private val valueView: TextView
) : PatchKnobView.OnKnobChangeListener {
    override fun onValueChanged(value: Int, fromUser: Boolean) {
        setter(value)
        valueView.text = value.toString()
    }
}
