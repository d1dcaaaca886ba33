/*
 * This single screen shows a welcome panel until it is accepted, then a dashboard of today's
 * progress, permissions, logs and reports. The dashboard is redrawn in full from each state
 * emitted by DashboardViewModel. Button handlers only forward to the view model or open system
 * settings pages. The parent settings form is built in code once the password matches, and each
 * field registers a closure in formFields, which Save folds over the settings. Edits to the remote
 * URL are kept in remoteDraft, so pairing can use a typed URL before it is saved.
 */
package com.eldevan.honortimeguard.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.text.format.DateFormat
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.eldevan.honortimeguard.R
import com.eldevan.honortimeguard.policy.GuardStatus
import com.eldevan.honortimeguard.service.GameMonitorService
import com.eldevan.honortimeguard.settings.AppSettings
import com.eldevan.honortimeguard.settings.effectiveQuotaMinutes
import com.eldevan.honortimeguard.share.ShareResultImageGenerator
import com.eldevan.honortimeguard.text.ChildFacingCopy
import com.eldevan.honortimeguard.util.TimeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private val viewModel: DashboardViewModel by viewModels()
    /**
     * Holds the pairing code as PairingCodeInputHandler leaves it; the pairing-code box is
     * rewritten to match this value.
     */
    private val pairingCode = mutableStateOf("")
    /**
     * Stays null until the URL box is edited; until then, pairing uses the stored settings.
     */
    private var remoteDraft: AppSettings? = null
    // Each entry copies one form field into the draft that Save hands to saveSettings.
    private val formFields = mutableListOf<(AppSettings) -> AppSettings>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The service is started on every creation of the screen, and starting one that is already
        // running only delivers another start command.
        startForegroundService(Intent(this, GameMonitorService::class.java))

        text(R.id.app_name, ChildFacingCopy.appName)
        text(R.id.app_subtitle, ChildFacingCopy.appSubtitle)
        text(R.id.app_tagline, ChildFacingCopy.appTagline)
        text(R.id.welcome_title, ChildFacingCopy.welcomeTitle)
        text(R.id.welcome_body, ChildFacingCopy.welcomeBody)
        text(R.id.welcome_button, ChildFacingCopy.welcomeButton)
        text(R.id.huawei_note, "华为/荣耀手机：请在应用启动管理中允许守麟自启动和后台运行，以免统计中断。")
        text(R.id.about, ChildFacingCopy.aboutBody)

        onClick(R.id.welcome_button) { viewModel.acceptWelcome() }
        onClick(R.id.usage_access) { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
        onClick(R.id.notification_access) {
            // Below API 33 there is no runtime notification permission, so on those devices this
            // button does nothing.
            if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        onClick(R.id.overlay_access) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        onClick(R.id.accessibility_access) { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        onClick(R.id.finish_share) { lifecycleScope.launch { finishAndShare() } }
        onClick(R.id.send_test_report) { viewModel.sendTestReport() }
        onClick(R.id.pair) {
            // Prefers the draft carrying the typed URL, so pairing can target a server that has
            // not been saved yet.
            PairRemoteAction(viewModel::pairRemote, remoteDraft ?: viewModel.state.value.settings, pairingCode)()
        }
        onClick(R.id.sync_now) { viewModel.syncRemoteNow() }
        onClick(R.id.open_settings) { openSettings() }
        onClick(R.id.save_settings) {
            // The fold starts from the settings current at Save time, not when the form opened,
            // and each closure replaces only its own value. Settings that have no field on the
            // form are kept as they are.
            viewModel.saveSettings(formFields.fold(viewModel.state.value.settings) { draft, field -> field(draft) })
            showForm(false)
        }

        val remoteUrl = view<EditText>(R.id.remote_url)
        // The box is filled only once here; render never touches it, so later settings changes do
        // not rewrite it.
        remoteUrl.setText(viewModel.state.value.settings.remoteBaseUrl)
        remoteUrl.doAfterTextChanged {
            // On each keystroke, RemoteBaseUrlChange receives the current stored settings and the
            // new text, and whatever it passes on becomes remoteDraft.
            RemoteBaseUrlChange({ remoteDraft = it }, viewModel.state.value.settings)(it.toString())
        }
        val onPairingCode = PairingCodeInputHandler(pairingCode)
        view<EditText>(R.id.pairing_code).doAfterTextChanged { typed ->
            onPairingCode(typed.toString())
            // Writing into the box fires this listener again. Once the text equals
            // pairingCode.value, the inequality check stops the rewriting.
            if (typed != null && typed.toString() != pairingCode.value) typed.replace(0, typed.length, pairingCode.value)
        }

        // The collection runs in lifecycleScope, so rendering ends when the activity is destroyed.
        lifecycleScope.launch { viewModel.state.collect(::render) }
    }

    private fun render(state: DashboardUiState) {
        val settings = state.settings
        view<View>(R.id.welcome_panel).isVisible = !settings.welcomeAccepted
        view<View>(R.id.dashboard_panel).isVisible = settings.welcomeAccepted

        val record = state.todayRecord
        // A stored record's quota wins. Before today's row exists, the quota is estimated as the
        // effective quota minus today's deduction: 120 minus 2 shows as 1小时58分钟.
        val quota = record?.quotaMinutes ?: (settings.effectiveQuotaMinutes() - state.todayDeductedMinutes)
        text(
            R.id.progress,
            "今日游戏进度 ${TimeText.millisToReadable(record?.usedMillis ?: 0L)} / 今日游戏计划 ${TimeText.minutesToReadable(quota)}"
        )
        // A missing record, or a status text that is not a GuardStatus name (valueOf throws,
        // runCatching gives null), shows the waiting label.
        val status = record?.let { runCatching { ChildFacingCopy.statusLabel(GuardStatus.valueOf(it.status)) }.getOrNull() }
        text(R.id.status, "当前状态：${status ?: "等待统计"}")
        text(
            R.id.figures,
            """
            今日扣减：${TimeText.minutesToReadable(state.todayDeductedMinutes)}
            昨日计划外时长：${TimeText.millisToReadable(state.yesterdayOverrunMillis)}
            今日提醒次数：${state.todayReminderCount}
            守麟服务：${if (state.isGuardServiceRunning) "运行中" else "未运行"}
            """.trimIndent()
        )
        accessButton(R.id.usage_access, "使用情况访问", state.hasUsageAccess)
        accessButton(R.id.notification_access, "通知", state.hasNotificationAccess)
        accessButton(R.id.overlay_access, "悬浮窗", state.hasOverlayAccess)
        accessButton(R.id.accessibility_access, "辅助功能", state.hasAccessibilityAccess)
        view<View>(R.id.huawei_note).isVisible = state.isHuaweiDevice
        text(R.id.details, buildString {
            // ifEmpty applies to the joined text, so with no supported game installed the fallback
            // word appears instead of an empty line.
            appendLine("已安装的支持游戏：${state.installedGamePackages.joinToString().ifEmpty { "无" }}")
            appendLine("今日记录：")
            state.guardLogs.forEach { appendLine("${DateFormat.format("HH:mm", it.atMillis)} ${it.message}") }
            appendLine("最近报告：")
            state.recentReports.forEach { appendLine("${it.date} ${if (it.success) "成功" else "失败"} ${it.message}") }
            append("版本 ${state.appVersion}")
        })
        // A null message clears the text instead of leaving the previous message on screen.
        text(R.id.message, state.message.orEmpty())
    }

    private fun accessButton(id: Int, label: String, granted: Boolean) =
        text(id, if (granted) "$label：已开启" else "$label：未开启，点此开启")

    private fun openSettings() {
        val settings = viewModel.state.value.settings
        // The form opens only when the typed text equals the stored parent password exactly.
        if (view<EditText>(R.id.password).text.toString() != settings.parentPassword) {
            Toast.makeText(this, "家长密码不正确", Toast.LENGTH_SHORT).show()
            return
        }
        val form = view<LinearLayout>(R.id.settings_form)
        // Views and closures are cleared together. Otherwise, reopening the form would leave
        // closures reading boxes that are no longer shown.
        form.removeAllViews()
        formFields.clear()
        // The closure reads the box's text at Save time, so edits made after the form opens are
        // what gets stored.
        fun field(label: String, value: Any, apply: AppSettings.(String) -> AppSettings) {
            val edit = EditText(this).apply {
                hint = label
                setText(value.toString())
                // Only Int values get a numeric keyboard; everything else is edited as plain text.
                if (value is Int) inputType = InputType.TYPE_CLASS_NUMBER
            }
            form.addView(TextView(this).apply { text = label })
            form.addView(edit)
            formFields += { it.apply(edit.text.toString()) }
        }
        fun number(label: String, value: Int, apply: AppSettings.(Int) -> AppSettings) =
            field(label, value) { apply(it.toIntOrNull() ?: value) }
        fun switch(label: String, value: Boolean, apply: AppSettings.(Boolean) -> AppSettings) {
            val box = CheckBox(this).apply {
                text = label
                isChecked = value
            }
            form.addView(box)
            // The check box is read at Save time, as the text fields are.
            formFields += { it.apply(box.isChecked) }
        }
        with(settings) {
            field("孩子名字", childName) { copy(childName = it) }
            field("家长密码", parentPassword) { copy(parentPassword = it) }
            number("每日游戏计划（分钟）", baseQuotaMinutes) { copy(baseQuotaMinutes = it) }
            number("最后一局保护（分钟）", maxProtectionMinutes) { copy(maxProtectionMinutes = it) }
            number("每日最少计划（分钟）", minimumDailyQuotaMinutes) { copy(minimumDailyQuotaMinutes = it) }
            switch("测试模式", testModeEnabled) { copy(testModeEnabled = it) }
            number("测试计划（分钟）", testQuotaMinutes) { copy(testQuotaMinutes = it) }
            number("测试保护（分钟）", testMaxProtectionMinutes) { copy(testMaxProtectionMinutes = it) }
            switch("剩余时间提醒", remindersEnabled) { copy(remindersEnabled = it) }
            switch("悬浮窗提醒", overlayEnabled) { copy(overlayEnabled = it) }
            switch("完成后打开游戏返回桌面", accessibilityEnforcementEnabled) { copy(accessibilityEnforcementEnabled = it) }
            switch("昨日计划外时长从今日扣减", carryOverOverrunEnabled) { copy(carryOverOverrunEnabled = it) }
            switch("调整后的计划到点返回桌面", strictAdjustedPlanExitEnabled) { copy(strictAdjustedPlanExitEnabled = it) }
            switch("家长端同步", remoteSyncEnabled) { copy(remoteSyncEnabled = it) }
            switch("每日邮件报告", reportEnabled) { copy(reportEnabled = it) }
            number("报告时间（时）", reportHour) { copy(reportHour = it) }
            number("报告时间（分）", reportMinute) { copy(reportMinute = it) }
            field("家长邮箱", parentEmail) { copy(parentEmail = it) }
            field("SMTP服务器", smtpHost) { copy(smtpHost = it) }
            number("SMTP端口", smtpPort) { copy(smtpPort = it) }
            field("SMTP用户名", smtpUsername) { copy(smtpUsername = it) }
            field("SMTP密码或授权码", smtpPassword) { copy(smtpPassword = it) }
            field("发件地址", smtpFrom) { copy(smtpFrom = it) }
            switch("STARTTLS", smtpStartTls) { copy(smtpStartTls = it) }
        }
        // The form and its Save button stay hidden until this point, and Save hides them again.
        showForm(true)
    }

    private fun showForm(visible: Boolean) {
        view<View>(R.id.settings_form).isVisible = visible
        view<View>(R.id.save_settings).isVisible = visible
    }

    private suspend fun finishAndShare() {
        // The image is built from the state value read right after this call returns, not from any
        // later emission.
        viewModel.finishTodayForShare()
        val state = viewModel.state.value
        // The image is created on the IO dispatcher, so file writing stays off the main thread.
        val image = withContext(Dispatchers.IO) {
            ShareResultImageGenerator.create(this@MainActivity, TimeText.today(), state.settings, state.todayRecord)
        }
        // The authority has to match a FileProvider declared for packageName.fileprovider, and the
        // image file must lie in one of its configured paths, otherwise this throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", image)
        // The read grant lets the app chosen in the chooser open the content URI without the file
        // being made public.
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, "分享今日结果"))
    }

    /**
     * The non-null assertion makes any id missing from activity_main throw at once.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    private fun text(id: Int, value: CharSequence) {
        view<TextView>(id).text = value
    }

    private fun onClick(id: Int, action: () -> Unit) = view<View>(id).setOnClickListener { action() }
}
