/*
 * Posts the app's notifications on three channels that are created whenever a notifier is
 * constructed. A low-importance ongoing notification serves the foreground status, high-importance
 * notifications carry reminders, and default-importance ones carry parent reports. Every
 * notification goes through one builder that sets the same alarm icon and a big-text style, so
 * long messages expand. Reminders and reports disappear when tapped, while the status notification
 * stays.
 */
package com.eldevan.honortimeguard.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class GuardNotifier(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Creating a channel that already exists does not change its importance on that device, so
     * editing the importance levels here has no effect where the channels were already made.
     */
    init {
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_STATUS, "运行状态", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CHANNEL_REMINDER, "时间提醒", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_REPORT, "家长报告", NotificationManager.IMPORTANCE_DEFAULT),
            )
        )
    }

    fun foregroundNotification(title: String, content: String): Notification =
        builder(CHANNEL_STATUS, title, content).setOngoing(true).build()

    /**
     * Callers that pass their own id keep separate reminders visible together, while the default
     * id makes each reminder replace the previous one.
     */
    fun showReminder(title: String, message: String, id: Int = REMINDER_ID) {
        manager.notify(id, builder(CHANNEL_REMINDER, title, message).setAutoCancel(true).build())
    }

    fun showReport(title: String, message: String) {
        manager.notify(REPORT_ID, builder(CHANNEL_REPORT, title, message).setAutoCancel(true).build())
    }

    private fun builder(channel: String, title: String, text: String): Notification.Builder =
        Notification.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))

    private companion object {
        const val CHANNEL_STATUS = "guard_status"
        const val CHANNEL_REMINDER = "guard_reminder"
        const val CHANNEL_REPORT = "guard_report"
        // The foreground notification is 1001 and the reminder stages 2000 up.
        const val REMINDER_ID = 3001
        // All reports share this one id, so each new report replaces the last one.
        const val REPORT_ID = 3002
    }
}
