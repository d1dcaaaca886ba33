/*
 * Sends one plain-text report email over SMTP with JavaMail, built entirely from the stored
 * AppSettings. The send call first checks that reporting is on and that the receiver, host,
 * username and password are filled in. It then builds the session properties, logs in with the
 * username and password, and sends the message. All of this runs on the IO dispatcher, and any
 * exception thrown inside, including a failed check, comes back as a failed Result instead of
 * being thrown.
 */
package com.eldevan.honortimeguard.report

import com.eldevan.honortimeguard.settings.AppSettings
import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EmailReporter {
    suspend fun send(settings: AppSettings, subject: String, body: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // require throws IllegalArgumentException with its message, and runCatching turns that
            // into the failed Result, so the caller gets the first missing setting as the failure
            // text.
            require(settings.reportEnabled) { "邮件报告未开启" }
            require(settings.parentEmail.isNotBlank()) { "未填写接收邮箱" }
            require(settings.smtpHost.isNotBlank()) { "未填写SMTP服务器" }
            require(settings.smtpUsername.isNotBlank()) { "未填写SMTP用户名" }
            require(settings.smtpPassword.isNotBlank()) { "未填写SMTP密码或授权码" }

            // A blank sender address falls back to the login name.
            val from = settings.smtpFrom.ifBlank { settings.smtpUsername }
            val props = Properties().apply {
                put("mail.smtp.auth", "true")
                put("mail.smtp.host", settings.smtpHost)
                put("mail.smtp.port", settings.smtpPort.toString())
                // Both the connect and read timeouts are in milliseconds, so a stalled server
                // fails the send after about 12 seconds instead of hanging the coroutine.
                put("mail.smtp.timeout", "12000")
                put("mail.smtp.connectiontimeout", "12000")
                // Port 465 enables implicit SSL, while STARTTLS is set separately by its own flag,
                // so both can be on at once.
                if (settings.smtpPort == 465) put("mail.smtp.ssl.enable", "true")
                if (settings.smtpStartTls) put("mail.smtp.starttls.enable", "true")
            }
            val session = Session.getInstance(props, object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication =
                    PasswordAuthentication(settings.smtpUsername, settings.smtpPassword)
            })
            val message = MimeMessage(session).apply {
                setFrom(InternetAddress(from))
                // InternetAddress.parse accepts a comma-separated list, so several receivers can
                // share the one field.
                setRecipients(Message.RecipientType.TO, InternetAddress.parse(settings.parentEmail))
                setSubject(subject, "UTF-8")
                setText(body, "UTF-8")
            }
            Transport.send(message)
        }
    }
}
