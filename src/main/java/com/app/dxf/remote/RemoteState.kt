/*
 * Keeps the app's remote dialog configuration and its usage reporting in one place. Events are
 * appended to a queue persisted in SharedPreferences, sent one by one as /api/ping requests
 * through PocketBaseClient, and removed only once delivered; each ping round is followed by a
 * fetch of the single app_config record, which replaces the Compose-observed config and is cached
 * for the next cold start. onAppForeground creates the coroutine scope and realtime client that
 * other calls reuse, and onAppBackground tears both down. Dismissals are stored per block key and
 * bump dismissTick so readers recompute.
 */
package com.app.dxf.remote

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object RemoteState {

    /**
     * eid is a random UUID made once at enqueue time and sent with every retry of the event;
     * subject is stored as an empty string when null and read back as null, so a blank subject
     * also comes back as null.
     */
    data class PendingEvent(
        val eid: String,
        val event: String,
        val subject: String?,
        val at: Long,
    )

    private const val PREFS = "ddfj_remote"
    private const val KEY_CONFIG = "config_json"
    private const val KEY_QUEUE = "event_queue"
    private const val KEY_DISMISS_PREFIX = "dismiss_"
    /**
     * saveQueue keeps the first 200 entries, so with 200 already pending a newly appended event at
     * index 200 is cut off rather than the oldest one.
     */
    private const val QUEUE_LIMIT = 200

    const val KEY_ANNOUNCEMENT = "announcement"
    const val KEY_MAINTENANCE = "maintenance"
    const val KEY_UPDATE = "update"

    // 上报事件名。
    const val EVENT_OPEN = "app_open"
    const val EVENT_SUBJECT = "subject_open"
    const val EVENT_RETRY = "manual_retry"
    const val EVENT_REALTIME = "app_realtime"

    /**
     * Non-null only between onAppForeground and onAppBackground, and serves as the foreground flag
     * for trackSubject and the reuse check in retryCheck and refreshNow.
     */
    private var scope: CoroutineScope? = null
    /** One run at a time reads, sends and writes back the event queue. */
    private val queueLock = Mutex()
    private var realtime: RealtimeClient? = null

    /** 当前生效配置；Compose 读取后随远程配置自动重组。 */
    var config: RemoteConfig by mutableStateOf(RemoteConfig.EMPTY)
        private set

    /** dismiss 变更计数，驱动实时弹窗显隐重算。 */
    var dismissTick: Long by mutableStateOf(0L)
        private set

    fun versionName(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0)?.versionName.orEmpty()
    }.getOrDefault("")

    /**
     * toInt keeps only the low 32 bits of longVersionCode; any lookup failure yields 0.
     */
    fun versionCode(context: Context): Int = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
    }.getOrDefault(0)

    /** ping 里上报的版本名。 */
    private fun appVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0)?.versionName.orEmpty()
    }.getOrDefault("")

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 只读回缓存 config_json，不上报。 */
    fun loadCache(context: Context) {
        // Nothing stored or an unparseable cache leaves config as it was.
        val json = prefs(context).getString(KEY_CONFIG, null) ?: return
        RemoteConfig.parse(json)?.let { config = it }
    }

    /** 记录某条弹窗的本地 dismiss：identity 与时间。 */
    fun dismiss(context: Context, key: String, identity: String) {
        // The identity goes in as "rev" so dismissRecord can hand it back alongside the dismissal
        // time.
        val rec = JSONObject().put("rev", identity).put("at", System.currentTimeMillis())
        prefs(context).edit().putString(KEY_DISMISS_PREFIX + key, rec.toString()).apply()
        dismissTick++ // 触发实时弹窗显隐重算
    }

    /**
     * Missing fields become "" and 0, and malformed JSON yields null through runCatching.
     */
    fun dismissRecord(context: Context, key: String): DialogPolicy.DismissRecord? = runCatching {
        val raw = prefs(context).getString(KEY_DISMISS_PREFIX + key, null) ?: return null
        val obj = JSONObject(raw)
        DialogPolicy.DismissRecord(obj.optString("rev"), obj.optLong("at"))
    }.getOrNull()

    fun retryCheck(context: Context) {
        // When backgrounded a fresh scope is created just for this launch and is not stored, so
        // onAppBackground does not cancel it.
        val launchScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // 重试只重新拉配置，不上报。
        launchScope.launch { pullConfigOnly(context) }
    }

    fun trackSubject(context: Context, subjectId: String) {
        // Outside the foreground the event is dropped, not queued.
        val launchScope = scope ?: return
        launchScope.launch { pingAndRefresh(context, EVENT_SUBJECT, subjectId) }
    }

    /** 前台开启：app_open + 拉新配置 + 实时连接。 */
    fun onAppForeground(context: Context) {
        // Repeated foreground calls are no-ops until onAppBackground clears scope.
        if (scope != null) return
        val foregroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = foregroundScope
        foregroundScope.launch {
            pingAndRefresh(context, EVENT_OPEN)
        }
        // The callback launches on the foreground scope, so pulls it triggers stop once that scope
        // is cancelled.
        realtime = RealtimeClient {
            // 每次轮询到点 → 重新拉配置。
            foregroundScope.launch { pullConfigOnly(context) }
        }.also { it.start() }
    }

    fun onAppBackground() {
        realtime?.stop()
        realtime = null
        scope?.cancel()
        scope = null
    }

    // ── 上报核心 ──────────────────────────────────────────────────

    suspend fun pingAndRefresh(context: Context, event: String, subject: String? = null) {
        // The lock stops two concurrent calls from sending the same queued entries twice. Sending
        // stops at the first failure so order is kept: with three queued, if the first two succeed
        // and the third fails, sent is 2 and one entry stays. The finally block writes back the
        // remainder even when the coroutine is cancelled mid-loop. The config pull runs after the
        // lock is released, whatever the ping results.
        val installId = InstallId.of(context)
        queueLock.withLock {
            // 入队本次事件后重新读回（保存时已按上限裁剪）；队列按 eid FIFO。
            saveQueue(context, loadQueue(context) + PendingEvent(
                eid = UUID.randomUUID().toString(),
                event = event,
                subject = subject,
                at = System.currentTimeMillis()
            ))
            // Re-read so the loop sees the trimmed list; when the queue is full the new event is
            // already gone here.
            val queue = loadQueue(context)
            var sent = 0
            try {
                for (pending in queue) {
                    if (sendPing(context, installId, pending)) sent++ else break
                }
            } finally {
                // 已投达的出队；未投达的留待下次，重放不漏。
                saveQueue(context, queue.drop(sent))
            }
        }
        // ping 之后再拉一次配置。
        pullConfigOnly(context)
    }

    /** 单次 /ping：成功返回 true（出队），失败返回 false（留待重放）。 */
    private suspend fun sendPing(context: Context, installId: String, pending: PendingEvent): Boolean =
        withContext(Dispatchers.IO) {
            // t is the original enqueue time in milliseconds, so replays carry when the event
            // happened, and s is added only for subject events.
            val path = buildString {
                append("/api/ping?i=").append(encodeParam(installId))
                append("&e=").append(encodeParam(pending.event))
                append("&x=").append(encodeParam(pending.eid))
                append("&t=").append(pending.at.toString())
                if (pending.subject != null) {
                    append("&s=").append(encodeParam(pending.subject))
                }
                append("&v=").append(encodeParam(appVersion(context)))
                append("&d=").append(encodeParam(Build.MODEL ?: ""))
            }
            // Success means only that getJson returned a non-null body.
            PocketBaseClient.getJson(path) != null
        }

    /** 仅拉配置、写缓存、清理已停用块的 dismiss——不上报。 */
    private suspend fun pullConfigOnly(context: Context) {
        // Takes the first item of a one-per-page listing; a failed request, missing items or an
        // empty list returns null and the early return keeps both config and cache untouched.
        val fresh = withContext(Dispatchers.IO) {
            val rec = PocketBaseClient.getJson(
                "/api/collections/app_config/records?perPage=1"
            )?.optJSONArray("items")?.optJSONObject(0) ?: return@withContext null
            RemoteConfig(
                announcement = parseBlock(rec.opt("announcement")),
                maintenance = parseBlock(rec.opt("maintenance")),
                update = parseUpdate(rec.opt("update"))
            )
        } ?: return
        config = fresh
        // Dismissals are cleared before the new config is cached.
        clearDismissIfDisabled(context, fresh)
        prefs(context).edit().putString(KEY_CONFIG, encode(fresh)).apply()
    }

    /** 某块已被服务端停用（enabled=false 且 rev 非空）→ 清它的 dismiss。 */
    private fun clearDismissIfDisabled(context: Context, fresh: RemoteConfig) {
        val ed = prefs(context).edit()
        // A disabled block with a blank rev, as parseBlock produces for a missing or unparseable
        // field, keeps its dismissal; only an explicit disabled revision removes it, after which
        // dismissRecord returns null for that key.
        if (!fresh.announcement.enabled && fresh.announcement.rev.isNotBlank()) {
            ed.remove(KEY_DISMISS_PREFIX + KEY_ANNOUNCEMENT)
        }
        if (!fresh.maintenance.enabled && fresh.maintenance.rev.isNotBlank()) {
            ed.remove(KEY_DISMISS_PREFIX + KEY_MAINTENANCE)
        }
        if (!fresh.update.enabled && fresh.update.rev.isNotBlank()) {
            ed.remove(KEY_DISMISS_PREFIX + KEY_UPDATE)
        }
        ed.apply()
    }

    /**
     * Like retryCheck it falls back to an unstored scope, but it also enqueues and sends an event,
     * manual_retry unless given.
     */
    fun refreshNow(context: Context, event: String = EVENT_RETRY) {
        val launchScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)
        launchScope.launch { pingAndRefresh(context, event) }
    }

    // ── 持久化 ────────────────────────────────────────────────────

    private fun loadQueue(context: Context): List<PendingEvent> {
        // Any parse failure is treated as an empty queue, and the next saveQueue overwrites the
        // stored text.
        return runCatching {
            val raw = prefs(context).getString(KEY_QUEUE, null) ?: return emptyList()
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val entry = arr.getJSONObject(i)
                    add(
                        PendingEvent(
                            eid = entry.optString("eid"),
                            event = entry.optString("event"),
                            subject = entry.optString("subject").ifBlank { null },
                            at = entry.optLong("at")
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun saveQueue(context: Context, items: List<PendingEvent>) {
        val trimmed = if (items.size > QUEUE_LIMIT) items.take(QUEUE_LIMIT) else items
        val arr = JSONArray()
        trimmed.forEach {
            arr.put(
                JSONObject()
                    .put("eid", it.eid)
                    .put("event", it.event)
                    .put("subject", it.subject ?: "")
                    .put("at", it.at)
            )
        }
        // apply updates the in-memory preferences at once, so the loadQueue that follows in
        // pingAndRefresh sees this write.
        prefs(context).edit().putString(KEY_QUEUE, arr.toString()).apply()
    }

    /**
     * Form encoding, so a space in a device model becomes "+".
     */
    private fun encodeParam(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    // ── config 持久化编码 ─────────────────────────────────────────

    private fun encode(cfg: RemoteConfig): String = JSONObject()
        .put(KEY_ANNOUNCEMENT, encodeBlock(cfg.announcement))
        .put(KEY_MAINTENANCE, encodeBlock(cfg.maintenance))
        .put(KEY_UPDATE, encodeBlock(cfg.update).apply {
            put("url", cfg.update.url)
            put("targetVersionCode", cfg.update.targetVersionCode)
        })
        .toString()

    private fun encodeBlock(block: ConfigBlock): JSONObject = JSONObject()
        .put("enabled", block.enabled)
        .put("title", block.title)
        .put("body", block.body)
        .put("cancellable", block.cancellable)
        .put("rev", block.rev)

    private fun encodeBlock(block: UpdateBlock): JSONObject = JSONObject()
        .put("enabled", block.enabled)
        .put("title", block.title)
        .put("body", block.body)
        .put("cancellable", block.cancellable)
        .put("rev", block.rev)
        .put("url", block.url)
        .put("targetVersionCode", block.targetVersionCode)

    /** PocketBase json 字段可能是对象也可能是字符串，统一兜成对象。 */
    private fun parseBlock(raw: Any?): ConfigBlock {
        // Fields may arrive as nested objects or as JSON text; anything else or unparseable text
        // gives an empty object, which means disabled, cancellable, with empty title, body and
        // rev.
        val json = when (raw) {
            is JSONObject -> raw
            is String -> try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
            else -> JSONObject()
        }
        return ConfigBlock(
            enabled = json.optBoolean("enabled", false),
            title = json.optString("title", ""),
            body = json.optString("body", ""),
            cancellable = json.optBoolean("cancellable", true),
            rev = json.optString("rev", "")
        )
    }

    /**
     * Same shape handling as parseBlock, plus url defaulting to "" and targetVersionCode to 0 when
     * absent.
     */
    private fun parseUpdate(raw: Any?): UpdateBlock {
        val json = when (raw) {
            is JSONObject -> raw
            is String -> try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
            else -> JSONObject()
        }
        return UpdateBlock(
            enabled = json.optBoolean("enabled", false),
            title = json.optString("title", ""),
            body = json.optString("body", ""),
            cancellable = json.optBoolean("cancellable", true),
            rev = json.optString("rev", ""),
            url = json.optString("url", ""),
            targetVersionCode = json.optInt("targetVersionCode", 0)
        )
    }
}
