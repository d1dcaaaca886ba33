/*
 * Holds the fixed Chinese texts shown to the child: app name, welcome and about screens, the
 * notifications for 60, 30 and 15 minutes left, plan reached and upper limit, and a label for each
 * status. Each notification builder appends the caller's suffix to its title and message.
 */
package com.eldevan.honortimeguard.text

import com.eldevan.honortimeguard.policy.GuardStatus

object ChildFacingCopy {
    const val appName = "守麟"
    const val appSubtitle = "游戏时间助手"
    const val appTagline = "陪你合理安排游戏时间"

    const val welcomeTitle = "欢迎使用守麟"
    /**
     * This raw string is not trimmed, so its lines stay flush left; any indentation would appear
     * in the shown text.
     */
    val welcomeBody = """守麟会帮助你记录游戏时间，
并提前提醒剩余时间。

它不会在比赛过程中强制退出游戏。

当游戏时间达到计划额度后，
当前对局可以正常完成。"""
    const val welcomeButton = "开始使用"

    val aboutBody = """守麟

一个帮助合理安排游戏时间的小助手。

它不会在比赛过程中强制退出游戏，
不会影响正在进行的对局。

它会提前提醒剩余时间，
帮助你安排好游戏节奏。

目标：

保持游戏体验，
也保持好的状态。"""

    const val restTitle = "今天先休息一下"

    fun remaining60Title(suffix: String) = "守麟提醒$suffix"
    /**
     * trimIndent removes the shared indentation and the blank first and last lines, so the suffix
     * follows the last sentence directly.
     */
    fun remaining60Message(suffix: String) = """
        今天游戏计划剩余1小时。

        可以继续游戏，
        提前安排好接下来的时间。$suffix
    """.trimIndent()

    fun remaining30Title(suffix: String) = "守麟提醒$suffix"
    fun remaining30Message(suffix: String) = """
        今天游戏计划剩余30分钟。

        如果准备开始新的排位，
        建议确认比赛时间，
        避免影响游戏体验。$suffix
    """.trimIndent()

    fun remaining15Title(suffix: String) = "最后时间提醒$suffix"
    fun remaining15Message(suffix: String) = """
        今天剩余15分钟。

        建议暂时不要开启新的排位。

        当前比赛可以正常完成。$suffix
    """.trimIndent()

    fun planReachedTitle(suffix: String) = "今日游戏计划完成$suffix"
    fun planReachedMessage(suffix: String) = """
        今天的游戏计划已经完成。

        当前对局可以继续完成。

        完成这一局后，
        今天先休息一下。$suffix
    """.trimIndent()

    fun upperLimitTitle(suffix: String) = "今日游戏计划完成$suffix"
    fun upperLimitMessage(suffix: String) = """
        今天的游戏时间已经达到安排上限。

        请完成当前游戏流程后结束。

        今天不再开启新的对局。$suffix
    """.trimIndent()

    /**
     * This is the only title builder whose suffix defaults to empty.
     */
    fun completedTitle(suffix: String = "") = "今天安排已完成$suffix"
    val completedMessage = """今天的游戏时间已经安排完成。

明天继续挑战，
保持状态。"""

    val restMessage = """今天的游戏时间已经安排完成。

合理安排时间，明天继续挑战。"""

    fun statusLabel(status: GuardStatus): String {
        // This when has no else, so every GuardStatus value needs a label here for the code to
        // compile.
        return when (status) {
            GuardStatus.NORMAL -> "游戏安排进行中"
            GuardStatus.WARNING -> "时间提醒"
            GuardStatus.LAST_ROUND -> "当前对局可继续"
            // SAFE_CAP and FINISHED share one label, so this text alone cannot tell them apart.
            GuardStatus.SAFE_CAP, GuardStatus.FINISHED -> "今日安排已完成"
        }
    }
}
