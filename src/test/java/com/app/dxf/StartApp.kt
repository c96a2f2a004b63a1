package com.app.dxf

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.app.dxf.remote.RemoteState
import com.app.dxf.ui.MyWebViewScreen
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start under Robolectric, not part of the test suite (surefire's default names skip it):
 * `mvn -B -q test -Dtest=StartApp`. MainActivity refuses an unsigned build, so the app root is
 * hosted in a plain ComponentActivity with MainActivity's RemoteState lifecycle hook; the texts
 * of the first screen are printed and a screenshot is saved to target/start-home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java)
        val activity = controller.get()
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) = RemoteState.onAppForeground(activity.applicationContext)
            override fun onPause(owner: LifecycleOwner) = RemoteState.onAppBackground()
        })
        activity.setContent { MyWebViewScreen() }
        controller.setup()
        // The thumbnails load off the main thread; each card shows its counts once loaded.
        ComposeWindows.waitFor { ComposeWindows.texts().count { it.startsWith("元件") } >= 4 }
        println("---- first screen ----")
        ComposeWindows.texts().forEach(::println)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-home.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        controller.pause().stop().destroy()
    }
}
