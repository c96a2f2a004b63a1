/*
 * Drives the app root MyWebViewScreen in a Robolectric ComponentActivity with native graphics and
 * a fixed phone-size qualifier. It uses the shared ComposeWindows helpers for text lookup,
 * clicking by label, tag or index, typing and waitFor polling. Each test starts at home once 实训科目
 * shows and checks one home-screen job: the subject cards, card menus, renaming, custom projects,
 * profile pages or feedback input.
 */
package com.app.dxf.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.app.dxf.ComposeWindows.click
import com.app.dxf.ComposeWindows.clickTag
import com.app.dxf.ComposeWindows.has
import com.app.dxf.ComposeWindows.isEnabled
import com.app.dxf.ComposeWindows.texts
import com.app.dxf.ComposeWindows.type
import com.app.dxf.ComposeWindows.waitFor
import com.app.dxf.k23.CustomProjectStore
import com.app.dxf.k23.QuestionRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The home screen's jobs, each driven through the app root MyWebViewScreen(). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeScreenTest {
    private lateinit var activity: ComponentActivity

    @Before
    fun start() {
        // A fresh activity per test keeps the screen state from leaking between tests.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MyWebViewScreen() }
        assertTrue(waitFor { has("实训科目") })
    }

    private fun back() {
        // Goes through the dispatcher as system back does. The idle that follows lets the new
        // screen compose before anything is asserted.
        activity.onBackPressedDispatcher.onBackPressed()
        com.app.dxf.ComposeWindows.idle()
    }

    @Test
    fun homeListsK21ToK24WithThumbnails() {
        // The regex keeps texts starting with K21 to K24 and a space, and take(3) keeps only the
        // code, so the card order is checked as well.
        assertEquals(listOf("K21", "K22", "K23", "K24"), texts().filter { it.matches(Regex("K2[1-4] .*")) }.map { it.take(3) })
        // Each card shows its counts once its thumbnail is built from the subject's scene.
        assertTrue(waitFor { texts().count { it.startsWith("元件 ") } == 4 })
    }

    @Test
    fun cardOpensItsBoardAndBackReturnsHome() {
        click("K23 单相电能表")
        assertTrue(waitFor { has("←") })
        assertFalse(has("实训科目"))
        back()
        assertTrue(has("实训科目"))
        click("K21 电动机")
        // The on-screen arrow returns home just as system back does.
        click("←")
        assertTrue(has("实训科目"))
    }

    @Test
    fun cardMenuOpensQuestionsAndAnswers() {
        // The k21 question set is loaded so its first question and answer can be compared with
        // what the screen shows.
        val qa = QuestionRepository.load(activity, "k21")!!
        // The index picks the nth matching 更多 button. Cards follow the order above, so 0 is K21
        // and 1 is K22.
        click("更多", 0)
        click("问答")
        assertTrue(has(qa.title))
        assertTrue(has(qa.items.first().question))
        assertTrue(has(qa.items.first().answers.first()))
        back()
        assertTrue(has("实训科目"))
    }

    @Test
    fun renameSubjectThenRestoreDefaultName() {
        click("更多", 1)
        click("重命名")
        type("正反转练习")
        click("确定")
        assertTrue(has("正反转练习"))
        assertFalse(has("K22 三相异步"))
        click("更多", 1)
        click("重命名")
        click("恢复默认名称")
        assertTrue(has("K22 三相异步"))
        // An empty name reads back as the default title.
        click("更多", 1)
        click("重命名")
        // Typing an empty string clears the field.
        type("")
        click("确定")
        assertTrue(has("K22 三相异步"))
    }

    @Test
    fun customProjectAt380VOpensRenamesAndDeletes() {
        clickTag("nav_add")
        type("三相练习")
        click("380V")
        click("创建")
        assertTrue(has("三相练习"))
        assertTrue(texts().any { it.startsWith("380V") })
        // The chosen voltage is persisted with the project, not only displayed.
        assertEquals(380, CustomProjectStore.load(activity).single().voltageV)
        click("三相练习")
        // The board opens under the project's name.
        assertTrue(waitFor { has("←") && has("三相练习") && !has("自定义项目") })
        click("←")
        // Index 4 is the first card after the four subjects, which here is the custom project.
        click("更多", 4)
        click("重命名")
        type("三相二")
        click("确定")
        assertTrue(has("三相二"))
        click("更多", 4)
        click("删除")
        assertFalse(has("三相二"))
        // With its only project deleted, the empty-list hint returns.
        assertTrue(has("点击下方 + 新建项目"))
    }

    @Test
    fun profileOpensPrivacyPolicyAndUserAgreement() {
        clickTag("nav_profile")
        click("隐私政策")
        assertTrue(has("一、我们收集的信息"))
        back()
        click("用户协议")
        assertTrue(has("一、软件定位与说明"))
        // This back arrow leaves the agreement for the profile page, where 问题反馈 is listed.
        click("‹")
        assertTrue(has("问题反馈"))
    }

    @Test
    fun feedbackRefusesEmptyContent() {
        clickTag("nav_profile")
        click("问题反馈")
        assertFalse(isEnabled("发送"))
        // Text made only of spaces still leaves send disabled.
        type("   ")
        assertFalse(isEnabled("发送"))
        type("希望增加K25")
        assertTrue(isEnabled("发送"))
    }
}
