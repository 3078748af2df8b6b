/*
 * Wraps the chat admin HTTP API for one selected website id (pid). Each public method runs its
 * work through run, which gets the session cookie from Api.withSession, turns IOException into
 * Rs.Net and other exceptions into Rs.Err, and posts the Rs result to the main looper. Every POST,
 * PATCH and DELETE goes through mut, or through upload's own copy of that logic, which adds a CSRF
 * token cached for four minutes and retries once if the server reports the token invalid. Request
 * paths embed pid, so it must be non-empty first: it comes from saved prefs, init or setPid.
 * Conversation lists and details are also written to Store, and file upload and download use
 * HttpURLConnection directly instead of Api.req.
 */
package vn.lordetro.chat.nat

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import vn.lordetro.chat.Api
import vn.lordetro.chat.Prefs

/**
 * Repository: gọi API qua `Api` + cache offline trong `Store`.
 * Callback báo về main thread qua Handler.
 */
class Repo(ctx: Context) {
    /**
     * The application context is kept rather than the given one, so a Repo never holds an Activity
     * alive.
     */
    val app: Context = ctx.applicationContext
    private val main = Handler(Looper.getMainLooper())
    val store = Store.get(app)

    /**
     * Falls back to the saved "ws" choice, then to empty; an empty pid makes init query the
     * server.
     */
    @Volatile var pid: String = Prefs.str(app, "nat_pid") ?: Prefs.str(app, "ws") ?: ""
    @Volatile var myId: String = Prefs.str(app, "me_id") ?: ""
    /**
     * A var property already gets a JVM setter named setPid(String), so this method needs another
     * JVM name to avoid a signature clash; it also persists the value.
     */
    @JvmName("savePid") fun setPid(p: String) { pid = p; Prefs.setStr(app, "nat_pid", p) }

    /**
     * Every result reaches cb on the main looper, even when work ran on another thread.
     */
    private fun <T> post(cb: (Rs<T>) -> Unit, r: Rs<T>) { main.post { cb(r) } }

    /** Chạy [work] với cookie phiên rồi báo kết quả về main thread. */
    private fun <T> run(cb: (Rs<T>) -> Unit, work: (String) -> Rs<T>) {
        // A null cookie means no usable session, reported as Rs.Auth without running work; any
        // exception thrown by work is caught here, so callers only ever see an Rs.
        Api.withSession { ck ->
            if (ck == null) post(cb, Rs.Auth)
            else {
                val r = try { work(ck) } catch (e: IOException) { Rs.Net }
                          catch (e: Exception) { Rs.Err(0, e.javaClass.simpleName) }
                post(cb, r)
            }
        }
    }

    /**
     * Example: a 500 with no error.message gives Rs.Err(500, the fallback text carrying the code);
     * 401 always maps to Rs.Auth whatever the body says.
     */
    private fun err(r: Api.Res): Rs<Nothing> = when {
        r.code == 401 -> Rs.Auth
        else -> Rs.Err(r.code, r.json?.optJSONObject("error")?.optString("message").orEmpty()
            .ifEmpty { "Lỗi máy chủ (${r.code})." })
    }

    /** Token CSRF được giữ lại 4 phút. */
    @Volatile private var csrfTok: String? = null
    /**
     * The token is reused while under 240_000 ms (4 minutes) old; after that the next csrf call
     * fetches a new one.
     */
    @Volatile private var csrfAt: Long = 0
    private fun csrf(ck: String): String? {
        val t = csrfTok
        if (t != null && System.currentTimeMillis() - csrfAt < 240_000) return t
        // A failed fetch leaves the old cache untouched and yields null, which callers report as
        // Rs.Net.
        val fresh = Api.csrf(ck) ?: return null
        csrfTok = fresh; csrfAt = System.currentTimeMillis()
        return fresh
    }

    /** Mọi POST/PATCH/DELETE phải kèm X-CSRF-Token. */
    private fun mut(ck: String, method: String, path: String, body: JSONObject?): Api.Res? {
        // A null return here means no request was sent at all.
        val tk = csrf(ck) ?: return null   // lấy CSRF lỗi/mạng → coi như null (Net)
        val r = Api.req(method, path, ck, body, tk)
        // Only this exact error code triggers the retry: the cache is cleared so csrf fetches
        // fresh, and the request is repeated once. If the refetch fails, the original 403 is
        // returned so err reports it.
        if (r.code == 403 && r.json?.optJSONObject("error")?.optString("code") == "auth.csrf_invalid") {
            csrfTok = null; val t2 = csrf(ck) ?: return r
            return Api.req(method, path, ck, body, t2)
        }
        return r
    }

