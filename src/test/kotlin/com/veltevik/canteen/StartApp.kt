package com.veltevik.canteen

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

/**
 * The README's start command, not part of the test run: the Supabase stand-in on the port of
 * canteen.backend.url, MainActivity launched in Robolectric, and the first screen's texts printed.
 */
class StartApp : AppHarness() {
    @Test fun start() {
        println("Supabase stand-in: ${stub.url}")
        launch()
        compose.waitUntil(30_000) {
            listOf("云端在线", "未连接云端", "食谱").any { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        println("=== First screen ===")
        visibleTexts().forEach { println(it) }
    }
}
