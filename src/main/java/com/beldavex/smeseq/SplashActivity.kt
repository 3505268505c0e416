/*
 * Shows a splash image from the assets on a transparent window, then opens MainActivity after a
 * fixed delay. onCreate loads the image and posts the launch runnable on the main looper.
 * onDestroy removes that runnable, and the runnable checks the activity state itself. Together
 * these stop a splash the user has already left from opening the main screen.
 */
package com.beldavex.smeseq

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException

class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private val launchMainRunnable = Runnable {
        // Pressing back calls finish(), which makes isFinishing true, so a launch that is still
        // pending returns here without starting MainActivity.
        if (isFinishing || isDestroyed) return@Runnable
        startActivity(Intent(this, MainActivity::class.java))
        // Passing zero for both animations switches off the transition animation between the two
        // screens.
        overridePendingTransition(0, 0)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window background, dim flag, dim amount and decor view are all cleared so nothing
        // behind the splash is darkened or covered.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setDimAmount(0f)
        window.decorView.setBackgroundColor(Color.TRANSPARENT)
        setContentView(R.layout.activity_splash)

        val imageView = findViewById<ImageView>(R.id.ivSplash)

        // The image is decoded straight from the assets. A file that cannot be decoded gives a
        // null bitmap and leaves the view empty.
        try {
            assets.open("Splash.png").use { inputStream ->
                val bitmap = BitmapFactory.decodeStream(inputStream)
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                }
            }
        } catch (e: IOException) {
            // The splash image is optional; launch continues without it.
        }

        // Delay of 3500 ms before the handoff.
        handler.postDelayed(launchMainRunnable, 3500L)
    }

    override fun onDestroy() {
        handler.removeCallbacks(launchMainRunnable)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finish()
    }
}
