/*
 * show merges each incoming message into its conversation's entry in the Prefs key chat_pending.
 * It keeps only the last six lines and thirty conversations, then rebuilds that conversation's
 * notification and the group summary from the stored state. Prefs reads and writes happen inside
 * synchronized(this), so overlapping show, clear and pending calls do not lose each other's
 * updates; notifications are posted outside the lock. clear and dismiss remove stored entries and
 * rebuild the summary, which cancels itself when nothing is pending.
 */
package vn.lordetro.chat

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thông báo tin nhắn của khách: mỗi hội thoại một thông báo (tag "c-<cid>", id 1) gom các tin
 * chưa xem, có Trả lời / Đã đọc ngay trên thông báo, cộng một thông báo tóm tắt (tag "summary",
 * id 2) với "Đã đọc tất cả". Các tin đang treo được nhớ trong Prefs (ReplyReceiver có thể chạy
 * ở tiến trình mới) cho tới khi đọc / trả lời / vuốt bỏ.
 */
object ChatNotif {
    private const val KEY = "chat_pending"     // {cid: {p: pid, t: title, v: vip, m: [[ts, text], …]}}
    /**
     * Lines kept per conversation; older lines are dropped from the front.
     */
    private const val MAX_LINES = 6
    /**
     * Conversations kept in total; the least recently updated one is evicted first.
     */
    private const val MAX_CONVS = 30
    private const val GROUP = "hvsc-msg"

    /** Conversation open in the native chat ("" = none): its messages are not notified. */
    @Volatile private var openCid = ""

    fun setOpenCid(cid: String) { openCid = cid }

    fun show(c: Context, data: Map<String, String>) {
        // A message without a conversation id is dropped.
        val cid = data["conversation_id"]?.takeIf { it.isNotEmpty() } ?: return
        if (cid == openCid) return
        if (!NotifPrefs.on(c, "msg")) return
        val pid = data["property_id"] ?: ""
        // Websites the user muted on this device.
        if (pid in NotifPrefs.propsOff(c)) return
        // Nothing is stored when the app cannot post, so pending only lists conversations that
        // were actually notified.
        if (!Notifier.canPost(c)) return
        val title = (data["title"] ?: data["name"])?.takeIf { it.isNotBlank() } ?: "Khách"
        val text = data["body"]?.takeIf { it.isNotBlank() } ?: "[Tệp đính kèm]"
        // A missing or non-numeric ts falls back to the current time.
        val ts = data["ts"]?.toLongOrNull() ?: System.currentTimeMillis()
        val all = synchronized(this) {
            val all = load(c)
            val o = all.optJSONObject(cid) ?: JSONObject()
            val m = o.optJSONArray("m") ?: JSONArray()
            m.put(JSONArray().put(ts).put(text))
            // For example, a seventh line removes index 0 and leaves the newest six.
            while (m.length() > MAX_LINES) m.remove(0)
            // An empty property id keeps the one stored earlier. The title and VIP flag always
            // come from the latest message.
            o.put("p", pid.ifEmpty { o.optString("p") }).put("t", title).put("v", data["vip"] == "1").put("m", m)
            all.remove(cid); all.put(cid, o)    // newest last
            // keys().next() is the least recently updated conversation, so the thirty-first
            // removes one stored entry. Only its stored lines go; nothing is cancelled here.
            while (all.length() > MAX_CONVS) all.remove(all.keys().next())
            save(c, all); all
        }
        // The entry was just written under the lock, so getJSONObject finds it.
        post(c, cid, all.getJSONObject(cid))
        summary(c, all)
    }

    /** cid → pid of every conversation with a message notification still pending. */
    fun pending(c: Context): Map<String, String> = synchronized(this) {
        val all = load(c)
        // A conversation without a stored p maps to an empty string.
        all.keys().asSequence().associateWith { all.optJSONObject(it)?.optString("p").orEmpty() }
    }

    /** Forgets the pending messages of [cid] (the notification itself is the caller's). */
    fun clear(c: Context, cid: String) {
        val all = synchronized(this) {
            val all = load(c)
            // An unknown cid returns early without saving or rebuilding the summary.
            if (all.remove(cid) == null) return
            save(c, all); all
        }
        summary(c, all)
    }

    /** The conversation is being read in the app: drop its notification too. */
    fun dismiss(c: Context, cid: String) {
        // Same tag and id 1 that post uses for the conversation's notification.
        NotificationManagerCompat.from(c).cancel("c-$cid", 1)
        clear(c, cid)
    }

    private fun load(c: Context): JSONObject =
        try { JSONObject(Prefs.str(c, KEY) ?: "{}") } catch (_: Exception) { JSONObject() }

    /**
     * An empty map removes the key instead of storing an empty object.
     */
    private fun save(c: Context, o: JSONObject) = Prefs.setStr(c, KEY, if (o.length() == 0) null else o.toString())

    /**
     * FLAG_UPDATE_CURRENT with the same code replaces an earlier intent's extras, so codes come
     * from per-conversation tags to keep each conversation's intents apart.
     */
    private fun pi(c: Context, code: Int, i: Intent, activity: Boolean = false): PendingIntent {
        val f = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return if (activity) PendingIntent.getActivity(c, code, i, f) else PendingIntent.getBroadcast(c, code, i, f)
    }