    // ---- Khởi tạo: chọn website (ưu tiên website đã lưu, không thì website đầu tiên) + id user của mình ----
    fun init(cb: (Rs<String>) -> Unit) {
        // Fast path: cb is called directly on the caller's thread, not posted to main, when both
        // ids are already known.
        if (pid.isNotEmpty() && myId.isNotEmpty()) { cb(Rs.Ok(pid)); return }
        run(cb) { ck ->
            val r = Api.req("GET", "me", ck)
            if (r.code != 200) return@run err(r)
            val d = r.json?.optJSONObject("data") ?: return@run Rs.Err(0, "Không đọc được tài khoản.")
            // The user id and the lowercased email are saved even if the later website choice
            // fails.
            myId = d.optJSONObject("user")?.optString("id").orEmpty(); Prefs.setStr(app, "me_id", myId)
            Prefs.setStr(app, "me_email", d.optJSONObject("user")?.optString("email").orEmpty().lowercase())
            val props = d.optJSONArray("properties")
            var chosen = ""
            val want = Prefs.str(app, "ws") ?: ""
            // Keeps the saved "ws" id only if it is still among the account's properties;
            // otherwise the first property is used below.
            for (i in 0 until (props?.length() ?: 0)) {
                val id = props!!.optJSONObject(i)?.optString("id").orEmpty()
                if (id == want) chosen = id
            }
            if (chosen.isEmpty() && (props?.length() ?: 0) > 0) chosen = props!!.optJSONObject(0)?.optString("id").orEmpty()
            // An account with no properties, or whose first property has no id, ends here with pid
            // unchanged.
            if (chosen.isEmpty()) return@run Rs.Err(0, "Tài khoản chưa có website nào.")
            pid = chosen; Prefs.setStr(app, "nat_pid", chosen)
            Rs.Ok(chosen)
        }
    }

    // ---- Hội thoại (cache + mạng) ----
    fun list(f: Filter, page: Int, cb: (Rs<Page>) -> Unit) {
        run(cb) { ck ->
            val r = Api.req("GET", "p/$pid/conversations?" + f.params(page), ck)
            if (r.code != 200) return@run err(r)
            val arr = r.json?.optJSONArray("data"); val meta = r.json?.optJSONObject("meta")
            val list = Conv.list(arr)
            store.saveConvs(pid, list)
            // If meta exists but lacks "total", optInt gives 0; list.size is used only when meta
            // is absent entirely.
            Rs.Ok(Page(list, meta?.optInt("page", page) ?: page, meta?.optInt("total") ?: list.size,
                meta?.optInt("unread_total") ?: 0, meta?.optInt("sms_unread") ?: 0, meta?.optJSONObject("sms")))
        }
    }

    /**
     * afterSeq is sent as after_seq so only messages after that sequence number are requested.
     */
    fun detail(cid: String, afterSeq: Int, cb: (Rs<ConvDetail>) -> Unit) {
        run(cb) { ck ->
            val r = Api.req("GET", "p/$pid/conversations/$cid?after_seq=$afterSeq", ck, null, null, 15000)
            if (r.code != 200) return@run err(r)
            val d = r.json?.optJSONObject("data") ?: return@run Rs.Err(0, "Dữ liệu trống.")
            val co = d.optJSONObject("conversation") ?: return@run Rs.Err(0, "Dữ liệu trống.")
            var conv = Conv.from(co)
            co.optJSONObject("sms")?.let {   // bổ sung class/reason SMS từ conversation.sms
                // optString with the current value as default overrides smsClass and smsReason
                // only for keys present in conversation.sms.
                conv = conv.copy(smsClass = it.optString("class", conv.smsClass), smsReason = it.optString("reason", conv.smsReason)) }
            val msgs = Msg.list(d.optJSONArray("messages"))
            val os = HashMap<String, Pair<String, String>>()
            val arr = d.optJSONArray("out_status")
            for (i in 0 until (arr?.length() ?: 0)) arr!!.optJSONObject(i)?.let {
                // Maps message id to (out_status, out_error); a JSON null error becomes "" rather
                // than the text "null" that optString would return.
                os[it.optString("id")] = it.optString("out_status") to (if (it.isNull("out_error")) "" else it.optString("out_error"))
            }
            store.saveConvs(pid, listOf(conv))
            store.saveMsgs(pid, cid, msgs)
            Rs.Ok(ConvDetail(conv, msgs, co.optJSONObject("channel_info"),
                co.optJSONObject("sms"), os, co.optJSONObject("contact"), d.optJSONObject("visitor")))
        }
    }

