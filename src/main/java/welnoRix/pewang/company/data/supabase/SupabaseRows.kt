package welnoRix.pewang.company.data.supabase

import org.json.JSONObject

/** A row's `doc` object (stored as an object or as JSON text); a row without one is its own doc. */
fun docFromRow(row: JSONObject): JSONObject = when (val doc = row.opt("doc")) {
    is JSONObject -> doc
    is String -> runCatching { JSONObject(doc) }.getOrDefault(JSONObject())
    else -> row
}

@JvmName("docOfRow")
fun JSONObject.docFromRow(): JSONObject = docFromRow(this)
