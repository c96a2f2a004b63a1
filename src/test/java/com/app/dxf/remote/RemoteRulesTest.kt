/*
 * Checks the remote rules without any network. RemoteConfig.parse turns JSON into typed blocks,
 * and DialogPolicy uses a block plus a stored DismissRecord to decide whether a dialog or update
 * prompt appears.
 */
package com.app.dxf.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteRulesTest {

    @Test
    fun parseReadsBlocksAsObjectsOrStringsAndDefaultsMissingOnes() {
        // The update block arrives as a JSON string and its targetVersionCode as the string "4",
        // so parse has to accept both forms.
        val cfg = RemoteConfig.parse(
            """{"announcement":{"enabled":true,"title":"通知","rev":"a1"},
               "update":"{\"enabled\":true,\"url\":\"https://x/u.apk\",\"targetVersionCode\":\"4\"}"}"""
        )!!
        assertEquals(ConfigBlock(true, "通知", "", true, "a1"), cfg.announcement)
        assertEquals(UpdateBlock(true, "", "", true, "", "https://x/u.apk", 4), cfg.update)
        assertEquals(RemoteConfig.EMPTY.maintenance, cfg.maintenance)
        assertEquals(RemoteConfig.EMPTY, RemoteConfig.parse("{}"))
        // A top-level array yields null rather than a config.
        assertNull(RemoteConfig.parse("[1]"))
    }

    @Test
    fun dialogPolicyShowsByRevCancellableAndVersion() {
        val seen = DialogPolicy.DismissRecord("r1", 0)
        // A dismissed rev stays hidden, while another rev, or false as the second flag, shows
        // again.
        assertFalse(DialogPolicy.shouldShow(true, true, "r1", seen))
        assertTrue(DialogPolicy.shouldShow(true, true, "r2", seen))
        assertTrue(DialogPolicy.shouldShow(true, false, "r1", seen))
        assertFalse(DialogPolicy.shouldShow(false, false, "r1", null))
        val update = UpdateBlock(true, "", "", true, "", "u", 3)
        assertFalse(DialogPolicy.shouldShowUpdate(update, null, 3))
        assertTrue(DialogPolicy.shouldShowUpdate(update.copy(targetVersionCode = 4), seen, 3))
        // A record holding "4" hides the prompt for target 4, while a record holding "r1" does
        // not.
        assertFalse(DialogPolicy.shouldShowUpdate(update.copy(targetVersionCode = 4), DialogPolicy.DismissRecord("4", 0), 3))
    }
}
