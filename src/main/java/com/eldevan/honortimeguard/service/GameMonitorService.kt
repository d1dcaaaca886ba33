/*
 * Runs as a foreground service that polls today's foreground time in the supported games, turns it
 * into a guard status for the day's plan, and stores one usage row per date. onCreate starts the
 * foreground notification and launches monitorLoop, which calls tick and then waits for the
 * configured interval. Each tick reads the stored row, derives the plan from yesterday's row,
 * computes and upserts the new row, then writes transition logs, refreshes the notification and
 * sends reminders, in that order. Reminder markers stored per date and stage keep each reminder to
 * one showing per day, and isRunning reports whether the service is alive.
 */
package com.eldevan.honortimeguard.service

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.eldevan.honortimeguard.TimeGuardApp
import com.eldevan.honortimeguard.access.GuardAccessibilityBridge
import com.eldevan.honortimeguard.data.DailyUsageEntity
import com.eldevan.honortimeguard.data.GuardLogEntity
import com.eldevan.honortimeguard.data.ReminderMarkerEntity
import com.eldevan.honortimeguard.games.SupportedGames
import com.eldevan.honortimeguard.notify.GuardNotifier
import com.eldevan.honortimeguard.notify.OverlayAlert
import com.eldevan.honortimeguard.policy.GuardPolicy
import com.eldevan.honortimeguard.policy.GuardStatus
import com.eldevan.honortimeguard.policy.ReminderStage
import com.eldevan.honortimeguard.settings.AppSettings
import com.eldevan.honortimeguard.settings.effectiveProtectionMinutes
import com.eldevan.honortimeguard.settings.monitorIntervalMillis
import com.eldevan.honortimeguard.settings.reminderThresholdMillis
import com.eldevan.honortimeguard.settings.testModeSuffix
import com.eldevan.honortimeguard.text.ChildFacingCopy
import com.eldevan.honortimeguard.usage.UsageStatsReader
import com.eldevan.honortimeguard.util.TimeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GameMonitorService : Service() {

    /**
     * A SupervisorJob keeps a failing child from cancelling the scope, and the IO dispatcher suits
     * the database calls made in every tick.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var app: TimeGuardApp
    private lateinit var notifier: GuardNotifier
    private lateinit var overlayAlert: OverlayAlert
    private lateinit var usageStatsReader: UsageStatsReader

    override fun onCreate() {
        super.onCreate()
        // The flag is set before anything else, so it already reads true while the rest of
        // onCreate runs.
        isRunning = true
        app = applicationContext as TimeGuardApp
        notifier = GuardNotifier(applicationContext)
        overlayAlert = OverlayAlert(applicationContext)
        usageStatsReader = UsageStatsReader(applicationContext)
        // The service goes to the foreground before the loop starts, so the notification is up
        // before any usage work.
        startAsForeground("守麟正在运行", "陪你合理安排今天的游戏时间")

        scope.launch {
            monitorLoop()
        }
    }

    /**
     * START_STICKY lets the system recreate the service after a kill, and onCreate then starts a
     * new loop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        isRunning = false
        scope.cancel()
        super.onDestroy()
    }

    private fun startAsForeground(title: String, content: String) {
        val notification = notifier.foregroundNotification(title, content)
        // From API 34 the special-use type is passed. Id 1001 is used in both branches, so each
        // call replaces the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                1001,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(1001, notification)
        }
    }

    private suspend fun monitorLoop() {
        while (true) {
            // A failing tick is swallowed and the loop still waits. Settings are read again on
            // each pass, so a changed interval applies from the next wait.
            runCatching { tick() }
            val settings = app.settingsRepository.current()
            delay(settings.monitorIntervalMillis())
        }
    }

    private suspend fun tick() {
        val settings = app.settingsRepository.current()
        val dao = app.database.guardDao()
        val today = TimeText.today()

        // Without usage access, the permission reminder is shown once per date and no usage row is
        // written for this tick.
        if (!usageStatsReader.hasUsageAccess()) {
            maybeNotifyOnce(
                date = today,
                stage = ReminderStage.PERMISSION,
                title = "守麟需要完成时间统计设置",
                message = "请在设置中开启使用情况访问权限，用来计算今天的游戏时间。"
            )
            startAsForeground("守麟", "请完成时间统计设置")
            return
        }

        val existing = dao.getDailyUsage(today)
        val yesterdayUsage = dao.getDailyUsage(TimeText.yesterday())
        val plan = GuardPolicy.planForToday(settings, yesterdayUsage)
        val softLimit = plan.quotaMinutes
        // Example: a 60-minute plan with 15 protection minutes gives a hard cap of 75 minutes.
        val hardCap = softLimit + settings.effectiveProtectionMinutes()
        val snapshot = usageStatsReader.readToday(SupportedGames.packageNames)
        // A stored name that is not a GuardStatus parses to null, which is later treated as
        // NORMAL.
        val previousStatus = existing?.status?.let { runCatching { GuardStatus.valueOf(it) }.getOrNull() }
        // The check on FINISHED limits strict exit to the first qualifying tick. That tick stores
        // FINISHED, so later ticks fall through to statusFor.
        val shouldStrictExit = settings.strictAdjustedPlanExitEnabled &&
            plan.isAdjusted &&
            snapshot.isTargetForeground &&
            snapshot.usedMillis >= softLimit * 60_000L &&
            previousStatus != GuardStatus.FINISHED
        val status = if (shouldStrictExit) {
            GuardStatus.FINISHED
        } else {
            GuardPolicy.statusFor(
                usedMillis = snapshot.usedMillis,
                quotaMinutes = softLimit,
                hardCapMinutes = hardCap,
                isGameForeground = snapshot.isTargetForeground,
                previousStatus = previousStatus ?: GuardStatus.NORMAL
            )
        }
        val now = System.currentTimeMillis()
        // Example: 65 minutes used against a 60-minute plan gives 300,000 ms overrun. Below the
        // plan it stays 0.
        val overLimitMillis = (snapshot.usedMillis - softLimit * 60_000L).coerceAtLeast(0L)
        // softCapReachedAt and endedAt keep their first recorded time, and hardCapHit stays true
        // once set. With a 75-minute cap it turns true at 4,500,000 ms used.
        val entity = DailyUsageEntity(
            date = today,
            quotaMinutes = softLimit,
            hardCapMinutes = hardCap,
            usedMillis = snapshot.usedMillis,
            overrunMillis = overLimitMillis,
            status = status.name,
            softCapReachedAt = existing?.softCapReachedAt ?: if (snapshot.usedMillis >= softLimit * 60_000L) now else null,
            endedAt = existing?.endedAt ?: if (status == GuardStatus.FINISHED) now else null,
            hardCapHit = existing?.hardCapHit == true || snapshot.usedMillis >= hardCap * 60_000L,
            updatedAt = now
        )
        // writeGuardLogs compares this new row with the row read before the upsert, so each
        // transition is seen exactly on the tick it happens.
        dao.upsertDailyUsage(entity)
        writeGuardLogs(existing, entity, snapshot.isTargetForeground, shouldStrictExit)
        updateForegroundNotification(entity)
        handleReminders(settings, entity)
        if (shouldStrictExit) {
            // Only the log text depends on whether the accessibility bridge managed to go home.
            // The event is logged with the game marked as foreground.
            val message = if (GuardAccessibilityBridge.requestReturnHome()) {
                "昨日延长后今日计划已调整；到点后已通过辅助功能返回桌面，未结束游戏进程。"
            } else {
                "昨日延长后今日计划已调整；已到结束时间，但辅助功能未运行，无法返回桌面。"
            }
            insertGuardLog(entity, "STRICT_ADJUSTED_PLAN_END", message, true)
        }
    }

    private fun updateForegroundNotification(entity: DailyUsageEntity) {
        // If the copy lookup throws, the raw status is passed to statusLabel, which returns the
        // stored string itself when the name is unknown.
        val status = runCatching { ChildFacingCopy.statusLabel(GuardStatus.valueOf(entity.status)) }
            .getOrElse { statusLabel(entity.status) }
        val content = "今日游戏进度${TimeText.millisToReadable(entity.usedMillis)} / 今日游戏计划${TimeText.minutesToReadable(entity.quotaMinutes)}，$status"
        startAsForeground("守麟", content)
    }

    /**
     * The three windows are nested, so a player who starts already inside the last 15 minutes can
     * get all three pending reminders on one tick. Stored markers prevent any repeat.
     */
    private suspend fun handleReminders(settings: AppSettings, entity: DailyUsageEntity) {
        if (!settings.remindersEnabled) return
        val quotaMillis = entity.quotaMinutes * 60_000L
        val usedMillis = entity.usedMillis
        val suffix = settings.testModeSuffix()

        val remain60Window = reminderWindow(quotaMillis, settings.reminderThresholdMillis(60))
        if (usedMillis in remain60Window) {
            maybeNotifyOnce(entity.date, ReminderStage.REMAIN_60, ChildFacingCopy.remaining60Title(suffix), ChildFacingCopy.remaining60Message(suffix), settings)
        }

        val remain30Window = reminderWindow(quotaMillis, settings.reminderThresholdMillis(30))
        if (usedMillis in remain30Window) {
            maybeNotifyOnce(entity.date, ReminderStage.REMAIN_30, ChildFacingCopy.remaining30Title(suffix), ChildFacingCopy.remaining30Message(suffix), settings)
        }

        val remain15Window = reminderWindow(quotaMillis, settings.reminderThresholdMillis(15))
        if (usedMillis in remain15Window) {
            maybeNotifyOnce(entity.date, ReminderStage.REMAIN_15, ChildFacingCopy.remaining15Title(suffix), ChildFacingCopy.remaining15Message(suffix), settings)
        }

        if (usedMillis >= quotaMillis) {
            // Unlike the windowed stages, this one applies at any use at or past the plan.
            maybeNotifyOnce(entity.date, ReminderStage.SOFT_LIMIT, ChildFacingCopy.planReachedTitle(suffix), ChildFacingCopy.planReachedMessage(suffix), settings)
        }

        if (entity.hardCapHit) {
            maybeNotifyOnce(entity.date, ReminderStage.SAFE_CAP, ChildFacingCopy.upperLimitTitle(suffix), ChildFacingCopy.upperLimitMessage(suffix), settings)
        }
    }

    // The span of used time, ending at the quota, in which a reminder of the given threshold applies.
    private fun reminderWindow(quotaMillis: Long, thresholdMillis: Long): LongRange {
        // Example: a 60-minute plan is 3,600,000 ms. A 30-minute threshold gives [1,800,000,
        // 3,600,000). A threshold above the quota is clamped, so the window starts at 0. A zero
        // quota gives an empty range.
        val start = (quotaMillis - thresholdMillis.coerceAtMost(quotaMillis)).coerceAtLeast(0L)
        return start until quotaMillis
    }

    private suspend fun maybeNotifyOnce(
        date: String,
        stage: ReminderStage,
        title: String,
        message: String,
        settings: AppSettings? = null
    ) {
        val dao = app.database.guardDao()
        // The marker is written before the notification is shown, so a failure in showing it is
        // not retried. Adding 2000 to the ordinal gives each stage its own notification id.
        if (dao.reminderCount(date, stage.name) > 0) return
        dao.markReminder(ReminderMarkerEntity(date, stage.name, System.currentTimeMillis()))
        notifier.showReminder(title, message, stage.ordinal + 2000)
        // The permission call passes no settings, so it never shows the overlay.
        if (settings?.overlayEnabled == true) {
            overlayAlert.show(message)
        }
    }

    private suspend fun writeGuardLogs(
        previous: DailyUsageEntity?,
        current: DailyUsageEntity,
        targetForeground: Boolean,
        strictExitTriggered: Boolean
    ) {
        if (previous?.softCapReachedAt == null && current.softCapReachedAt != null) {
            insertGuardLog(
                current,
                "PROTECTION_ENTER",
                "进入今日计划的最后一局保护；游戏前台=${targetForeground}。",
                targetForeground
            )
        }
        // Unlike the other events, this one is logged on every tick while protection is active and
        // the game is in front.
        if (current.softCapReachedAt != null && current.endedAt == null && targetForeground) {
            insertGuardLog(
                current,
                "FOREGROUND_CHECK",
                "保护状态检查：游戏仍在前台，未执行任何退出动作。",
                true
            )
        }
        if (previous?.hardCapHit != true && current.hardCapHit) {
            insertGuardLog(
                current,
                "SAFE_CAP_REACHED",
                "达到安全封顶提醒时间；游戏前台=${targetForeground}，仅提示不强制退出。",
                targetForeground
            )
        }
        // A strict exit writes its own event, so it is excluded here to avoid logging the end
        // twice.
        if (previous?.endedAt == null && current.endedAt != null && !targetForeground && !strictExitTriggered) {
            insertGuardLog(
                current,
                "GAME_EXITED",
                "检测到游戏退出前台，今日进入安排完成状态。",
                false
            )
        }
    }

    private suspend fun insertGuardLog(
        entity: DailyUsageEntity,
        eventType: String,
        message: String,
        gameForeground: Boolean
    ) {
        // The time is taken at insert, while usedMillis comes from the row computed in the same
        // tick.
        app.database.guardDao().insertGuardLog(
            GuardLogEntity(
                date = entity.date,
                atMillis = System.currentTimeMillis(),
                type = eventType,
                message = message,
                usedMillis = entity.usedMillis,
                isGameForeground = gameForeground
            )
        )
    }

    private fun statusLabel(status: String): String {
        return runCatching {
            GuardStatus.valueOf(status).label
        }.getOrDefault(status)
    }

    companion object {
        /**
         * Volatile makes writes from the service's main thread visible to readers on other
         * threads. Only the service can change the value.
         */
        @Volatile
        var isRunning: Boolean = false
            private set
    }
}
