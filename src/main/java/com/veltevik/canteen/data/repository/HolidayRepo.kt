/*
 * Keeps a map from date string to a workday flag, where false marks a day off and true marks a
 * makeup workday. The constructor fills it from a JSON file on disk if that file is under 30 days
 * old, and otherwise from the builtin table. prefetch merges entries from the remote holiday API
 * on the IO dispatcher, and loads the builtin table if that fails. Every successful fill writes
 * the map back to the file. isWorkday checks the map first and uses the weekday rule only for
 * dates not in it.
 */
package com.veltevik.canteen.data.repository

import com.veltevik.canteen.AppContext
import com.veltevik.canteen.util.AppLog
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/** 节假日数据仓库 — 尝试 API 获取，失败时使用内置数据 */
class HolidayRepo {
    /**
     * ignoreUnknownKeys lets the API response carry fields this code never reads.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Keys are "yyyy-MM-dd" strings taken verbatim from the data, and any key present overrides
     * the weekday rule.
     */
    private var cache: MutableMap<String, Boolean> = mutableMapOf()

    /** 2026年法定节假日（放假日期 to 补班日期） */
    private val builtin2026 = listOf(
        "元旦" to ("2026-01-01|2026-01-02|2026-01-03" to "2026-01-04"),
        "春节" to ("2026-02-15|2026-02-16|2026-02-17|2026-02-18|2026-02-19|2026-02-20|2026-02-21|2026-02-22|2026-02-23" to "2026-02-14|2026-02-28"),
        "清明" to ("2026-04-04|2026-04-05|2026-04-06" to ""),
        "劳动节" to ("2026-05-01|2026-05-02|2026-05-03|2026-05-04|2026-05-05" to "2026-05-09"),
        "端午" to ("2026-06-19|2026-06-20|2026-06-21" to ""),
        "中秋" to ("2026-09-25|2026-09-26|2026-09-27" to ""),
        "国庆" to ("2026-10-01|2026-10-02|2026-10-03|2026-10-04|2026-10-05|2026-10-06|2026-10-07" to "2026-09-20|2026-10-10"),
    )

    init {
        // 优先从文件加载（30天以内），否则用内置数据
        var loaded = false
        try {
            val f = cacheFile()
            // The literal is a Long because 30*24*3600*1000 = 2,592,000,000 exceeds Int's maximum
            // of 2,147,483,647.
            if (f != null && f.exists() && System.currentTimeMillis() - f.lastModified() < 30L * 24 * 3600 * 1000) {
                // Replaces the whole map instead of merging into it.
                cache = json.decodeFromString<MutableMap<String, Boolean>>(f.readText())
                AppLog.i("Holiday", "Loaded cache: ${cache.size} dates")
                loaded = true
            }
        } catch (_: Exception) {
        }
        // A missing, stale or malformed file, or any read exception, ends up here.
        if (!loaded) {
            loadBuiltin()
        }
    }

    private fun cacheFile(): File? {
        // With no context, both reading and saving skip the file entirely.
        val ctx = AppContext.instance ?: return null
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return File(dir, "holiday_cache.json")
    }

    private fun saveCache() {
        try {
            // Write failures are swallowed, and the in-memory map stays authoritative.
            cacheFile()?.writeText(json.encodeToString(cache))
        } catch (_: Exception) {
        }
    }

    /** 加载内置数据 */
    fun loadBuiltin() {
        // Each entry pairs pipe-joined days off with pipe-joined makeup workdays. An empty second
        // string splits into one empty piece, which the isNotEmpty check drops.
        for ((_, range) in builtin2026) {
            val (vacation, remark) = range
            // Merges into the existing map without clearing it. Days off are written before makeup
            // days, so a date listed in both ends up true.
            vacation.split("|").forEach { d -> val s = d.trim(); if (s.isNotEmpty()) cache[s] = false }
            remark.split("|").forEach { d -> val s = d.trim(); if (s.isNotEmpty()) cache[s] = true }
        }
        saveCache()
        AppLog.i("Holiday", "Loaded builtin: ${cache.size} dates cached")
    }

    /**
     * 判断日期是否为工作日。规则：
     * 1. 有法定节假日数据 → 以数据为准
     * 2. 无数据 → 工作日 Mon-Fri；周末假定休息；日期无法解析时视为工作日
     */
    fun isWorkday(date: String): Boolean = cache[date] ?: try {
        val d = LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        // dayOfWeek runs from 1 for Monday to 7 for Sunday, so values below 6 mean Monday to
        // Friday.
        d.dayOfWeek.value < 6
    } catch (_: Exception) {
        // An unparseable string counts as a workday.
        true
    }

    /** 预拉取当年节假日数据，API 失败时使用内置数据 */
    suspend fun prefetch() = withContext(Dispatchers.IO) {
        var apiOk = false
        try {
            val year = LocalDate.now().year
            val url = "https://apis.tianapi.com/jiejiari/index?key=YOUR_TIANAPI_KEY&type=1&date=$year"
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            // A null body becomes an empty string, which fails to parse and lands in the catch.
            val body = response.body?.string() ?: ""
            response.close()
            AppLog.i("Holiday", "tianapi response: ${body.take(200)}")
            val root = json.parseToJsonElement(body).jsonObject
            // A missing code reads as 0 and is treated as a failure.
            val code = root["code"]?.jsonPrimitive?.int ?: 0
            if (code == 200) {
                val list = root["result"]?.jsonObject?.get("list")?.jsonArray
                // If the code is 200 but there is no list, apiOk stays false, so the builtin table
                // is loaded.
                if (list != null) {
                    var holidayCount = 0; var workdayCount = 0
                    list.forEach { item ->
                        val obj = item.jsonObject
                        val vacation = obj["vacation"]?.jsonPrimitive?.contentOrNull ?: ""
                        // Counts every piece written, including dates repeated across items.
                        vacation.split("|").forEach { d -> val s = d.trim(); if (s.isNotEmpty()) { cache[s] = false; holidayCount++ } }
                        val remark = obj["remark"]?.jsonPrimitive?.contentOrNull ?: ""
                        remark.split("|").forEach { d -> val s = d.trim(); if (s.isNotEmpty()) { cache[s] = true; workdayCount++ } }
                    }
                    AppLog.i("Holiday", "API cached: $holidayCount holidays, $workdayCount makeup workdays")
                    apiOk = true
                    // The file is saved only after all API entries are merged.
                    saveCache()
                }
            } else {
                AppLog.i("Holiday", "tianapi code=$code msg=${root["msg"]?.jsonPrimitive?.content}, falling back to builtin")
            }
        } catch (e: Exception) {
            AppLog.e("Holiday", "prefetch API failed: ${e.message}, falling back to builtin", e)
        }
        // API 未成功时使用内置数据
        if (!apiOk) {
            // Builtin entries merge on top of whatever the map already holds, including any
            // partial API entries.
            loadBuiltin()
        }
    }
}
