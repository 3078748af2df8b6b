/*
 * Caches conversations and messages per pid in one SQLite database, each row holding the object
 * serialized as JSON. Callers share one process-wide instance obtained through get. saveConvs and
 * saveMsgs upsert inside a transaction, then prune to the newest 300 conversations or 400
 * messages. convs, conv and msgs parse the JSON back and silently skip rows that fail to parse.
 */
package vn.lordetro.chat.nat

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Cache hội thoại + tin nhắn.
 */
class Store private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, "hvsc_native.db", null, 1) {

    companion object {
        @Volatile private var inst: Store? = null
        /**
         * The volatile read skips locking once set, and the second check inside synchronized stops
         * two threads from each creating a helper.
         */
        fun get(c: Context): Store = inst ?: synchronized(this) { inst ?: Store(c).also { inst = it } }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE conv(pid TEXT, id TEXT, ord INTEGER, json TEXT, PRIMARY KEY(pid,id))")
        db.execSQL("CREATE INDEX conv_ord ON conv(pid, ord DESC)")
        // Saving a message again with the same pid, cid and seq replaces the earlier row.
        db.execSQL("CREATE TABLE msg(pid TEXT, cid TEXT, seq INTEGER, json TEXT, PRIMARY KEY(pid,cid,seq))")
    }
    override fun onUpgrade(db: SQLiteDatabase, o: Int, n: Int) {
        // Any schema version change discards all cached data.
        db.execSQL("DROP TABLE IF EXISTS conv"); db.execSQL("DROP TABLE IF EXISTS msg"); onCreate(db)
    }

    /**
     * A conversation whose lastAt does not parse gets ord 0 and sorts last.
     */
    private fun ord(c: Conv): Long = Fmt.parse(c.lastAt)?.toEpochMilli() ?: 0L

    fun saveConvs(pid: String, list: List<Conv>) {
        if (list.isEmpty()) return
        writableDatabase.run {
            beginTransaction()
            try {
                for (c in list) insertWithOnConflict("conv", null, ContentValues().apply {
                    put("pid", pid); put("id", c.id); put("ord", ord(c)); put("json", c.toJson().toString())
                }, SQLiteDatabase.CONFLICT_REPLACE)
                // Only the 300 highest-ord conversations for this pid are kept, so rows just
                // inserted can be deleted again.
                execSQL("DELETE FROM conv WHERE pid=? AND id NOT IN (SELECT id FROM conv WHERE pid=? ORDER BY ord DESC LIMIT 300)", arrayOf(pid, pid))
                setTransactionSuccessful()
            } finally { endTransaction() }
        }
    }

    fun convs(pid: String, limit: Int = 300): List<Conv> {
        val out = mutableListOf<Conv>()
        readableDatabase.rawQuery("SELECT json FROM conv WHERE pid=? ORDER BY ord DESC LIMIT $limit", arrayOf(pid)).use { cur ->
            while (cur.moveToNext()) try { out.add(Conv.from(JSONObject(cur.getString(0)))) } catch (_: Exception) {}
        }
        return out
    }

    fun conv(pid: String, id: String): Conv? = readableDatabase.rawQuery(
        "SELECT json FROM conv WHERE pid=? AND id=?", arrayOf(pid, id)).use { if (it.moveToFirst()) try { Conv.from(JSONObject(it.getString(0))) } catch (_: Exception) { null } else null }

    fun saveMsgs(pid: String, cid: String, list: List<Msg>) {
        if (list.isEmpty()) return
        writableDatabase.run {
            beginTransaction()
            try {
                // Messages with seq 0 or below are never cached.
                for (m in list) if (m.seq > 0) insertWithOnConflict("msg", null, ContentValues().apply {
                    put("pid", pid); put("cid", cid); put("seq", m.seq); put("json", m.toJson().toString())
                }, SQLiteDatabase.CONFLICT_REPLACE)
                // With 450 cached messages for a conversation, the 50 lowest seq values are
                // removed.
                execSQL("DELETE FROM msg WHERE pid=? AND cid=? AND seq NOT IN (SELECT seq FROM msg WHERE pid=? AND cid=? ORDER BY seq DESC LIMIT 400)",
                    arrayOf(pid, cid, pid, cid))
                setTransactionSuccessful()
            } finally { endTransaction() }
        }
    }

    fun msgs(pid: String, cid: String): List<Msg> {
        val out = mutableListOf<Msg>()
        readableDatabase.rawQuery("SELECT json FROM msg WHERE pid=? AND cid=? ORDER BY seq", arrayOf(pid, cid)).use { cur ->
            while (cur.moveToNext()) try { out.add(Msg.from(JSONObject(cur.getString(0)))) } catch (_: Exception) {}
        }
        return out
    }

    /**
     * Does nothing if the conversation is not cached, and the rewrite also runs the 300-row
     * pruning.
     */
    fun markRead(pid: String, id: String) { conv(pid, id)?.let { saveConvs(pid, listOf(it.copy(unread = 0))) } }

    /**
     * Failures are swallowed, so callers get no signal that rows may remain.
     */
    fun clear() { try { writableDatabase.run { execSQL("DELETE FROM conv"); execSQL("DELETE FROM msg") } } catch (_: Exception) {} }
}
