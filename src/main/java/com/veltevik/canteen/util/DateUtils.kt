/*
 * Formats, parses and shifts calendar dates as yyyy-MM-dd strings using the Asia/Shanghai zone,
 * whatever the device zone is. parse and format throw on bad input. The weekday and day-shift
 * helpers catch that and return the input unchanged, or false for isWeekend.
 */
package com.veltevik.canteen.util

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object DateUtils {
    private val zone = ZoneId.of("Asia/Shanghai")
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.CHINA)

    fun today(): String = try { LocalDate.now(zone).format(fmt) } catch (_: Exception) { "2026-05-28" }
    /**
     * LocalTime's string starts with HH:mm, so the first five characters give hours and minutes,
     * for example 09:05:33.120 becomes "09:05".
     */
    fun nowTime(): String = try { LocalTime.now(zone).toString().substring(0, 5) } catch (_: Exception) { "00:00" }
    /**
     * Joins the date and the minutes with a literal T, with no seconds and no zone offset.
     */
    fun nowDateTime(): String = "${today()}T${nowTime()}"
    fun format(d: LocalDate): String = d.format(fmt)
    fun parse(s: String): LocalDate = LocalDate.parse(s, fmt)

    fun toShortWeekday(dateStr: String): String {
        return try {
            val d = parse(dateStr)
            // ISO numbering runs from 1 for Monday to 7 for Sunday, so the else branch is never
            // taken; the result drops the year and gives "MM-dd" plus the short weekday.
            val w = when (d.dayOfWeek.value) { 1->"周一";2->"周二";3->"周三";4->"周四";5->"周五";6->"周六";7->"周日";else->"" }
            "${d.monthValue.toString().padStart(2,'0')}-${d.dayOfMonth.toString().padStart(2,'0')} $w"
        } catch (_: Exception) { dateStr }
    }

    fun toWeekday(dateStr: String): String {
        return try {
            val d = parse(dateStr)
            // Keeps the full input string and appends the long weekday name.
            val w = when (d.dayOfWeek.value) { 1->"星期一";2->"星期二";3->"星期三";4->"星期四";5->"星期五";6->"星期六";7->"星期日";else->"" }
            "$dateStr $w"
        } catch (_: Exception) { dateStr }
    }

    fun isWeekend(dateStr: String): Boolean {
        // 6 and 7 are Saturday and Sunday in ISO numbering.
        return try { val d = parse(dateStr); d.dayOfWeek.value == 6 || d.dayOfWeek.value == 7 } catch (_: Exception) { false }
    }

    fun plusDays(dateStr: String, days: Long): String {
        // LocalDate handles month and year rollover, and a negative count moves backward.
        return try { format(parse(dateStr).plusDays(days)) } catch (_: Exception) { dateStr }
    }

    fun minusDays(dateStr: String, days: Long): String {
        return try { format(parse(dateStr).minusDays(days)) } catch (_: Exception) { dateStr }
    }
}
