/*
 * Checks that MainActivity, started from this unsigned build, calls System.exit(0), finishes and
 * sets no content. ExitRecordingRunner reroutes System.exit in the instrumented package to a
 * recorder, so the JVM keeps running to make these assertions.
 */
package com.app.dxf

import android.view.ViewGroup
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.internal.bytecode.Interceptor
import org.robolectric.internal.bytecode.MethodRef
import org.robolectric.internal.bytecode.MethodSignature
import org.robolectric.util.Function

/**
 * Runs tests with System.exit recorded (in the system property "dxf.exit") instead of performed,
 * for the classes of the packages a test instruments; the JVM then outlives MainActivity's exit.
 */
class ExitRecordingRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Adds the exit interceptor to Robolectric's own interceptors instead of replacing them.
     */
    override fun findInterceptors(): Collection<Interceptor> = super.findInterceptors() + ExitInterceptor()

    class ExitInterceptor : Interceptor(MethodRef(System::class.java, "exit")) {
        // Records the status argument and returns null, so the call comes back without exiting.
        override fun handle(signature: MethodSignature): Function<Any?, Any?> =
            Function { _, _, args -> record(args[0] as Int); null }

        // Resolves intercepted call sites to the static record method, whose (int) signature
        // matches System.exit.
        override fun getMethodHandle(methodName: String, type: MethodType): MethodHandle =
            MethodHandles.lookup().findStatic(ExitInterceptor::class.java, "record", type)

        companion object {
            @JvmStatic
            fun record(status: Int) {
                System.setProperty("dxf.exit", status.toString())
            }
        }
    }
}

@RunWith(ExitRecordingRunner::class)
@Config(instrumentedPackages = ["com.app.dxf"])
class MainActivityTest {
    @Test
    fun unsignedBuildFinishesWithoutTheHomeScreen() {
        // Cleared first, so that a value left by an earlier run cannot pass the check.
        System.clearProperty("dxf.exit")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("0", System.getProperty("dxf.exit"))
        assertTrue(activity.isFinishing)
        // A null first child of the content view means no screen was ever set.
        assertNull(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }
}
