package com.eldevan.honortimeguard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.eldevan.honortimeguard.service.GameMonitorService
import com.eldevan.honortimeguard.ui.MainActivity
import com.eldevan.honortimeguard.util.TimeText
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: surefire runs it only when named with -Dtest=AppLauncher.
 * Opens the launcher activity in Robolectric, the app's host here, prints the screen and writes
 * target/welcome.png and target/dashboard.png.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric only records a started service; creating it is the host's part.
        val service = Robolectric.buildService(GameMonitorService::class.java, shadowOf(app()).nextStartedService).create()
        show(activity, "welcome")
        activity.findViewById<View>(R.id.welcome_button)!!.performClick()
        eventually { activity.findViewById<View>(R.id.dashboard_panel)!!.takeIf { it.isShown } }
        // The first tick writes today's row; the screen's five-second refresh then shows it.
        eventually { app().database.guardDao().getDailyUsage(TimeText.today()) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        eventually { activity.findViewById<TextView>(R.id.status)!!.text.takeIf { "等待统计" !in it } }
        show(activity, "dashboard")
        service.destroy()
    }

    private fun show(activity: MainActivity, name: String) {
        val content = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0)
        println("===== $name =====")
        fun print(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) println(view.text)
            if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
        }
        print(content)
        content.measure(
            View.MeasureSpec.makeMeasureSpec(content.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        content.layout(0, 0, content.measuredWidth, content.measuredHeight)
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        content.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(target/$name.png)")
    }
}