    /**
     * Store is marked read before the request and cb is a no-op, so the local state changes even
     * if the server call fails and the outcome is discarded.
     */
    fun markRead(cid: String) {
        run<Unit>({ }) { ck -> store.markRead(pid, cid); mut(ck, "POST", "p/$pid/conversations/$cid/read", JSONObject()).let { if (it != null && it.code in 200..299) Rs.Ok(Unit) else Rs.Net } }
    }

    // ---- Gửi (kèm client_msg_id) ----
    fun send(cid: String, text: String, note: Boolean, cmid: String, cb: (Rs<Msg>) -> Unit) {
        // text is capped at 5000 characters; cmid travels as client_msg_id with the message.
        run(cb) { ck ->
            val r = mut(ck, "POST", "p/$pid/conversations/$cid/messages",
                JSONObject().put("text", text.take(5000)).put("kind", if (note) "note" else "text").put("client_msg_id", cmid))
                ?: return@run Rs.Net
            if (r.code != 200 && r.code != 201) return@run err(r)
            // A 200 or 201 without "data" still yields Rs.Ok, built from an empty JSONObject.
            Rs.Ok(Msg.from(r.json?.optJSONObject("data") ?: JSONObject()))
        }
    }

    /**
     * Any 2xx counts as success; no body is read.
     */
    fun retry(cid: String, mid: String, cb: (Rs<Unit>) -> Unit) {
        run(cb) { ck -> val r = mut(ck, "POST", "p/$pid/conversations/$cid/messages/$mid/retry", JSONObject())
            ?: return@run Rs.Net
            if (r.code in 200..299) Rs.Ok(Unit) else err(r) }
    }

    // ---- Cập nhật hội thoại (PATCH) + SMS ----
    fun patch(cid: String, body: JSONObject, cb: (Rs<Unit>) -> Unit) {
        run(cb) { ck -> val r = mut(ck, "PATCH", "p/$pid/conversations/$cid", body) ?: return@run Rs.Net
            if (r.code in 200..299) Rs.Ok(Unit) else err(r) }
    }

    /**
     * Returns the server's action_id (empty if missing), which smsUndo takes to reverse the
     * action.
     */
    fun smsAct(cid: String, act: String, cb: (Rs<String>) -> Unit) {
        run(cb) { ck -> val r = mut(ck, "POST", "p/$pid/sms-inbox/conv/$cid/$act", JSONObject()) ?: return@run Rs.Net
            if (r.code in 200..299) Rs.Ok(r.json?.optJSONObject("data")?.optString("action_id").orEmpty()) else err(r) }
    }
    fun smsUndo(actionId: String, cb: (Rs<Unit>) -> Unit) {
        run(cb) { ck -> val r = mut(ck, "POST", "p/$pid/sms-inbox/undo/$actionId", JSONObject()) ?: return@run Rs.Net
            if (r.code in 200..299) Rs.Ok(Unit) else err(r) }
    }

    // ---- Long-poll: trả (cursorMới, danh sách thay đổi) ----
    fun poll(since: String, cb: (Rs<Pair<String, List<Change>>>) -> Unit) {
        // since is URL-encoded and wait=20 is sent; the trailing 40000 argument is larger than the
        // 15000 given in detail.
        run(cb) { ck -> val r = Api.req("GET", "p/$pid/poll?since=" + java.net.URLEncoder.encode(since, "UTF-8") + "&wait=20", ck, null, null, 40000)
            if (r.code != 200) return@run err(r)
            val arr = r.json?.optJSONArray("data")
            val ch = ArrayList<Change>()
            for (i in 0 until (arr?.length() ?: 0)) arr!!.optJSONObject(i)?.let { o ->
                ch.add(Change(o.optString("id"), o.optInt("seq_last"), o.optString("status"),
                    if (o.isNull("last_msg_preview")) "" else o.optString("last_msg_preview"),
                    o.optInt("unread"), if (o.isNull("last_msg_at")) "" else o.optString("last_msg_at"),
                    o.optInt("quiet") == 1, o.has("call")))
            }
            // With no server_time the old cursor is returned, so the next poll repeats from the
            // same point.
            val newSince = r.json?.optJSONObject("meta")?.optString("server_time").orEmpty().ifEmpty { since }
            Rs.Ok(newSince to ch)
        }
    }

