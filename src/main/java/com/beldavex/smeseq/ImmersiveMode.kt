/*
 * Puts an activity into full-screen immersive mode: install lets content draw edge to edge and
 * into display cutouts, then calls apply, which hides the status and navigation bars. apply is
 * public and can be run again on its own.
 */
package com.beldavex.smeseq

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object ImmersiveMode {
    fun install(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        // The cutout mode attribute exists only from API 28, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= 28) {
            val params = activity.window.attributes
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            activity.window.attributes = params
        }
        apply(activity)
    }

    fun apply(activity: Activity) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView) ?: return
        // An edge swipe shows the bars temporarily, and they hide again by themselves.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}
