/*
 * Starts MainActivity under Robolectric after UserMachine has laid out the server, saved its host
 * and authorized the app key, then checks the cards through their visible texts. The ticket count
 * line serves as the connected signal, since it appears only once a session exists and listing has
 * succeeded.
 */
package app.yxi

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.yxi.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val machine = UserMachine()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun showsAll(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }

    @Test fun connectsAndOpensAMarkdownTableFromTheFilesBar() {
        waitFor("0 submitted")
        showsAll("Files", "Settings", "Check for updates", "Feedback", "Submit", "Developer", "diagnose the connection, copy the report")
        // notes.md holds a two-row table, so seeing beta means the Markdown table was rendered.
        compose.onNodeWithText("Go where").performTextInput("~/notes.md")
        compose.onNodeWithText("Go").performClick()
        waitFor("beta")
        showsAll("Host", "Port", "alpha", "2201", "2202")
    }

    /**
     * Under the zh qualifier, the same cards must show their Chinese texts.
     */
    @Config(qualifiers = "zh")
    @Test fun aChineseDeviceShowsTheChineseTexts() {
        waitFor("已提 0 条")
        showsAll("文件", "去哪儿", "设置", "检查更新", "工单中心", "提一条", "开发者", "诊断连接、复制报告")
    }
}
