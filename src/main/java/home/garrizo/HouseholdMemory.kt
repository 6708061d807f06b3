/*
 * Stores short household facts in SQLite, keyed by home and subject, and serves put, query and
 * forget requests given as JSON packets. Each request checks the AI_MEMORY capability and
 * validates its input before touching the database. The method is synchronized, so only one caller
 * at a time uses the shared helper. Put derives a subject from the text and upserts it, within 128
 * facts per home. Query and forget match whole-word terms against subjects, newest first.
 */
package home.garrizo

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HouseholdMemory(c: Context) : SQLiteOpenHelper(c, "household-memory.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // Because of the composite key, a second put with the same home and subject replaces the
        // earlier row.
        db.execSQL("CREATE TABLE facts(home TEXT NOT NULL, subject TEXT NOT NULL, body TEXT NOT NULL, updated INTEGER NOT NULL, PRIMARY KEY(home,subject))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    @Synchronized
    @Throws(JSONException::class)
    fun request(home: String, packet: JSONObject): JSONObject {
        Edition.require(Capability.AI_MEMORY)
        val operation = packet.getString("operation")
        val text = packet.getString("text").trim()
        // The text is trimmed first, so whitespace-only text fails with IllegalArgumentException,
        // as does any unknown operation.
        require(text.length in 1..1500 && operation in setOf("put", "query", "forget"))
        val db = writableDatabase
        when (operation) {
            "put" -> {
                val subject = MemoryWords.subject(text)
                require(subject.isNotBlank())
                db.beginTransaction()
                try {
                    val count = db.rawQuery("SELECT COUNT(*) FROM facts WHERE home=?", arrayOf(home)).use {
                        it.moveToFirst(); it.getInt(0)
                    }
                    val exists = db.rawQuery(
                        "SELECT 1 FROM facts WHERE home=? AND subject=?",
                        arrayOf(home, subject),
                    ).use { it.moveToFirst() }
                    // Replacing a known subject is allowed at the limit: with 128 facts stored, a
                    // put for an existing subject still succeeds, while a new one fails.
                    require(count < 128 || exists) { "Household memory is full (128 facts)" }
                    val values = ContentValues().apply {
                        put("home", home)
                        put("subject", subject)
                        put("body", text)
                        put("updated", System.currentTimeMillis())
                    }
                    check(
                        db.insertWithOnConflict(
                            "facts",
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE,
                        ) != -1L,
                    )
                    db.setTransactionSuccessful()
                    return JSONObject().put("ok", true).put("detail", "Remembered: $text")
                } finally {
                    // If a require or check throws before setTransactionSuccessful, endTransaction
                    // rolls back the changes.
                    db.endTransaction()
                }
            }
            else -> {
                val terms = MemoryWords.terms(text)
                require(terms.isNotEmpty()) { "Which remembered item?" }
                // Subject is padded with spaces so each term only matches a whole word.
                val built = buildString {
                    append("home=?")
                    terms.forEach { append(" AND (' ' || subject || ' ') LIKE ?") }
                }
                // Example: the terms garage and code give the values [home, "% garage %", "% code
                // %"]. The subject "garage door code" matches, but "garages" does not.
                val values = arrayOf(home) + terms.map { "% $it %" }.toTypedArray()
                val results = JSONArray()
                // Returns at most eight matches, most recently updated first.
                db.query("facts", arrayOf("subject", "body"), built, values, null, null, "updated DESC", "8").use { cursor ->
                    while (cursor.moveToNext()) results.put(
                        JSONObject().put("subject", cursor.getString(0)).put("body", cursor.getString(1)),
                    )
                }
                if (operation == "forget") {
                    // Forget deletes only when exactly one subject matches; zero matches still
                    // return ok with a not-found detail.
                    require(results.length() <= 1) {
                        "More than one item matches. Say the full item name to forget it."
                    }
                    val removed = if (results.length() == 1) {
                        db.delete("facts", "home=? AND subject=?", arrayOf(home, results.getJSONObject(0).getString("subject")))
                    } else {
                        0
                    }
                    return JSONObject().put("ok", true)
                        .put("detail", if (removed > 0) "Forgot that item." else "I have no saved fact about that item.")
                }
                val result = JSONObject().put("ok", true).put("facts", results)
                // With no matches, the reply lists up to 128 stored subjects, newest first, in
                // place of facts.
                if (results.length() == 0) {
                    val all = JSONArray()
                    db.query("facts", arrayOf("subject"), "home=?", arrayOf(home), null, null, "updated DESC", "128").use { cursor ->
                        while (cursor.moveToNext()) all.put(cursor.getString(0))
                    }
                    result.put("subjects", all)
                }
                return result
            }
        }
    }
}
