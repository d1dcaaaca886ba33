/*
 * Renders one day's usage summary onto a fixed 1080×1500 bitmap, saves it as a PNG under the cache
 * directory and returns that file. Figures come from the stored record when one exists; otherwise
 * they fall back to the current settings. Drawing runs top-down with a running y coordinate.
 * drawRow and drawBlock each return the position after what they drew, so sections stack without
 * overlapping. roundRect draws each white card with a border before its text is placed on top.
 */
package com.eldevan.honortimeguard.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.eldevan.honortimeguard.data.DailyUsageEntity
import com.eldevan.honortimeguard.policy.GuardStatus
import com.eldevan.honortimeguard.settings.AppSettings
import com.eldevan.honortimeguard.settings.effectiveProtectionMinutes
import com.eldevan.honortimeguard.settings.effectiveQuotaMinutes
import com.eldevan.honortimeguard.text.ChildFacingCopy
import com.eldevan.honortimeguard.util.TimeText
import java.io.File
import java.io.FileOutputStream

object ShareResultImageGenerator {
    fun create(
        context: Context,
        date: String,
        settings: AppSettings,
        record: DailyUsageEntity?
    ): File {
        val width = 1080
        val height = 1500
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val background = Color.rgb(248, 250, 249)
        val text = Color.rgb(32, 40, 37)
        val muted = Color.rgb(92, 105, 99)
        val stroke = Color.rgb(222, 232, 227)
        val surface = Color.WHITE
        canvas.drawColor(background)

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = text
            textSize = 56f
            isFakeBoldText = true
        }
        val subtitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = muted
            textSize = 30f
        }
        val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = muted
            textSize = 32f
        }
        val valuePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = text
            textSize = 34f
            isFakeBoldText = true
        }
        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = muted
            textSize = 32f
        }
        val footerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(116, 130, 124)
            textSize = 26f
        }
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Without a record, the cap is derived as protection plus quota. For example, quota 60 and
        // protection 15 give 75 minutes.
        val quota = record?.quotaMinutes ?: settings.effectiveQuotaMinutes()
        val hardCap = record?.hardCapMinutes ?: (settings.effectiveProtectionMinutes() + quota)
        val used = record?.usedMillis ?: 0L
        // Clamped at zero once usage passes the quota. For example, a 60-minute quota is 3,600,000
        // ms; 4,000,000 ms used shows 0 instead of a negative time.
        val remaining = (quota * 60_000L - used).coerceAtLeast(0L)
        // A missing or unrecognised status string becomes null through runCatching. It then gets
        // the same default label and summary as a day with no record.
        val status = record?.status?.let { raw ->
            runCatching { GuardStatus.valueOf(raw) }.getOrNull()
        }
        val statusLabel = status?.let(ChildFacingCopy::statusLabel) ?: "等待统计"
        // The when covers every GuardStatus plus null. Adding an enum constant therefore requires
        // a new summary branch here.
        val summary = when (status) {
            GuardStatus.FINISHED -> "今天的游戏计划已经完成。合理安排时间，明天继续挑战。"
            GuardStatus.SAFE_CAP -> "今天的游戏时间已经达到安排上限。请完成当前游戏流程后休息。"
            GuardStatus.LAST_ROUND -> "当前对局可以继续完成。请完成这一局后结束今天的游戏，避免影响队友。"
            GuardStatus.WARNING -> "今天还可以继续游戏，请留意剩余时间，提前安排好接下来的节奏。"
            GuardStatus.NORMAL -> "今天还可以继续游戏，请保持好的游戏状态。"
            null -> "今天还没有统计到游戏记录。开始游戏后，这里会生成今日安排。"
        }

        // y is used as a text baseline for drawText but as the top edge for drawBlock.
        var y = 92f
        canvas.drawText("守麟今日游戏安排", 64f, y, titlePaint)
        y += 54f
        canvas.drawText(date, 66f, y, subtitlePaint)
        y += 56f
        // drawBlock returns the bottom of the wrapped text, and 48 px of spacing is added before
        // the first card.
        y = drawBlock(
            canvas,
            "这是今天的游戏结束记录，用来同步今日安排。",
            66f,
            y,
            900,
            subtitlePaint
        ) + 48f

        // The 500 px card fits five rows. The first baseline is at +76 and each row adds 72, so
        // the last sits at +364.
        roundRect(cardPaint, canvas, stroke, 48f, y, width - 48f, y + 500f, 24f, surface)
        var rowY = y + 76f
        rowY = drawRow(canvas, rowY, labelPaint, valuePaint, "今日游戏计划", TimeText.minutesToReadable(quota))
        rowY = drawRow(canvas, rowY, labelPaint, valuePaint, "今日游戏进度", TimeText.millisToReadable(used))
        rowY = drawRow(canvas, rowY, labelPaint, valuePaint, "剩余安排时间", TimeText.millisToReadable(remaining))
        rowY = drawRow(canvas, rowY, labelPaint, valuePaint, "今日安排上限", TimeText.minutesToReadable(hardCap))
        drawRow(canvas, rowY, labelPaint, valuePaint, "当前状态", statusLabel)

        // 548 is the 500 px card plus a 48 px gap. The next card is 330 tall, and advancing 390
        // leaves a 60 px gap.
        y += 548f
        roundRect(cardPaint, canvas, stroke, 48f, y, width - 48f, y + 330f, 24f, surface)
        canvas.drawText("今日小结", 92f, y + 72f, valuePaint)
        drawBlock(canvas, summary, 92f, y + 116f, 860, bodyPaint)

        y += 390f
        roundRect(cardPaint, canvas, stroke, 48f, y, width - 48f, y + 220f, 24f, surface)
        canvas.drawText("明天安排", 92f, y + 72f, valuePaint)
        drawBlock(canvas, "明天可以继续游戏，保持状态。", 92f, y + 116f, 860, bodyPaint)

        canvas.drawText("由守麟生成", 64f, height - 70f, footerPaint)

        val outputDir = File(context.cacheDir, "shared_results").apply { mkdirs() }
        // The file name depends only on the date, so generating again for the same day overwrites
        // the earlier image.
        val output = File(outputDir, "honor_time_result_$date.png")
        FileOutputStream(output).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        // The bitmap is recycled only after compress has written it, and it must not be used
        // afterwards.
        bitmap.recycle()
        return output
    }

    private fun roundRect(
        shapePaint: Paint,
        canvas: Canvas,
        stroke: Int,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float,
        fill: Int
    ) {
        // The shared paint is mutated: a fill pass is drawn first, then a 2 px stroke over the
        // same rectangle. The paint is left in stroke style.
        shapePaint.style = Paint.Style.FILL
        shapePaint.color = fill
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, shapePaint)
        shapePaint.style = Paint.Style.STROKE
        shapePaint.strokeWidth = 2f
        shapePaint.color = stroke
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, shapePaint)
    }

    private fun drawRow(
        canvas: Canvas,
        y: Float,
        labelPaint: TextPaint,
        valuePaint: TextPaint,
        label: String,
        value: String
    ): Float {
        canvas.drawText(label, 92f, y, labelPaint)
        val width = valuePaint.measureText(value)
        // Right-aligns the value 92 px from the edge. The hard-coded 1080 must match the width
        // used in create.
        canvas.drawText(value, 1080f - 92f - width, y, valuePaint)
        return y + 72f
    }

    private fun drawBlock(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        width: Int,
        paint: TextPaint
    ): Float {
        // Wraps the text to the given width with 8 px of extra line spacing. The layout's total
        // height is then added to y as the return value.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(8f, 1f)
            .build()
        // Translating inside save/restore lets the layout draw from its own origin without
        // shifting later drawing.
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
        return y + layout.height
    }
}
