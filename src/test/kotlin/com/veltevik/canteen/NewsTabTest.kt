/*
 * Robolectric tests of the 动态 news tab: feed order with pinned posts, images, article title and
 * dish ranking, post likes, admin publishing, pin, unpin and delete, and the image viewer. Images
 * and pages are first uploaded to the stub's storage so the returned URLs can go into rows.
 * openNews logs in as a-1 with the given role, launches and waits for the tab to settle.
 */
package com.veltevik.canteen

import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.veltevik.canteen.data.remote.SupabaseProvider
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The news tab against posts in the stand-in. */
class NewsTabTest : AppHarness() {
    /**
     * Bytes uploaded as image/png wherever a post needs an image or the gallery returns a photo.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)

    /**
     * The !! fails the test when the upload returns no URL.
     */
    private fun upload(name: String, bytes: ByteArray, mime: String) =
        runBlocking { SupabaseProvider.uploadFile("canteen-images", name, bytes, mime)!! }

    /**
     * row makes only primitives, so the images array is added to the object separately. Every post
     * has category notice and admin a-1.
     */
    private fun post(id: String, text: String, createdAt: String, pinned: Boolean = false, images: List<String> = emptyList()) =
        JsonObject(row("id" to id, "text_content" to text, "created_at" to createdAt, "pinned" to pinned, "category" to "notice",
            "admin_id" to "a-1") + ("images" to JsonArray(images.map { kotlinx.serialization.json.JsonPrimitive(it) })))

    private fun field(r: JsonObject, k: String) = r[k]!!.jsonPrimitive.content

    private fun openNews(role: String = "employee"): ActivityScenario<MainActivity> {
        savedLogin("a-1", "管理甲", "13900000009", role)
        return launch().also { waitText("动态"); settle() }
    }

    @Config(qualifiers = "w400dp-h900dp")
    @Test fun feedShowsPinnedFirstWithImagesArticleLikesAndRanking() {
        val img = upload("p.png", png, "image/png")
        stub.insert("dynamics", post("d-1", "旧动态", "2026-12-01T08:00"), post("d-2", "新动态", "2026-12-16T08:00"),
            JsonObject(post("d-3", "置顶公告", "2026-12-10T08:00", pinned = true, images = listOf(img)) +
                row("article_url" to "http://localhost/a", "article_title" to "食堂周报")))
        stub.insert("user_interactions", row("id" to "i-1", "user_id" to "u-7", "dish_id" to "d-2", "interaction_type" to "like"),
            row("id" to "i-2", "user_id" to "u-8", "dish_id" to "d-2", "interaction_type" to "like"),
            row("id" to "i-3", "user_id" to "u-8", "dish_id" to "m-1", "interaction_type" to "like"))
        stub.insert("menus", row("id" to "m-1", "date" to com.veltevik.canteen.util.DateUtils.today(), "meal_type" to "lunch", "dish_name" to "红烧肉"))
        openNews()
        waitText("旧动态")
        waitText("1. 红烧肉  ♥1")
        val texts = visibleTexts()
        // Expected order is the pinned post first, then newest before oldest.
        assertTrue(texts.indexOf("置顶公告") < texts.indexOf("新动态") && texts.indexOf("新动态") < texts.indexOf("旧动态"))
        assertTrue(texts.containsAll(listOf("置顶", "食堂周报", "2")))
        compose.onNodeWithContentDescription("图片1").assertExists()
    }

    @Test fun likeAndUnlikeAPost() {
        stub.insert("dynamics", post("d-2", "新动态", "2026-12-16T08:00"))
        openNews()
        waitText("新动态")
        compose.onNodeWithContentDescription("点赞").performClick()
        waitDesc("取消点赞")
        // The like row is keyed by the post id in dish_id and by the logged-in user a-1.
        waitFor("like row") { stub.rows("user_interactions").any { field(it, "dish_id") == "d-2" && field(it, "user_id") == "a-1" } }
        waitText("1")
        compose.onNodeWithContentDescription("取消点赞").performClick()
        waitDesc("点赞")
        waitFor("like removed") { stub.rows("user_interactions").isEmpty() }
    }

