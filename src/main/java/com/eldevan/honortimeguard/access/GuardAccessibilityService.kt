/*
 * Watches accessibility events and uses today's usage row to either close the day once the game
 * has left the foreground, or send a relaunched game back to the home screen. Each event runs on
 * an IO coroutine that reads the row, parses its status and branches on whether the event came
 * from a supported game package. Non-game events go through markFinishedAfterExit under a mutex.
 * Blocked game events log a restriction, return home and show a notification and an overlay. The
 * service registers with GuardAccessibilityBridge on connect and unregisters on destroy.
 */
package com.eldevan.honortimeguard.access

import android.accessibilityservice.AccessibilityService
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import com.eldevan.honortimeguard.TimeGuardApp
import com.eldevan.honortimeguard.data.DailyUsageEntity
import com.eldevan.honortimeguard.data.GuardLogEntity
import com.eldevan.honortimeguard.games.SupportedGames
import com.eldevan.honortimeguard.notify.GuardNotifier
import com.eldevan.honortimeguard.notify.OverlayAlert
import com.eldevan.honortimeguard.policy.GuardPolicy
import com.eldevan.honortimeguard.policy.GuardStatus
import com.eldevan.honortimeguard.text.ChildFacingCopy
import com.eldevan.honortimeguard.usage.UsageStatsReader
import com.eldevan.honortimeguard.util.TimeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GuardAccessibilityService : AccessibilityService() {
    /**
     * SupervisorJob keeps one failed event coroutine from cancelling the others. The scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Serializes day closing, so two events can't both finish the same day and log GAME_EXITED
     * twice.
     */
    private val exitLock = Mutex()

    override fun onServiceConnected() {
        super.onServiceConnected()
        GuardAccessibilityBridge.register(this)
    }

    override fun onDestroy() {
        GuardAccessibilityBridge.unregister(this)
        scope.cancel()
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val packageName = event?.packageName?.toString() ?: return
        val app = applicationContext as TimeGuardApp
        val settings = app.settingsRepository.current()
        // Settings are read on the calling thread, and with enforcement off no coroutine is
        // started.
        if (!settings.accessibilityEnforcementEnabled) return

        scope.launch {
            val guardDao = app.database.guardDao()
            // With no row for today there is nothing to close or block.
            val record = guardDao.getDailyUsage(TimeText.today()) ?: return@launch
            // An unknown status string falls back to NORMAL instead of throwing.
            val status = runCatching { GuardStatus.valueOf(record.status) }
                .getOrDefault(GuardStatus.NORMAL)

            // An event from a non-game package can close the day once the game has left the
            // foreground. One close at a time, each on the row as it stands then.
            if (!SupportedGames.isSupportedPackage(packageName)) {
                // The row is read again inside the lock so that a close made by an earlier event
                // is seen. The earlier snapshot is used only if this read returns null.
                exitLock.withLock { markFinishedAfterExit(app, guardDao.getDailyUsage(record.date) ?: record, status) }
                return@launch
            }

            if (!GuardPolicy.shouldBlockLaunch(status)) return@launch

            // usedMillis holds the day's total usage, not the length of this launch.
            guardDao.insertGuardLog(
                GuardLogEntity(
                    date = record.date,
                    atMillis = System.currentTimeMillis(),
                    type = "RESTRICTION_TRIGGERED",
                    message = "提醒触发：今日安排完成后再次打开游戏，执行返回桌面。",
                    isGameForeground = true,
                    usedMillis = record.usedMillis
                )
            )

            returnHome()
            val notifier = GuardNotifier(applicationContext)
            notifier.showReminder(
                ChildFacingCopy.completedTitle(),
                ChildFacingCopy.completedMessage
            )
            OverlayAlert(applicationContext).show(
                "今天先休息一下\n\n" + ChildFacingCopy.restMessage
            )
        }
    }

    override fun onInterrupt() = Unit

    // Once the soft cap was reached and the game has left the foreground, the day is closed.
    private suspend fun markFinishedAfterExit(
        app: TimeGuardApp,
        record: DailyUsageEntity,
        status: GuardStatus
    ) {
        // For example, a row with softCapReachedAt set, endedAt null and status LAST_ROUND passes
        // these checks. A day that has already ended returns here, so repeated events change
        // nothing.
        if (record.softCapReachedAt == null || record.endedAt != null) return
        if (status != GuardStatus.LAST_ROUND && status != GuardStatus.SAFE_CAP) return
        // The keyboard, the status bar or a notification raise events of other packages while the
        // game stays in front; the usage events tell whether it has left.
        if (UsageStatsReader(app).readToday(SupportedGames.packageNames).isTargetForeground) return

        val now = System.currentTimeMillis()
        val finished = record.copy(status = "FINISHED", endedAt = now, updatedAt = now)
        val guardDao = app.database.guardDao()
        guardDao.upsertDailyUsage(finished)
        guardDao.insertGuardLog(
            GuardLogEntity(
                date = record.date,
                atMillis = now,
                type = "GAME_EXITED",
                message = "无障碍事件检测：游戏已退出前台，今日进入安排完成状态。",
                isGameForeground = false,
                usedMillis = record.usedMillis
            )
        )
    }

    fun returnHome() {
        // performGlobalAction is posted to the main looper because this method is called from IO
        // coroutines.
        mainHandler.post {
            performGlobalAction(GLOBAL_ACTION_HOME)
        }
    }
}
