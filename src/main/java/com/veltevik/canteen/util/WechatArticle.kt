/*
 * Fetches an article page on the IO dispatcher and pulls its title and cover from Open Graph meta
 * tags. If og:title is missing, the title element is used instead. Both values are then unescaped.
 */
package com.veltevik.canteen.util

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Reads an article page for its title and cover image. */
object WechatArticle {
    data class Info(val title: String, val cover: String)

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Null when the page can't be read or has neither a title nor a cover. */
    suspend fun fetch(url: String): Info? = withContext(Dispatchers.IO) {
        try {
            // A non-2xx reply returns null at once, and use closes the response on every path.
            val html = client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                r.body?.string().orEmpty()
            }
            // A blank og:title counts as missing because meta turns empty content into null. Only
            // tags whose property attribute comes before content can match.
            val title = meta(html, "og:title") ?: Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.get(1)?.trim().orEmpty()
            val cover = meta(html, "og:image").orEmpty()
            if (title.isBlank() && cover.isBlank()) null else Info(unescape(title), unescape(cover))
        } catch (e: Exception) {
            // Any failure is logged and yields null, including a bad URL or a 10 s connect or 15 s
            // read timeout.
            AppLog.e("WechatArticle", "fetch failed: $url", e)
            null
        }
    }

    private fun meta(html: String, property: String): String? =
        Regex("<meta[^>]+property=[\"']${Regex.escape(property)}[\"'][^>]+content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * &amp; is replaced first, so &amp;lt; becomes &lt; and then <.
     */
    private fun unescape(s: String) =
        s.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
}
