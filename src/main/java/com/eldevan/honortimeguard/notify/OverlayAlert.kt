/*
 * Shows a full-width, centred text banner over other apps when the overlay permission is granted,
 * and silently does nothing otherwise.
 */
package com.eldevan.honortimeguard.notify

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

class OverlayAlert(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Callers are on IO, so the window is added on the main looper. A tap closes it.
     */
    fun show(message: String) {
        // The permission is checked before posting, so without it no window is built and the
        // message is lost.
        if (!Settings.canDrawOverlays(context)) return
        mainHandler.post {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val view = TextView(context).apply {
                text = "$message\n\n点击关闭"
                textSize = 18f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.rgb(32, 40, 37))
                setPadding(48, 64, 48, 64)
            }
            // The banner removes itself when tapped and nothing else keeps a handle to it. Each
            // call to show adds another banner on top of any already open.
            view.setOnClickListener { windowManager.removeView(view) }
            // Being non-focusable also makes the window non-touch-modal, so touches outside the
            // banner and all key input still reach the app beneath it.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply { gravity = Gravity.CENTER }
            windowManager.addView(view, params)
        }
    }
}