    // ============ FILE ============
    /** Gửi file (multipart) trực tiếp bằng HttpURLConnection, không qua Api.req. */
    private fun postFile(name: String, mime: String, bytes: ByteArray, caption: String, cmid: String, cid: String, ck: String, tk: String): Api.Res {
        // A blank mime falls back to application/octet-stream; the caption is added only when not
        // blank, capped at 5000 characters.
        val m = ChatHelper.Multipart()
            .file("file", name, mime.ifBlank { "application/octet-stream" }, bytes)
        if (caption.isNotBlank()) m.field("text", caption.take(5000))
        m.field("client_msg_id", cmid)
        val c = (URL("https://portal.example/api/admin/p/$pid/conversations/$cid/files").openConnection() as HttpURLConnection)
        try {
            c.requestMethod = "POST"; c.connectTimeout = 8000; c.readTimeout = 60000
            // Redirects are not followed, so a redirect comes back as its own status code and JSON
            // parsing is attempted on its body.
            c.doOutput = true; c.instanceFollowRedirects = false
            c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("Cookie", ck)
            c.setRequestProperty("X-CSRF-Token", tk)   // POST cần token CSRF
            c.setRequestProperty("Content-Type", m.contentType)
            // The whole body is built in memory first so its exact length can be declared for
            // fixed-length streaming.
            val body = m.bytes(); c.setFixedLengthStreamingMode(body.size)
            c.outputStream.use { it.write(body) }
            val code = c.responseCode
            val txt = try {
                // Codes 400 and up carry their body on errorStream; unreadable or non-JSON bodies
                // give a null json, not an exception.
                val stream = if (code < 400) c.inputStream else c.errorStream
                stream?.bufferedReader()?.use { it.readText() }
            } catch (e: Exception) { null }
            val json = if (txt.isNullOrEmpty()) null else try { JSONObject(txt) } catch (e: Exception) { null }
            return Api.Res(code, json)
        } finally { c.disconnect() }
    }

    /** Gửi file (+caption) dạng multipart; tối đa 10 MB. */
    fun upload(cid: String, name: String, mime: String, data: ByteArray, caption: String, cmid: String, cb: (Rs<Msg>) -> Unit) {
        // Same single CSRF retry as mut, repeated here because postFile takes the token directly.
        run(cb) { ck ->
            if (data.size > MAX_FILE) return@run Rs.Err(413, "Tệp quá lớn (tối đa 10 MB).")
            val tk = csrf(ck) ?: return@run Rs.Net
            var r = postFile(name, mime, data, caption, cmid, cid, ck, tk)
            if (r.code == 403 && r.json?.optJSONObject("error")?.optString("code") == "auth.csrf_invalid") {
                // If the token refetch fails, the original 403 response is reported through err.
                csrfTok = null; r = postFile(name, mime, data, caption, cmid, cid, ck, csrf(ck) ?: return@run err(r))
            }
            if (r.code != 200 && r.code != 201) return@run err(r)
            Rs.Ok(Msg.from(r.json?.optJSONObject("data") ?: JSONObject()))
        }
    }