    /**
     * route goes after #/; for example, chat/42?p=7 gives APP_URL?n=<now>#/chat/42?p=7, which
     * MainActivity.convOf parses back into (7, 42).
     */
    private fun open(c: Context, code: Int, route: String) = pi(c, code,
        Intent(c, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(APP_URL + "?n=" + System.currentTimeMillis() + "#/" + route))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP), true)

    private fun lines(o: JSONObject): List<Pair<Long, String>> {
        val m = o.optJSONArray("m") ?: return emptyList()
        // Malformed lines are skipped. Each pair is (timestamp, text), in stored order.
        return (0 until m.length()).mapNotNull { i -> m.optJSONArray(i)?.let { it.optLong(0) to it.optString(1) } }
    }

    private fun post(c: Context, cid: String, o: JSONObject) {
        val tag = "c-$cid"
        val pid = o.optString("p")
        val vip = o.optBoolean("v")
        val name = (if (vip) "VIP · " else "") + o.optString("t")
        val msgs = lines(o)
        val hide = NotifPrefs.hide(c)
        val count = "${msgs.size} tin nhắn mới"
        // VIP conversations post on the VIP channel, others on the normal message channel.
        val b = NotificationCompat.Builder(c, if (vip) CH_VIP else CH_MSGS)
            .setSmallIcon(R.drawable.ic_stat).setColor(0xFFD0161C.toInt())
            .setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setGroup(GROUP).setNumber(msgs.size)
            .setWhen(msgs.lastOrNull()?.first ?: System.currentTimeMillis())
            .setContentIntent(open(c, tag.hashCode(), "chat/$cid" + (if (pid.isNotEmpty()) "?p=$pid" else "")))
            .setDeleteIntent(pi(c, ("x$tag").hashCode(),
                Intent(c, ReplyReceiver::class.java).setAction(ReplyReceiver.ACTION_DISMISS).putExtra("cid", cid)))
        if (hide) {
            // Hidden content: neither the customer's name nor the text.
            b.setContentTitle("Tin nhắn mới").setContentText(count)
        } else {
            // Keyed by cid, so all lines are grouped as one sender.
            val who = Person.Builder().setName(name).setKey(cid).build()
            // The user's own side is labelled Bạn; every stored line is added as a message from
            // the customer.
            val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Bạn").build())
            msgs.forEach { (t, x) -> style.addMessage(x, t, who) }
            b.setContentTitle(name).setContentText(msgs.lastOrNull()?.second ?: "").setStyle(style)
            if (NotifPrefs.lockHide(c)) {
                // On the lock screen only the generic version shows.
                b.setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPublicVersion(
                    NotificationCompat.Builder(c, if (vip) CH_VIP else CH_MSGS).setSmallIcon(R.drawable.ic_stat)
                        .setContentTitle("Tin nhắn mới").setContentText(count).build())
            }
        }
        // Reply and read actions need a property id, so conversations without one get none.
        if (pid.isNotEmpty()) Notifier.addReplyActions(c, b, cid, pid, tag, o.optString("t"))
        try { NotificationManagerCompat.from(c).notify(tag, 1, b.build()) } catch (_: SecurityException) {}
    }

    /** The group's summary with "read all"; gone once nothing is pending. */
    private fun summary(c: Context, all: JSONObject) {
        val nm = NotificationManagerCompat.from(c)
        // Nothing pending: the summary is removed and not rebuilt.
        if (all.length() == 0) { nm.cancel("summary", 2); return }
        val hide = NotifPrefs.hide(c)
        val style = NotificationCompat.InboxStyle()
        var total = 0
        for (cid in all.keys()) {
            val o = all.optJSONObject(cid) ?: continue
            val msgs = lines(o); total += msgs.size
            // Each conversation gives one line: title and last text, or only a count when content
            // is hidden.
            style.addLine(if (hide) "${msgs.size} tin nhắn mới" else o.optString("t") + ": " + (msgs.lastOrNull()?.second ?: ""))
        }
        val head = "$total tin nhắn mới · ${all.length()} hội thoại"
        style.setBigContentTitle(head)
        // A fixed request code, so every summary shares one read-all intent.
        val readAll = pi(c, "readall".hashCode(), Intent(c, ReplyReceiver::class.java).setAction(ReplyReceiver.ACTION_READ_ALL))
        val n = NotificationCompat.Builder(c, CH_MSGS)
            .setSmallIcon(R.drawable.ic_stat).setColor(0xFFD0161C.toInt())
            .setContentTitle(head).setStyle(style)
            .setGroup(GROUP).setGroupSummary(true)
            // The conversation's own notification alerts; the summary stays quiet.
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN).setOnlyAlertOnce(true)
            .setAutoCancel(true).setContentIntent(open(c, "summary".hashCode(), "inbox"))
            .addAction(NotificationCompat.Action.Builder(R.drawable.ic_chat, "Đã đọc tất cả", readAll)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setShowsUserInterface(false).build())
            .build()
        try { nm.notify("summary", 2, n) } catch (_: SecurityException) {}
    }
}
