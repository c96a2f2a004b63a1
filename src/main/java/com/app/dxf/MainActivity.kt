/*
 * Starts the app only when one of its APK signing certificates hashes to an allowed SHA-256 value,
 * and otherwise closes the task's activities and ends the process. After the check passes, it
 * shows MyWebViewScreen in a ComposeView. It reuses a ComposeView already at the content root, or
 * installs a new one with this activity as the view tree's owners. A lifecycle observer then
 * reports each resume and pause to RemoteState.
 */
package com.app.dxf

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import com.app.dxf.remote.RemoteState
import java.security.MessageDigest
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import com.app.dxf.ui.MyWebViewScreen

class MainActivity : ComponentActivity() {

    /**
     * Hashes each signer's certificate bytes with SHA-256 and returns true as soon as any digest
     * is in the allowed set.
     */
    private fun verifyAppSignature(context: Context): Boolean {
        // 签名
        val validSha256Signatures = setOf(
            "32775a3c324551ed56be4562b66aa9e93fb62bdeabef172f0bb2b4072421edf9",
            "e71d856f40482b86821128158b9d1c6ac80ded242ceb5674a854af24ac8417d7"
        )

        return try {
            // API 28 and later use GET_SIGNING_CERTIFICATES, and older versions fall back to the
            // deprecated GET_SIGNATURES flag.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            }

            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }

            // A null signer array gives false. Each digest byte becomes two lowercase hex digits,
            // for example 0x0A gives "0a", so the 64-character result matches the set's format.
            signatures?.any { signature ->
                val md = MessageDigest.getInstance("SHA-256")
                md.update(signature.toByteArray())
                val digest = md.digest()
                val sha256 = digest.joinToString("") { "%02x".format(it) }
                sha256 in validSha256Signatures
            } ?: false
        } catch (e: Exception) {
            // Any exception during lookup or hashing counts as a failed check.
            Log.e("Security", "获取签名失败", e)
            false
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // 验签失败直接退出
        if (!verifyAppSignature(this)) {
            // The check runs before any content is set, so a failed check never builds the UI.
            Log.e("Security", "签名校验失败，应用可能被篡改！")
            finishAffinity()
            // finishAffinity closes the task's activities, and exit then ends the process.
            System.exit(0)
            return
        }
        val content: @Composable () -> Unit = {
            MyWebViewScreen(
            )
        }
        // Reuse an existing ComposeView as content root, otherwise install a new one
        val existingComposeView = window.decorView
            .findViewById<ViewGroup>(android.R.id.content)
            ?.getChildAt(0) as? ComposeView
        if (existingComposeView != null) {
            // With a null parent context, the composition is not attached under another
            // composition.
            existingComposeView.setParentCompositionContext(null)
            existingComposeView.setContent(content)
        } else {
            val composeView = ComposeView(this)
            composeView.setParentCompositionContext(null)
            composeView.setContent(content)
            val rootView = window.decorView
            // A newly created ComposeView needs lifecycle, ViewModel-store and saved-state owners
            // on the view tree, and each tag is set to this activity only when no owner is found.
            if (rootView.findViewTreeLifecycleOwner() == null) {
                rootView.setTag(androidx.lifecycle.runtime.R.id.view_tree_lifecycle_owner, this)
            }
            if (rootView.findViewTreeViewModelStoreOwner() == null) {
                rootView.setTag(androidx.lifecycle.viewmodel.R.id.view_tree_view_model_store_owner, this)
            }
            if (rootView.findViewTreeSavedStateRegistryOwner() == null) {
                rootView.setTag(androidx.savedstate.R.id.view_tree_saved_state_registry_owner, this)
            }
            setContentView(composeView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // onResume passes the application context, and onPause passes nothing.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                RemoteState.onAppForeground(applicationContext)
            }
            override fun onPause(owner: LifecycleOwner) {
                RemoteState.onAppBackground()
            }
        })
    }
}
