package com.eldevan.honortimeguard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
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
        // -Dsync.url=URL -Dsync.code=CODE: pairs with that family sync server, then syncs.
        System.getProperty("sync.url")?.let { url ->
            activity.findViewById<EditText>(R.id.remote_url)!!.setText(url)
            activity.findViewById<EditText>(R.id.pairing_code)!!.setText(System.getProperty("sync.code").orEmpty())
            tap(activity, R.id.pair)
            tap(activity, R.id.sync_now)
        }
        // -Dsmtp.port=PORT: the parent's settings point the report at SMTP on 127.0.0.1, then a test report goes out.
        System.getProperty("smtp.port")?.let { port ->
            activity.findViewById<EditText>(R.id.password)!!.setText(app().settingsRepository.current().parentPassword)
            activity.findViewById<View>(R.id.open_settings)!!.performClick()
            val form = activity.findViewById<ViewGroup>(R.id.settings_form)!!
            val fields = (0 until form.childCount).map(form::getChildAt)
            fields.filterIsInstance<CheckBox>().first { it.text == "每日邮件报告" }.isChecked = true
            mapOf("家长邮箱" to "parent@example.com", "SMTP服务器" to "127.0.0.1", "SMTP端口" to port,
                "SMTP用户名" to "guard", "SMTP密码或授权码" to "secret").forEach { (hint, value) ->
                fields.filterIsInstance<EditText>().first { it.hint == hint }.setText(value)
            }
            tap(activity, R.id.save_settings)
            tap(activity, R.id.send_test_report)
        }
        service.destroy()
    }

    // Taps a control and prints the message the screen then shows.
    private fun tap(activity: MainActivity, id: Int) {
        val message = activity.findViewById<TextView>(R.id.message)!!
        val before = message.text.toString()
        activity.findViewById<View>(id)!!.performClick()
        println("> " + eventually { message.text.toString().takeIf { it != before } })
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
