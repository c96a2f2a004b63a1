/*
 * Keyed storage for DialogPolicy.DismissRecord: put stores a record, and get reads it back or
 * returns null.
 */
package com.app.dxf.remote

/** 关闭记录的持久层。key 由调用方定好。 */
interface DismissStore {
    fun get(key: String): DialogPolicy.DismissRecord?
    fun put(key: String, record: DialogPolicy.DismissRecord)
}
