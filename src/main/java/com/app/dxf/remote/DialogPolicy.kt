package com.app.dxf.remote

object DialogPolicy {

    /** 一条关闭记录：被关闭的 rev 与关闭时间（毫秒）。 */
    data class DismissRecord(val rev: String, val dismissedAtMs: Long)

    /**
     * Config block 是否该弹。
     * - 不可取消块（cancellable=false）：**无论是否有关闭记录都弹**。
     * - 可取消块：rev 改变即再显示；关闭记录的 rev 与当前相同则不弹。
     */
    fun shouldShow(
        enabled: Boolean,
        cancellable: Boolean,
        identity: String,
        record: DismissRecord?,
    ): Boolean {
        if (!enabled) return false                 // 总开关关闭：不弹
        if (!cancellable) return true              // 不可取消：强制显示（不看关闭记录）
        return record == null || record.rev != identity   // 可取消：rev 没变且已关闭过则不弹
    }

    /**
     * 更新块是否该弹。
     * 判定按 **targetVersionCode vs currentVersionCode**。
     * - 已最新（target<=current）：不弹。
     * - 否则同 [shouldShow] 语义；rev 为空时以 targetVersionCode 作为标识。
     */
    fun shouldShowUpdate(
        update: UpdateBlock,
        record: DismissRecord?,
        currentVersionCode: Int,
    ): Boolean {
        // An equal version code counts as up to date.
        if (update.targetVersionCode <= currentVersionCode) return false   // 已是最新→隐藏
        return shouldShow(update.enabled, update.cancellable, updateIdentity(update), record)
    }

    /**
     * The identity an update's dismissal is recorded and compared under. An empty rev falls back to
     * the target version, e.g. 42 becomes "42", so a newer target shows again after a dismissal.
     */
    fun updateIdentity(update: UpdateBlock): String = update.rev.ifEmpty { update.targetVersionCode.toString() }
}
