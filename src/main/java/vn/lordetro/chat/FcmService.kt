package vn.lordetro.chat

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmService : FirebaseMessagingService() {
    override fun onNewToken(token: String) { Prefs.setToken(applicationContext, token); Registrar.sync(applicationContext, force=true) }
    override fun onMessageReceived(m: RemoteMessage) {
        val d = m.data
        when (d["type"]) {
            "call" -> {
                // Bỏ push cuộc gọi đã cũ (quá hạn đổ chuông + 15s, nhưng chưa quá 1 giờ).
                val now = System.currentTimeMillis()
                val ringMs = ((d["ttl"]?.toLongOrNull() ?: 45L) * 1000L)
                // A missing ts counts as just sent, so age is 0.
                val sent = d["ts"]?.toLongOrNull() ?: now
                val age = now - sent
                // The default ttl of 45 gives ringMs 45,000, so pushes aged between 60,000 ms and
                // 1 hour are dropped. Ages of 1 hour or more, and negative ages, pass through.
                if (age > ringMs + 15_000 && age < 3_600_000L) {
                    Log.i("KivoChat", "stale call push"); return
                }
                // This is the remaining ring time, at least 15 s. With ringMs 45,000: age 20,000
                // gives 25,000, age 40,000 gives 15,000, and a negative age gives 45,000. A ttl
                // below 15 s rings for 15 s.
                val ttl = (ringMs - maxOf(0, age)).coerceIn(15_000L, maxOf(15_000L, ringMs))
                // `isInternal`: cuộc gọi nội bộ (máy nhánh), khác cuộc gọi tới từ khách.
                val isInternal = (d["kind"] == "internal")
                // A call push without call_id is ignored entirely.
                val id = d["call_id"] ?: return
                CallInfo.fromData(id, d)    // lưu thông tin cuộc gọi trước khi đổ chuông
                val convId = d["conversation_id"] ?: ""
                val who = "${if (d["vip"]=="1") "VIP · " else ""}${(d["name"]?.takeIf{it.isNotBlank()}) ?: if (isInternal) "Máy nhánh" else "Khách"}"
                TelecomHelper.ring(applicationContext, IncomingCall(id, convId, who, d["property_id"] ?: "", d["property_name"] ?: "Kivo Chat", now+ttl, d["test"]=="1", isInternal))
            }
            "call_cancel" -> { val id = d["call_id"] ?: return; CallRegistry.cancel(applicationContext, id, d["reason"] ?: "ended"); TelecomHelper.end(id); CallInfo.forget(id) }
            "msg" -> {
                // Both early returns also skip the badge bump.
                if (MainActivity.visibleChat == "staff") return   // đang mở chat nhân viên → khỏi thông báo lặp
                if (NotifPrefs.quietNow(applicationContext)) return
                // Lưới an toàn: lỗi ở đường dựng thông báo không được kéo sập cả FCM service.
                runCatching { ChatNotif.show(applicationContext, d) }
                    .onFailure { Log.w("KivoChat", "safe[chatnotif]", it); CrashLog.note("chatnotif", it) }
                // The badge is bumped even when ChatNotif.show failed, because that failure is
                // caught above.
                Badge.bump(applicationContext)
            }
            // Câu trả lời cho khách qua FCM → thông báo kênh guest_replies (trừ khi đang mở chat khách).
            "vmsg" -> { if (MainActivity.visibleChat != "guest" && Prefs.bool(applicationContext,"guest_notif",true)) Notifier.showMessage(applicationContext, d["conversation_id"] ?: "", "", d["title"] ?: "Kivo trả lời bạn", d["body"] ?: "", "v-${d["conversation_id"] ?: ""}", "guest_replies") }
            "post_due" -> { if (NotifPrefs.on(applicationContext, "reminder")) runCatching { Social.notifyDue(applicationContext, d) }.onFailure { Log.w("KivoChat","safe[post_due]",it); CrashLog.note("post_due",it) } }
            "assign", "system", "reminder", "sla", "form" -> {
                // Update pushes go to Updater and return before the channel classification below.
                if (d["type"] == "system" && d["kind"] == "update") { if (NotifPrefs.on(applicationContext, "system")) Updater.notifyPush(applicationContext, d); return }
                // Phân loại theo type/sub: reminder + sub "sla" → sla, reminder + sub "form…" → form.
                val kind = d["type"]!!; val sub = d["sub"] ?: ""
                val nk = when { kind == "reminder" && sub == "sla" -> "sla"; kind == "reminder" && sub.startsWith("form") -> "form"; else -> kind }
                // sla và form dùng chung cờ bật/tắt "reminder".
                if (!NotifPrefs.on(applicationContext, if (nk == "sla" || nk == "form") "reminder" else nk)) return
                // Only "system" reaches the else branch.
                val chan = when(nk){"assign"->"assign";"sla"->"sla_wait";"form"->"form_new";"reminder"->"reminder";else->"system"}
                // The tag falls back from conversation_id to ts, then to empty. For example,
                // "assign-c1" means a repeat push for c1 uses the same tag.
                Notifier.showMessage(applicationContext, d["conversation_id"] ?: "", d["property_id"] ?: "", d["title"] ?: "Kivo Chat", d["body"] ?: "", "$nk-${d["conversation_id"] ?: d["ts"] ?: ""}", chan)
            }
        }
    }
}
