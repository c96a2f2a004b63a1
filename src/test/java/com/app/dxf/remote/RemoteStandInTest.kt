/*
 * Runs the remote features end to end against BackendStandIn. The backend is compiled once and
 * launched as a child JVM that serves from a fresh temp data dir. Tests write config.json there
 * and read back events.jsonl and feedback.jsonl, parsing one JSON object per line. They stop and
 * restart the process to cover work done while it is down, and they show Compose screens in a
 * Robolectric activity. await pumps the Compose windows until its condition holds, and tearDown
 * resets RemoteState, then destroys the activity and process, then deletes the dir.
 */
package com.app.dxf.remote

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.app.dxf.ComposeWindows
import com.app.dxf.ComposeWindows.click
import com.app.dxf.ComposeWindows.texts
import com.app.dxf.ui.FeedbackDialog
import com.app.dxf.ui.MyWebViewScreen
import com.app.dxf.ui.RemoteConfigDialogs
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The remote jobs against the running stand-in (stubs/BackendStandIn.java), which each test starts in its own data dir. */
@RunWith(RobolectricTestRunner::class)
class RemoteStandInTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own empty dir.
     */
    private val data = Files.createTempDirectory("standin").toFile()
    private var server: Process? = null
    private lateinit var controller: ActivityController<ComponentActivity>
    private val activity get() = controller.get()

    private fun start() {
        val log = File(data, "log")
        // Stdout and stderr both go to the log, which start polls and ping counts are read from.
        server = ProcessBuilder(jdk("java"), "-cp", classes.path, "BackendStandIn", data.path)
            .redirectErrorStream(true).redirectOutput(log).start()
        // If the process dies during startup, the check fails with the log text, so the cause is
        // shown instead of a timeout.
        await { check(server!!.isAlive) { log.readText() }; log.readText().contains("stand-in on") }
    }

    /** The JVM reads its trust store at its first https call, so tests that begin down start the stand-in once (it makes the key). */
    private fun stop() = server?.run { destroy(); waitFor() }

    /**
     * The braces are added here, so callers pass only the key-value body. Tests rewrite this file
     * while the process runs and expect later pulls to see the change.
     */
    private fun config(json: String) = File(data, "config.json").writeText("{$json}")

    /**
     * A file that was never written reads as no records.
     */
    private fun stored(name: String) = File(data, name).let { if (it.exists()) it.readLines().map(::JSONObject) else emptyList() }

    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            // The deadline is 60 000 ms from the first check, and the failure lists the texts
            // visible at that moment.
            check(System.currentTimeMillis() < end) { "timed out; showing ${texts()}" }
            ComposeWindows.idle(1)
        }
    }

    private fun show(content: @Composable () -> Unit) {
        // The controller is only assigned here, which is why tearDown checks isInitialized first.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent(content = content)
        ComposeWindows.idle()
    }

    companion object {
        /**
         * Resolves tools from the running JVM's java.home, so the child uses the same JDK as the
         * tests.
         */
        private fun jdk(tool: String) = File(System.getProperty("java.home"), "bin/$tool").path

        /** The stand-in compiled once per run. */
        private val classes by lazy {
            File("target/standin-classes").also {
                // The build fails fast if javac exits non-zero. Because this is held lazily in the
                // companion, compilation happens once per JVM, not per test.
                check(ProcessBuilder(jdk("javac"), "-d", it.path, "stubs/BackendStandIn.java").inheritIO().start().waitFor() == 0)
            }
        }
    }

    @After
    fun tearDown() {
        // RemoteState is a shared object, so it is reset here before the activity and process go
        // away.
        RemoteState.onAppBackground()
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Runs posts queued by destroy before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
        stop()
        data.deleteRecursively()
    }

    @Test
    fun appOpenPingsAndPullsConfig_eventsQueuedWhileDownAreReplayedInOrder() {
        start()
        // Starting and stopping at once lets the process create its key, as the note on stop
        // requires, before this test runs while it is down.
        stop()
        // With the backend down, the subject_open event is queued. The expected order below puts
        // it ahead of the later app_open, and both carry the same InstallId.
        runBlocking { RemoteState.pingAndRefresh(app, RemoteState.EVENT_SUBJECT, "k23") }
        config(""""announcement":{"enabled":true,"title":"开门","rev":"a"}""")
        start()
        RemoteState.onAppForeground(app)
        await { stored("events.jsonl").size == 2 && RemoteState.config.announcement.title == "开门" }
        val events = stored("events.jsonl")
        assertEquals(listOf("subject_open:k23", "app_open:"), events.map { it.getString("e") + ":" + it.optString("s") })
        assertEquals(setOf(InstallId.of(app)), events.map { it.getString("i") }.toSet())
    }

    @Test
    fun pingsRunningTogetherDeliverEachEventOnce() {
        start()
        // Six pings run concurrently on IO. The sort makes arrival order irrelevant, while the
        // count of six ping GETs in the log shows none was retried twice.
        runBlocking(Dispatchers.IO) {
            (1..6).forEach { launch { RemoteState.pingAndRefresh(app, RemoteState.EVENT_SUBJECT, "k$it") } }
        }
        assertEquals((1..6).map { "k$it" }, stored("events.jsonl").map { it.getString("s") }.sorted())
        assertEquals(6, File(data, "log").readLines().count { it.startsWith("GET /api/ping") })
    }

    @Test
    fun announcementDismissedPerRev() {
        config(""""announcement":{"enabled":true,"title":"公告一","rev":"1"}""")
        start()
        show { MyWebViewScreen() }
        RemoteState.onAppForeground(app)
        await { "公告一" in texts() }
        click("知道了")
        config(""""announcement":{"enabled":true,"title":"公告二","rev":"1"}""")
        // Same rev with a new title: once the new config is pulled, the dialog stays closed.
        await { RemoteState.config.announcement.title == "公告二" }
        ComposeWindows.idle()
        assertFalse("公告二" in texts())
        // A new rev makes the dismissed announcement show again.
        config(""""announcement":{"enabled":true,"title":"公告三","rev":"2"}""")
        await { "公告三" in texts() }
    }

    @Test
    fun maintenanceStaysUntilAcknowledgedPullFindsItOff() {
        config(""""maintenance":{"enabled":true,"title":"维护","cancellable":false,"rev":"m1"}""")
        start()
        show { MyWebViewScreen() }
        RemoteState.retryCheck(app)
        await { "维护" in texts() }
        // This block is not cancellable, so no cancel button is offered.
        assertFalse("取消" in texts())
        // Config is switched off before acknowledging, so the acknowledgement's pull finds
        // maintenance disabled and the dialog closes.
        config(""""maintenance":{"enabled":false,"rev":"m1"}""")
        click("知道了")
        await { "维护" !in texts() }
    }

    @Test
    fun updateDownloadsChecksPackageAndStartsInstaller() {
        File(data, "files").mkdirs()
        // A plain-text file is served first, so the download must end in the failure text.
        File(data, "files/u.apk").writeText("not an apk")
        config(""""update":{"enabled":true,"title":"新版本","cancellable":false,"rev":"4","url":"https://backend.example/files/u.apk","targetVersionCode":4}""")
        start()
        show { RemoteConfigDialogs(RemoteState.versionCode(app)) }
        RemoteState.retryCheck(app)
        await { "新版本" in texts() }
        click("更新")
        await { "下载失败，请检查网络后重试" in texts() }
        // overwrite is needed because the failed file already exists. The build's resources.ap_
        // archive then takes its place for the retry.
        File("target/resources.ap_").copyTo(File(data, "files/u.apk"), overwrite = true)
        click("重试")
        val seen = mutableSetOf<String>()
        var intent: Intent? = null
        // Texts are collected on every poll to catch the short-lived 下载中 progress label.
        // nextStartedActivity consumes the intent, so the loop ends on the first launch.
        await { seen += texts(); intent = shadowOf(activity).nextStartedActivity; intent != null }
        assertTrue(seen.toString(), seen.any { it.startsWith("下载中") })
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        assertEquals("com.app.dxf.fileprovider", intent!!.data!!.authority)
        assertTrue(intent!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun cancellableUpdateClosesUntilItsRevChanges() {
        // No cancellable key is given, so the block takes the default and offers 取消.
        config(""""update":{"enabled":true,"title":"新版本","rev":"5","url":"https://backend.example/files/u.apk","targetVersionCode":5}""")
        start()
        show { RemoteConfigDialogs(RemoteState.versionCode(app)) }
        RemoteState.retryCheck(app)
        await { "新版本" in texts() }
        click("取消")
        assertFalse("新版本" in texts())
        // Raising rev and target to 6 makes the closed prompt show again on the next check.
        config(""""update":{"enabled":true,"title":"又一版","rev":"6","url":"https://backend.example/files/u.apk","targetVersionCode":6}""")
        RemoteState.retryCheck(app)
        await { "又一版" in texts() }
    }

    @Test
    fun feedbackDialogShowsFailureWhileDownThenStoresAndThanks() {
        start()
        stop()
        show { FeedbackDialog(onDismiss = {}) }
        // The first two editable nodes take the content and the contact in order. zip stops at the
        // shorter list.
        ComposeWindows.nodes().filter { SemanticsActions.SetText in it.config }.zip(listOf("插座不亮", "qq 1")) { n, t ->
            n.config[SemanticsActions.SetText].action!!(AnnotatedString(t))
        }
        ComposeWindows.idle()
        click("发送")
        await { "发送失败，请重试" in texts() }
        start()
        // Sending again after restart stores exactly one record, as single() requires.
        click("发送")
        await { "感谢反馈" in texts() }
        assertEquals("插座不亮 qq 1", stored("feedback.jsonl").single().let { it.getString("content") + " " + it.getString("contact") })
    }
}