    @Test fun adminPublishesPostWithUploadedImageAndFetchedArticle() {
        // The article page is an HTML file in storage. Its URL is typed as the article link, and
        // 抓取 reads its og tags into the form.
        val page = upload("a.html", """<html><head><meta property="og:title" content="本周菜谱">
            <meta property="og:image" content="http://localhost/cover.png"></head></html>""".toByteArray(), "text/html")
        stub.insert("dynamics", post("d-1", "旧动态", "2026-12-01T08:00"))
        val scenario = openNews(role = "admin")
        waitText("旧动态")
        compose.onNodeWithContentDescription("发布").performClick()
        waitText("发布动态")
        compose.onNodeWithText("内容").performTextReplacement("今天加餐")
        compose.onNodeWithText("公众号文章链接（可选）").performTextReplacement(page)
        compose.onNodeWithText("抓取").performClick()
        waitText("本周菜谱")
        val photo = Uri.parse("content://com.example.gallery/photos/1")
        // The gallery URI yields the image bytes when the app opens it.
        shadowOf(ctx.contentResolver).registerInputStream(photo, ByteArrayInputStream(png))
        compose.onNodeWithText("📱").performClick()
        pickerReturns(scenario, photo)
        waitDesc("已选图片")
        compose.onNodeWithText("发布").performClick()
        waitFor("post stored") { stub.rows("dynamics").any { field(it, "text_content") == "今天加餐" } }
        val stored = stub.rows("dynamics").single { field(it, "text_content") == "今天加餐" }
        assertEquals("本周菜谱", field(stored, "article_title"))
        assertEquals("http://localhost/cover.png", field(stored, "article_cover"))
        // The stored image URL is a public canteen-images object whose name starts with img-.
        assertTrue(stored["images"]!!.jsonArray.single().jsonPrimitive.content.contains("/storage/v1/object/public/canteen-images/img-"))
        waitFor("notification") { stub.rows("notifications").any { field(it, "title") == "有新动态" } }
        waitText("今天加餐")
    }

    @Config(qualifiers = "w400dp-h900dp")
    @Test fun adminPinsUnpinsAndDeletes() {
        stub.insert("dynamics", post("d-1", "旧动态", "2026-12-01T08:00"), post("d-2", "新动态", "2026-12-16T08:00"))
        openNews(role = "admin")
        waitText("旧动态")
        // Index 1 is the second post's button; the feed shows 新动态 first, so this pins d-1.
        compose.onAllNodesWithText("置顶")[1].performClick()
        waitFor("pinned") { stub.rows("dynamics").single { field(it, "id") == "d-1" }["pinned"]!!.jsonPrimitive.content == "true" }
        waitFor("pinned first") { visibleTexts().let { it.indexOf("旧动态") in 0 until it.indexOf("新动态") } }
        compose.onNodeWithText("取消置顶").performClick()
        waitFor("unpinned") { stub.rows("dynamics").single { field(it, "id") == "d-1" }["pinned"]!!.jsonPrimitive.content == "false" }
        waitFor("newest first again") { visibleTexts().let { it.indexOf("新动态") in 0 until it.indexOf("旧动态") } }
        // After unpinning, the first delete button belongs to 新动态.
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        waitGone("新动态")
        waitFor("deleted") { stub.rows("dynamics").map { field(it, "id") } == listOf("d-1") }
        waitFor("notification") { stub.rows("notifications").any { field(it, "title") == "动态已删除" } }
    }

    @Test fun tappingAnImageOpensTheViewerWithPaging() {
        val a = upload("a.png", png, "image/png")
        val b = upload("b.png", png, "image/png")
        stub.insert("dynamics", post("d-1", "两张图", "2026-12-01T08:00", images = listOf(a, b)))
        openNews()
        waitText("两张图")
        // Tapping the second image opens the viewer on page 2 of 2.
        compose.onNodeWithContentDescription("图片2").performClick()
        waitText("2 / 2")
    }
}
