/*
 * Turns a JSON text into three notice blocks (announcement, maintenance, update), each built by a
 * lenient converter that falls back to disabled defaults. parse yields null only when the root
 * text is not a JSON object; a broken or missing block just becomes its default.
 */
package com.app.dxf.remote

import org.json.JSONObject

data class RemoteConfig(
    val announcement: ConfigBlock,
    val maintenance: ConfigBlock,
    val update: UpdateBlock,
) {
    companion object {
        /**
         * Matches the converters' fallbacks field for field, so a parse of "{}" yields a config
         * equal to EMPTY.
         */
        val EMPTY = RemoteConfig(
            announcement = ConfigBlock(false, "", "", true, ""),
            maintenance = ConfigBlock(false, "", "", true, ""),
            update = UpdateBlock(false, "", "", true, "", "", 0),
        )

        /** Tolerate the block arriving as a nested JSONObject OR a JSON string,
         *  and never let a missing/malformed field throw. */
        private fun toConfigBlock(value: Any?): ConfigBlock = try {
            // Any other value, such as null from a missing key or a number, becomes an empty
            // object, so every field takes its default.
            val json = when (value) {
                is JSONObject -> value
                is String -> JSONObject(value)
                else -> JSONObject()
            }
            ConfigBlock(
                enabled = json.optBoolean("enabled", false),
                title = json.optString("title", ""),
                body = json.optString("body", ""),
                cancellable = json.optBoolean("cancellable", true),
                rev = json.optString("rev", ""),
            )
        } catch (_: Exception) { ConfigBlock(false, "", "", true, "") }

        private fun toUpdateBlock(value: Any?): UpdateBlock = try {
            val json = when (value) {
                is JSONObject -> value
                is String -> JSONObject(value)
                else -> JSONObject()
            }
            // A non-numeric targetVersionCode gives 0 via the optInt fallback rather than
            // throwing.
            UpdateBlock(
                enabled = json.optBoolean("enabled", false),
                title = json.optString("title", ""),
                body = json.optString("body", ""),
                cancellable = json.optBoolean("cancellable", true),
                rev = json.optString("rev", ""),
                url = json.optString("url", ""),
                targetVersionCode = json.optInt("targetVersionCode", 0),
            )
        } catch (_: Exception) { UpdateBlock(false, "", "", true, "", "", 0) }

        /**
         * Catches Throwable, so input like "[1]" or "" returns null instead of crashing.
         */
        fun parse(raw: String): RemoteConfig? = try {
            val root = JSONObject(raw)
            RemoteConfig(
                announcement = toConfigBlock(root.opt("announcement")),
                maintenance = toConfigBlock(root.opt("maintenance")),
                update = toUpdateBlock(root.opt("update")),
            )
        } catch (_: Throwable) { null }
    }
}
