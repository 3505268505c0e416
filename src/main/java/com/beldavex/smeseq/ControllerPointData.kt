/*
 * One automation point, a value at a step, plus curve settings toward the next point.
 */
package com.beldavex.smeseq

data class ControllerPointData(
    var step: Int,
    var value: Int,
    var curveModeToNext: Int = 0,
    var curveAmountToNext: Int = 64
)
