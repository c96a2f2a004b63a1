/*
 * Keeps records only in this object's map, so they do not outlive the instance.
 */
package com.app.dxf.remote

/** 内存实现（无 Android 依赖）。 */
class InMemoryDismissStore : DismissStore {
    private val map = LinkedHashMap<String, DialogPolicy.DismissRecord>()
    override fun get(key: String): DialogPolicy.DismissRecord? = map[key]
    override fun put(key: String, record: DialogPolicy.DismissRecord) { map[key] = record }
}
