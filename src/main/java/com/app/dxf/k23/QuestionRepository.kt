/*
 * Reads a JSON question bank from the asset path formed by the root folder and a fixed relative
 * path, then turns its items and answer lists into a QuestionScript. The Context overload only
 * wraps the context in an AssetSource and then runs the same steps. A bank with no items, or with
 * any item lacking answers, is logged and returned as null.
 */
package com.app.dxf.k23

import android.content.Context
import android.util.Log
import org.json.JSONObject

object QuestionRepository {

    private const val SCRIPT_PATH = "qa/questions.json"

    /**
     * Any exception from opening, reading or parsing is caught and becomes null, including a
     * missing "items", "question" or "answers" key or a non-string answer.
     */
    fun load(assets: AssetSource, root: String): QuestionScript? = runCatching {
        val json = assets.open("$root/$SCRIPT_PATH").bufferedReader().use { reader ->
            JSONObject(reader.readText())
        }
        parse(json, root)
    }.getOrNull()

    fun load(context: Context, root: String): QuestionScript? = load(AssetSource.from(context), root)

    private fun parse(json: JSONObject, root: String): QuestionScript? {
        val itemArray = json.getJSONArray("items")
        val items = buildList {
            // Items without an "id" take "q" plus their zero-based index, so the third item
            // becomes "q2".
            repeat(itemArray.length()) { index ->
                val item = itemArray.getJSONObject(index)
                val answersArray = item.getJSONArray("answers")
                add(
                    QuestionItem(
                        id = item.optString("id", "q$index"),
                        question = item.getString("question"),
                        answers = buildList {
                            repeat(answersArray.length()) { idx ->
                                add(answersArray.getString(idx))
                            }
                        },
                    ),
                )
            }
        }
        if (items.isEmpty()) {
            Log.w("QuestionRepository", "question bank $root has no items")
            return null
        }
        // One answerless item rejects the whole bank rather than just that item.
        if (items.any { it.answers.isEmpty() }) {
            Log.w("QuestionRepository", "question bank $root has items without answers")
            return null
        }
        // Without a title, the bank is named after its root folder.
        val title = json.optString("title").takeIf { !it.isBlank() }
            ?: "${root.uppercase()} 问答"
        return QuestionScript(title = title, items = items)
    }
}
