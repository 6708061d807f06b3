/*
 * Stores household chat in SQLite, partitioned by home: messages, per-recipient delivery receipts,
 * a retry queue of outgoing jobs, and tombstones for deleted ids. send writes a message, one
 * QUEUED receipt and one MESSAGE job per recipient; callers then take due jobs from jobs and
 * report each outcome through attempt, completed or defer, while receipt and markRead move state
 * along. Every public method is synchronized on the instance, and multi-table changes run inside
 * tx so they commit or roll back together.
 */
package home.garrizo

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

class ChatStore(c: Context, database: String = "household-chat.db") : SQLiteOpenHelper(c, database, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE messages(home TEXT,id TEXT,conversation TEXT,created INTEGER,envelope TEXT,incoming INTEGER,seen INTEGER,PRIMARY KEY(home,id))")
        db.execSQL("CREATE INDEX chat_history ON messages(home,conversation,created,id)")
        db.execSQL("CREATE TABLE receipts(home TEXT,id TEXT,endpoint TEXT,state TEXT,PRIMARY KEY(home,id,endpoint))")
        // kind is part of the key, so one message can hold both a MESSAGE and a READ job for the
        // same endpoint.
        db.execSQL("CREATE TABLE jobs(home TEXT,id TEXT,endpoint TEXT,kind TEXT,attempts INTEGER,next_at INTEGER,born INTEGER,PRIMARY KEY(home,id,endpoint,kind))")
        db.execSQL("CREATE TABLE deleted(home TEXT,id TEXT,seen INTEGER,created INTEGER,PRIMARY KEY(home,id))")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    /**
     * Only String, Long and Int are accepted; anything else, Boolean included, throws, which is
     * why callers pass flags as 1 or 0.
     */
    private fun values(vararg items: Pair<String, Any>) = ContentValues().apply { items.forEach { (key, value)-> when(value){is String->put(key,value);is Long->put(key,value);is Int->put(key,value);else->error("Invalid value")} } }
    /**
     * A throw inside block skips setTransactionSuccessful, so endTransaction rolls back; a failed
     * limit check in send therefore leaves no partial message, receipt or job.
     */
    private fun tx(block: (SQLiteDatabase) -> Unit) { val db = writableDatabase; db.beginTransaction(); try { block(db); db.setTransactionSuccessful() } finally { db.endTransaction() } }
    private fun count(db: SQLiteDatabase, table: String, home: String) = db.rawQuery("SELECT COUNT(*) FROM $table WHERE home=?", arrayOf(home)).use { it.moveToFirst();it.getInt(0) }
    private fun exists(db: SQLiteDatabase, table: String, home: String, id: String) = db.rawQuery("SELECT 1 FROM $table WHERE home=? AND id=?", arrayOf(home, id)).use { it.moveToFirst() }
    private fun insert(db: SQLiteDatabase, envelope: ChatEnvelope, self: String, incoming: Boolean) {
        // At most 10000 stored messages per home; the check throws IllegalStateException with this
        // text.
        check(count(db,"messages",envelope.home)<10000){"Chat history is full. Clear an old conversation first."}
        // Outgoing rows start with seen=1 so they never count in unread; a duplicate (home,id)
        // makes insertOrThrow throw.
        check(db.insertOrThrow("messages",null,values("home" to envelope.home,"id" to envelope.id,"conversation" to envelope.conversation(self),"created" to envelope.created,"envelope" to envelope.json().toString(),"incoming" to if(incoming)1 else 0,"seen" to if(incoming)0 else 1))!=-1L)
    }
    /**
     * next_at 0 makes the job due at once; CONFLICT_IGNORE keeps an existing job's attempts
     * instead of resetting them.
     */
    private fun job(db: SQLiteDatabase,home:String,id:String,endpoint:String,kind:String){check(count(db,"jobs",home)<15000){"Message outbox is full"};db.insertWithOnConflict("jobs",null,values("home" to home,"id" to id,"endpoint" to endpoint,"kind" to kind,"attempts" to 0,"next_at" to 0L,"born" to System.currentTimeMillis()),SQLiteDatabase.CONFLICT_IGNORE)}
    /**
     * The 500 check runs before any insert, e.g. 498 queued jobs plus 3 recipients gives 501 and
     * throws, so nothing is stored.
     */
    @Synchronized
    fun send(envelope: ChatEnvelope, self: String, recipients: Set<String>) { tx { db-> check(count(db,"jobs",envelope.home)+recipients.size<=500){"Outgoing queue is full. Wait for delivery or delete queued messages."};insert(db,envelope,self,false);recipients.forEach{endpoint->db.insertOrThrow("receipts",null,values("home" to envelope.home,"id" to envelope.id,"endpoint" to endpoint,"state" to "QUEUED"));job(db,envelope.home,envelope.id,endpoint,"MESSAGE")}} }
    /**
     * Returns true only when the envelope was newly stored; ids already stored or tombstoned are
     * ignored, and a message whose sender is self is stored as outgoing and seen.
     */
    @Synchronized
    fun receive(envelope: ChatEnvelope, self: String): Boolean { var result= false; tx { db-> if(!exists(db,"messages",envelope.home,envelope.id)&&!exists(db,"deleted",envelope.home,envelope.id)){insert(db,envelope,self,envelope.sender.participantId!= self);result= true}}; return result }
    /**
     * A receipt with no matching row is dropped via return@tx, which still commits an empty
     * transaction; DELIVERED or READ also removes the MESSAGE job so retries stop.
     */
    @Synchronized
    fun receipt(home: String, id: String, endpoint: String, state: String) { tx { db-> val current= db.rawQuery("SELECT state FROM receipts WHERE home=? AND id=? AND endpoint=?", arrayOf(home,id,endpoint)).use{if(it.moveToFirst())it.getString(0)else null}?:return@tx;db.update("receipts",values("state" to ChatDelivery.advance(current,state)),"home=? AND id=? AND endpoint=?",arrayOf(home,id,endpoint));if(state in setOf("DELIVERED","READ"))db.delete("jobs","home=? AND id=? AND endpoint=? AND kind='MESSAGE'",arrayOf(home,id,endpoint)) } }
    /**
     * Checks the live message first, then its tombstone; an id found in neither answers DELIVERED.
     */
    @Synchronized
    fun receivedState(home: String, id: String) = readableDatabase.rawQuery("SELECT seen FROM messages WHERE home=? AND id=? UNION ALL SELECT seen FROM deleted WHERE home=? AND id=? LIMIT 1",arrayOf(home,id,home,id)).use{if(it.moveToFirst()&&it.getInt(0)==1)"READ"else"DELIVERED"}
    @Synchronized
    fun envelope(home: String, id: String)=readableDatabase.rawQuery("SELECT envelope FROM messages WHERE home=? AND id=?",arrayOf(home,id)).use{if(it.moveToFirst())ChatEnvelope.parse(JSONObject(it.getString(0)))else null}
    /**
     * Rows are fetched newest first so the limit keeps the latest ones, then reversed to oldest
     * first; limit is clamped to 1..10000, so 0 yields one row. Receipts are loaded per row in
     * cursor order.
     */
    @Synchronized
    fun history(home: String, conversation: String, limit:Int=200): List<ChatRow>{val rows= mutableListOf<ChatRow>();readableDatabase.query("messages",arrayOf("envelope","incoming","seen"),"home=? AND conversation=?",arrayOf(home,conversation),null,null,"created DESC,id DESC",limit.coerceIn(1,10000).toString()).use{while(it.moveToNext()){val envelope= ChatEnvelope.parse(JSONObject(it.getString(0)));val states= linkedMapOf<String,String>();readableDatabase.query("receipts",arrayOf("endpoint","state"),"home=? AND id=?",arrayOf(home,envelope.id),null,null,null).use{state->while(state.moveToNext())states[state.getString(0)]=state.getString(1)};rows += ChatRow(envelope, conversation, it.getInt(1)==1, it.getInt(2)==1, states)}};return rows.reversed()}
    /**
     * Conversations without unread incoming messages are absent from the map, not zero.
     */
    @Synchronized
    fun unread(home: String): Map<String, Int>{val result= mutableMapOf<String,Int>();readableDatabase.rawQuery("SELECT conversation,COUNT(*) FROM messages WHERE home=? AND incoming=1 AND seen=0 GROUP BY conversation",arrayOf(home)).use{while(it.moveToNext())result[it.getString(0)]=it.getInt(1)};return result}
    /**
     * Finds the conversation of the newest incoming message, then takes the last incoming row of
     * its history, which sorts by the same created and id order.
     */
    @Synchronized
    fun latestIncoming(home: String): ChatRow? = readableDatabase.rawQuery("SELECT conversation FROM messages WHERE home=? AND incoming=1 ORDER BY created DESC,id DESC LIMIT 1",arrayOf(home)).use{if(it.moveToFirst())history(home,it.getString(0),1000).lastOrNull{row->row.incoming}else null}
    /**
     * Only the first 1000 ids are used and unknown ids are skipped; a READ job to the sender is
     * queued only when the update changed a row, so repeating a call queues nothing new.
     */
    @Synchronized
    fun markRead(home: String, ids: List<String>) = tx{db->ids.take(1000).forEach{id->val envelope=envelope(home,id)?:return@forEach;if(db.update("messages",values("seen" to 1),"home=? AND id=? AND incoming=1 AND seen=0",arrayOf(home,id))>0)job(db,home,id,envelope.sender.id,"READ")}}
    @Synchronized
    fun jobs(home: String, now: Long): List<ChatJob>{
        // Jobs with 96 or more attempts, or born over 604800000 ms (7 days) before now, are
        // dropped first, and an expired MESSAGE job turns its receipt FAILED only while still
        // QUEUED or SENT. Then at most 12 due jobs are returned, earliest next_at first, ties by
        // age.
        val out= mutableListOf<ChatJob>();tx{db->val expired=now-ChatDelivery.QUEUE_LIFETIME;db.rawQuery("SELECT id,endpoint,kind FROM jobs WHERE home=? AND (attempts>=? OR born<?)",arrayOf(home,"96",expired.toString())).use{while(it.moveToNext())if(it.getString(2)=="MESSAGE")db.update("receipts",values("state" to "FAILED"),"home=? AND id=? AND endpoint=? AND state IN ('QUEUED','SENT')",arrayOf(home,it.getString(0),it.getString(1)))};db.delete("jobs","home=? AND (attempts>=? OR born<?)",arrayOf(home,"96",expired.toString()));db.query("jobs",arrayOf("id","endpoint","kind","attempts"),"home=? AND next_at<=?",arrayOf(home,now.toString()),null,null,"next_at,born","12").use{while(it.moveToNext())out+=ChatJob(it.getString(0),it.getString(1),it.getString(2),it.getInt(3))}}
        return out
    }
    /**
     * The delay comes from ChatDelivery.retry of the attempt count before this increment.
     */
    @Synchronized
    fun attempt(home: String, job: ChatJob) { writableDatabase.update("jobs",values("attempts" to job.attempts+1,"next_at" to System.currentTimeMillis()+ChatDelivery.retry(job.attempts)),"home=? AND id=? AND endpoint=? AND kind=?",arrayOf(home,job.id,job.endpoint,job.kind)) }
    /**
     * Removes the job for good; receipt state is left unchanged here.
     */
    @Synchronized
    fun completed(home: String, job: ChatJob) { writableDatabase.delete("jobs","home=? AND id=? AND endpoint=? AND kind=?",arrayOf(home,job.id,job.endpoint,job.kind)) }
    /**
     * Pushes the job 15 seconds later without counting an attempt, so it never moves toward the
     * 96-attempt limit.
     */
    @Synchronized
    fun defer(home: String, job: ChatJob) { writableDatabase.update("jobs",values("next_at" to System.currentTimeMillis()+15_000),"home=? AND id=? AND endpoint=? AND kind=?",arrayOf(home,job.id,job.endpoint,job.kind)) }
    /**
     * Makes every job for the endpoint due immediately, keeping their attempt counts.
     */
    @Synchronized
    fun reconnect(home: String, endpoint: String) { writableDatabase.update("jobs",values("next_at" to 0L),"home=? AND endpoint=?",arrayOf(home,endpoint)) }
    /**
     * Returns the newest 100 envelopes of the "household" conversation, oldest first.
     */
    @Synchronized
    fun groupHistory(home: String): List<ChatEnvelope> = history(home,"household",100).map{it.envelope}
    // The tombstone in "deleted" keeps a removed message from being received again; only the newest 20000 per home are kept.
    @Synchronized
    fun delete(home: String, id: String) = tx{db->val seen=if(receivedState(home,id)=="READ")1 else 0;db.insertWithOnConflict("deleted",null,values("home" to home,"id" to id,"seen" to seen,"created" to System.currentTimeMillis()),SQLiteDatabase.CONFLICT_IGNORE);db.delete("messages","home=? AND id=?",arrayOf(home,id));db.delete("receipts","home=? AND id=?",arrayOf(home,id));db.delete("jobs","home=? AND id=? AND kind='MESSAGE'",arrayOf(home,id));db.execSQL("DELETE FROM deleted WHERE rowid IN (SELECT rowid FROM deleted WHERE home=? ORDER BY created DESC LIMIT -1 OFFSET 20000)",arrayOf(home))}
    /**
     * Ids are collected and the cursor closed before deleting; each delete runs its own
     * transaction and leaves a tombstone, so a cleared conversation is not received again.
     */
    @Synchronized
    fun clear(home: String, conversation: String) = readableDatabase.rawQuery("SELECT id FROM messages WHERE home=? AND conversation=?",arrayOf(home,conversation)).use{val ids= mutableListOf<String>();while(it.moveToNext())ids+=it.getString(0);ids}.forEach{delete(home,it)}
}