    /** Tải bytes file (kèm cookie phiên khi tải từ portal); trả null nếu lỗi hoặc độ dài khai báo vượt [max]. */
    fun fetchBytes(path: String, max: Int = 6_000_000): ByteArray? {
        // Blocks the calling thread: the latch waits for the session callback to finish, for at
        // most 25 seconds.
        var out: ByteArray? = null
        val latch = java.util.concurrent.CountDownLatch(1)
        Api.withSession { ck -> try {
            if (ck != null) {
                // Paths not starting with "http" are treated as portal-relative and prefixed with
                // the portal base URL.
                val u = URL(if (path.startsWith("http")) path else "https://portal.example$path")
                val c = (u.openConnection() as HttpURLConnection)
                try { c.connectTimeout = 6000; c.readTimeout = 15000
                    // The session cookie is only attached when the URL is the portal over HTTPS on
                    // the default port, so it is not sent to other hosts.
                    if (isPortal(u)) c.setRequestProperty("Cookie", ck)
                    // contentLengthLong is -1 when no length is declared, which passes the max
                    // check, so the limit only applies to declared lengths; non-200 responses
                    // leave out null.
                    if (c.responseCode == 200 && c.contentLengthLong <= max) out = c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
            }
        } catch (e: Exception) {} finally { latch.countDown() } }
        // After a timeout this returns whatever out holds at that moment, usually null; every
        // exception inside was swallowed, so failure is only signalled by null.
        latch.await(25, java.util.concurrent.TimeUnit.SECONDS)
        return out
    }

    /**
     * Example: https on the portal host at port 443 or with no port is true; http, another host or
     * port 8443 is false.
     */
    private fun isPortal(u: URL): Boolean =
        u.protocol.equals("https", ignoreCase = true) && u.host.equals("portal.example", ignoreCase = true) &&
            (u.port == -1 || u.port == u.defaultPort)

    // ====== Mẫu trả lời nhanh (shortcuts) ======
    fun shortcuts(cb: (Rs<List<Shortcut>>) -> Unit) {
        run(cb) { ck -> val r = Api.req("GET", "p/$pid/shortcuts", ck)
            if (r.code != 200) err(r) else Rs.Ok(ChatHelper.shortcuts(r.json?.optJSONArray("data"))) }
    }
    fun renderShortcut(id: String, cid: String, fallback: String, cb: (Rs<String>) -> Unit) {
        run(cb) { ck -> val r = mut(ck, "POST", "p/$pid/shortcuts/$id/render", JSONObject().put("conversation_id", cid))
            ?: return@run Rs.Ok(fallback)
            if (r.code in 200..299) Rs.Ok(r.json?.optJSONObject("data")?.optString("body").orEmpty().ifEmpty { fallback })
            else err(r) }
    }

    // ====== CALLBACK + GỌI THOẠI HỖ TRỢ ======
    fun callState(cid: String, cb: (Rs<Pair<List<CallTask>, InviteState?>>) -> Unit) {
        run(cb) { ck ->
            val cbR = Api.req("GET", "p/$pid/voice/callbacks", ck)
            // Only a 401 on the first request aborts; any other failure gives an empty task list,
            // and a failed invite-state request gives a null invite, still wrapped in Rs.Ok.
            if (cbR.code == 401) return@run Rs.Auth
            val tasks = if (cbR.code == 200) ChatHelper.parseCallbacks(cbR.json?.optJSONArray("data"), cid) else emptyList()
            val inR = Api.req("GET", "p/$pid/voice/invite/state?conversation_id=" + java.net.URLEncoder.encode(cid, "UTF-8"), ck)
            val inv = if (inR.code == 200) ChatHelper.parseInvite(inR.json?.optJSONObject("data")) else null
            Rs.Ok(tasks to inv)
        }
    }
    fun invite(cid: String, cb: (Rs<Unit>) -> Unit) {
        run(cb) { ck -> val r = mut(ck, "POST", "p/$pid/voice/invite", JSONObject().put("conversation_id", cid))
            ?: return@run Rs.Net
            if (r.code in 200..299) Rs.Ok(Unit) else err(r) }
    }
    fun callbackDone(tid: String, cb: (Rs<Unit>) -> Unit) {
        run(cb) { ck -> val r = mut(ck, "POST", "p/$pid/voice/callbacks/$tid/done", JSONObject())
            ?: return@run Rs.Net
            if (r.code in 200..299) Rs.Ok(Unit) else err(r) }
    }

    // ====== LỊCH SỬ CUỘC GỌI ======
    fun calls(filter: String, before: String?, cb: (Rs<List<CallRow>>) -> Unit) {
        run(cb) { ck -> val r = Api.req("GET", "p/$pid/calls?" + CallDialHelper.callParams(filter, before), ck)
            if (r.code != 200) return@run err(r)
            val arr = r.json?.optJSONArray("data")
            // Only the first page of the "all" filter is cached in Prefs, as the raw JSON array
            // string keyed by pid.
            if (before == null && filter == "all" && arr != null) Prefs.setStr(app, "calls_cache_$pid", arr.toString())
            Rs.Ok(CallDialHelper.parseCalls(arr)) }
    }

    // ====== SOẠN MẪU ======
    fun createShortcut(code: String, title: String, body: String, cb: (Rs<Unit>) -> Unit) {
        // Title and body are trimmed and the code passes through CallDialHelper.shortcutCode;
        // scope "user" is only set on creation.
        run(cb) { ck -> val r = mut(ck, "POST", "p/$pid/shortcuts",
            JSONObject().put("code", CallDialHelper.shortcutCode(code)).put("title", title.trim())
                .put("body", body.trim()).put("scope", "user")) ?: return@run Rs.Net
            if (r.code in 200..299) Rs.Ok(Unit) else err(r) }
    }
    fun updateShortcut(id: String, code: String, title: String, body: String, cb: (Rs<Unit>) -> Unit) {
        run(cb) { ck -> val r = mut(ck, "PATCH", "p/$pid/shortcuts/$id",
            JSONObject().put("code", CallDialHelper.shortcutCode(code)).put("title", title.trim()).put("body", body.trim()))
            ?: return@run Rs.Net
            if (r.code in 200..299) Rs.Ok(Unit) else err(r) }
    }
    fun deleteShortcut(id: String, cb: (Rs<Unit>) -> Unit) {
        // DELETE is sent with a null body.
        run(cb) { ck -> val r = mut(ck, "DELETE", "p/$pid/shortcuts/$id", null) ?: return@run Rs.Net
            if (r.code in 200..299) Rs.Ok(Unit) else err(r) }
    }

    // ====== LỊCH SỬ CUỘC TRÒ CHUYỆN THEO KHÁCH ======
    fun contactHistory(contactId: String, cb: (Rs<List<Conv>>) -> Unit) {
        run(cb) { ck ->
            val r = Api.req("GET", "p/$pid/conversations?contact=" + java.net.URLEncoder.encode(contactId, "UTF-8") +
                    "&folder=all&view=all&limit=21", ck)
            if (r.code != 200) err(r) else Rs.Ok(Conv.list(r.json?.optJSONArray("data")))
        }
    }

    // ====== LỊCH SỬ PHIÊN DUYỆT WEB ======
    fun pageViews(visitorId: String, cb: (Rs<List<PageView>>) -> Unit) {
        run(cb) { ck ->
            val r = Api.req("GET", "p/$pid/monitor/visitors/" +
                    java.net.URLEncoder.encode(visitorId, "UTF-8") + "/history", ck)
            // Pages are read from data.pages; a missing array is passed through to
            // CustomerHelper.parsePages as null.
            if (r.code != 200) err(r) else Rs.Ok(CustomerHelper.parsePages(r.json?.optJSONObject("data")?.optJSONArray("pages")))
        }
    }

    // ====== GỬI TIN NHẮN SMS CHỦ ĐỘNG ======
    fun smsQuickInfo(ref: SmsRef, cb: (Rs<SmsQuickInfo>) -> Unit) {
        // The query string is appended only when ref is not empty.
        run(cb) { ck -> val r = Api.req("GET", "p/$pid/sms/quick-info" + if (ref.isEmpty) "" else "?" + ref.query(), ck)
            if (r.code != 200) return@run err(r)
            SmsQuickHelper.parseInfo(r.json?.optJSONObject("data"))?.let { Rs.Ok(it) } ?: Rs.Err(0, "Không đọc được cấu hình gửi SMS.") }
    }
    fun smsQuickSend(body: JSONObject, cb: (Rs<SmsItem>) -> Unit) {
        run(cb) { ck -> val r = mut(ck, "POST", "p/$pid/sms/quick", body) ?: return@run Rs.Net
            // 202 is accepted alongside 200; a null parse of the returned item becomes Rs.Err(0,
            // ...).
            if (r.code != 200 && r.code != 202) return@run err(r)
            SmsQuickHelper.parseItem(r.json?.optJSONObject("data"))?.let { Rs.Ok(it) } ?: Rs.Err(0, "Phản hồi trống.") }
    }
    fun smsQuickStatus(id: String, cb: (Rs<SmsItem>) -> Unit) {
        // Fetches the current state of a quick SMS by id, parsed the same way as smsQuickSend's
        // reply.
        run(cb) { ck -> val r = Api.req("GET", "p/$pid/sms/quick/$id", ck)
            if (r.code != 200) return@run err(r)
            SmsQuickHelper.parseItem(r.json?.optJSONObject("data"))?.let { Rs.Ok(it) } ?: Rs.Err(0, "Phản hồi trống.") }
    }
}
