/*
 * Creates the app's notification channels and posts incoming-call, missed-call and message
 * notifications, plus a top-level helper that reports a declined call. channels() has to run
 * before anything is posted, because every builder here names one of its channel ids. showCall
 * registers the call with CallRegistry and connects answer and decline to a CallStyle notification
 * through pending intents keyed on call.notifId. missedCall passes its data to showMessage, which
 * can add inline reply and mark-read actions (addReplyActions) and a dial action. Every pending
 * intent except the reply one uses piFlags.
 */
package vn.lordetro.chat

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.BroadcastReceiver
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * Once a channel exists, the system keeps the user's settings and its sound and vibration under
 * that id, so changing that behaviour takes a new id; this is also why the old "messages" channel
 * is deleted in channels().
 */
const val CH_CALLS = "calls_v1"
const val CH_MSGS = "messages_v2"
const val CH_ASSIGN = "assign"
const val CH_REMIND = "reminder"
const val CH_SLA = "sla_wait"
const val CH_FORM = "form_new"
const val CH_POST = "post_due"
const val CH_SYSTEM = "system"
const val CH_GUEST = "guest_replies"
const val CH_VIP = "vip_msgs"
const val CALL_TTL_MS = 45_000L

/** Reports a declined call to the server (skipped for test calls or without a property) and finishes the pending broadcast. */
fun decline(c: Context, call: IncomingCall, pending: BroadcastReceiver.PendingResult? = null) {
  if (!call.test && call.propId.isNotEmpty()) {
    // finish() sits in a finally block inside the session callback, so the broadcast stays pending
    // until the report is attempted. It still finishes when there is no session (s is null) or
    // when endCall throws.
    Api.withSession { s ->
      try {
        if (s != null) Api.endCall(s, call.propId, call.callId, "rejected")
      } finally {
        pending?.finish()
      }
    }
    // Returning here keeps the broadcast from being finished a second time below.
    return
  }
  pending?.finish()
}

object Notifier {

  /**
   * Registers all ten channels in one batch. Calling it again for existing ids leaves the settings
   * the user has changed in place, so it can run on every start.
   */
  fun channels(c: Context) {
    val nm = c.getSystemService(NotificationManager::class.java)
    val ring = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
    // The call channel rings with the default ringtone under ringtone audio usage, vibrates, and
    // shows full content on the lock screen.
    val calls = NotificationChannel(CH_CALLS, c.getString(R.string.ch_calls), NotificationManager.IMPORTANCE_HIGH).apply {
      description = c.getString(R.string.ch_calls_desc)
      setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), ring)
      enableVibration(true)
      vibrationPattern = longArrayOf(0, 900, 700, 900, 700, 900)
      lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
      enableLights(true); lightColor = 0xFFFF0000.toInt()
    }
    val msgs = NotificationChannel(CH_MSGS, c.getString(R.string.ch_msgs), NotificationManager.IMPORTANCE_HIGH).apply {
      description = c.getString(R.string.ch_msgs_desc)
      enableVibration(true)
    }
    // Remove the legacy messages channel.
    try { nm.deleteNotificationChannel("messages") } catch (_: Exception) {}
    // Local helper in which vibration follows importance: for example CH_REMIND (DEFAULT) and
    // CH_SYSTEM (LOW) get no vibration, while every HIGH channel vibrates.
    fun simple(id: String, name: String, desc: String, imp: Int) =
      NotificationChannel(id, name, imp).apply { description = desc; enableVibration(imp >= NotificationManager.IMPORTANCE_HIGH) }
    nm.createNotificationChannels(listOf(
      calls, msgs,
      simple(CH_ASSIGN, "Được gán cho tôi", "Hội thoại vừa được giao cho bạn", NotificationManager.IMPORTANCE_HIGH),
      simple(CH_REMIND, "Nhắc việc", "Nhắc hẹn, việc cần làm tiếp", NotificationManager.IMPORTANCE_DEFAULT),
      simple(CH_SLA, "Chờ lâu (SLA)", "Khách chờ trả lời quá thời hạn", NotificationManager.IMPORTANCE_HIGH),
      simple(CH_FORM, "Form mới", "Khách vừa gửi form / để lại thông tin", NotificationManager.IMPORTANCE_HIGH),
      simple(CH_POST, "Đến giờ đăng bài", "Nhắc đăng bài Zalo cá nhân (1 chạm)", NotificationManager.IMPORTANCE_HIGH),
      simple(CH_SYSTEM, "Hệ thống", "Bản cập nhật app, thông báo tài khoản", NotificationManager.IMPORTANCE_LOW),
      simple(CH_GUEST, "Trả lời từ Northwind", "Khi Northwind trả lời tin nhắn của bạn (chế độ khách)", NotificationManager.IMPORTANCE_HIGH),
      simple(CH_VIP, "Tin nhắn khách VIP", "Khách gắn nhãn VIP — âm báo riêng", NotificationManager.IMPORTANCE_HIGH).apply {
        // The VIP channel replaces the default sound from simple() with a bundled raw resource,
        // addressed through an android.resource URI, and gets its own vibration pattern.
        setSound(Uri.parse("android.resource://${c.packageName}/${R.raw.vip_chime}"),
          AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        vibrationPattern = longArrayOf(0, 200, 120, 200, 120, 400)
      }
    ))
  }

  /**
   * Both checks are needed. The app-level toggle can be off on any version, and from Android 13
   * the runtime POST_NOTIFICATIONS grant is also required; below 13 that permission is implied.
   */
  fun canPost(c: Context): Boolean =
    NotificationManagerCompat.from(c).areNotificationsEnabled() &&
      (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

  /** Android 14+: a full-screen call screen can only be shown when the special access is granted. */
  fun canFullScreen(c: Context): Boolean = when {
    // Before Android 14 a full-screen intent needs no special access, so the answer is always true
    // there.
    Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> true
    else -> c.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
  }

  /** Letter avatar drawn on a circular colored background (used as the caller's person icon). */
  fun letterBitmap(name: String, size: Int = 192): Bitmap {
    // The circle's radius is size/2 and its centre is the middle of the square bitmap, so it fills
    // the bitmap; the text is 46% of the side (about 88px at the default 192).
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val cv = Canvas(bmp)
    val r = size / 2f
    cv.drawCircle(r, r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD0161C.toInt() })
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = 0xFFFFFFFF.toInt(); textSize = size * 0.46f; textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    // ascent is negative, so r - (descent + ascent)/2 puts the baseline where the glyph is centred
    // vertically on r.
    cv.drawText(initial(name), r, r - (text.descent() + text.ascent()) / 2, text)
    return bmp
  }

  /**
   * Trims the name, drops a leading "Khách " prefix, and takes the first letter or digit in
   * uppercase. For example "  Khách  an" gives "A". An empty name, or one with no letter or digit,
   * gives "K".
   */
  fun initial(name: String): String {
    val clean = name.trim().removePrefix("Khách ").trim()
    val ch = clean.firstOrNull { it.isLetterOrDigit() }
    return if (ch != null) ch.uppercase() else "K"
  }

  // ---- incoming call (CallStyle full-screen) --------------------------------------------

  fun showCall(c: Context, call: IncomingCall) {
    // Milliseconds left before the call's deadline. This value is also passed to setTimeoutAfter,
    // and under 3 seconds the call is not shown at all.
    val ttl = call.deadline - System.currentTimeMillis()
    if (ttl < 3_000) { Log.i("HvscChat", "call expired"); return }
    if (!canPost(c)) {
      Log.w("HvscChat", "notifications disabled — cannot ring")
      return
    }
    // A call cancelled before it rang is dropped here; only calls that pass this check are
    // recorded with CallRegistry.shown.
    if (CallRegistry.isCancelled(call.callId)) { Log.i("HvscChat", "call already cancelled"); return }
    CallRegistry.shown(call)

    val fsIntent = call.toIntent(Intent(c, IncomingCallActivity::class.java))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
    // The three pending intents use request codes notifId, notifId+1 and notifId+2. Because the
    // codes differ, FLAG_UPDATE_CURRENT cannot overwrite one action's intent with another's.
    val fullScreen = PendingIntent.getActivity(c, call.notifId, fsIntent, piFlags())

    // Answer opens the call screen; decline is handled by a broadcast receiver.
    val answer = call.toIntent(Intent(c, IncomingCallActivity::class.java)
      .setAction("vn.lordetro.chat.ANSWER")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val answerPi = PendingIntent.getActivity(c, call.notifId + 1, answer, piFlags())
    val decline = call.toIntent(Intent(c, CallActionReceiver::class.java)
      .setAction("vn.lordetro.chat.DECLINE"))
    val declinePi = PendingIntent.getBroadcast(c, call.notifId + 2, decline, piFlags())

    // CallStyle needs a Person; its icon is the letter avatar built from the caller's name.
    val person = Person.Builder().setName(call.name)
      .setIcon(IconCompat.createWithBitmap(letterBitmap(call.name))).setImportant(true).build()

    // The notification is ongoing and not auto-cancelled, so tapping it leaves it in place.
    // FLAG_INSISTENT repeats the sound until cancelCall runs or the timeout removes it.
    val n = NotificationCompat.Builder(c, CH_CALLS)
      .setSmallIcon(R.drawable.ic_stat).setColor(0xFFD0161C.toInt())
      .setContentTitle(call.name)
      .setContentText((if (call.internal) "Gọi nội bộ" else c.getString(R.string.call_title)) + " · " + call.propName)
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, declinePi, answerPi))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setFullScreenIntent(fullScreen, true)
      .setContentIntent(fullScreen)
      .setOngoing(true).setAutoCancel(false)
      .setTimeoutAfter(ttl)                                      // system stops ringing at the client deadline
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        AudioManager.STREAM_RING)
      .build().apply { flags = flags or Notification.FLAG_INSISTENT }

    // The permission can be revoked between canPost and notify, which throws SecurityException;
    // the exception is logged and the call does not ring.
    try { NotificationManagerCompat.from(c).notify(call.notifId, n) }
    catch (_: SecurityException) { Log.w("HvscChat", "notify denied") }
  }

  /** Removes the ringing notification for this call. */
  fun cancelCall(c: Context, call: IncomingCall) {
    // Cancels by notifId with no tag, which matches the untagged notify in showCall.
    NotificationManagerCompat.from(c).cancel(call.notifId)
  }

  // ---- missed call ----------------------------------------------------------------------

  fun missedCall(c: Context, call: IncomingCall) {
    // Prefer the caller's number from the call info; fall back to the name.
    val phone = CallInfo.get(call.callId)?.phone ?: call.name
    // Keeps digits and '+' and accepts 6 to 15 characters, otherwise returns an empty string. For
    // example "(028) 1234 56" becomes "028123456" (9 characters) and is kept, while a fallback
    // name like "An" becomes "", so no call-back action is added.
    val clean = phone.filter { it.isDigit() || it == '+' }.let { if (it.length in 6..15) it else "" }
    // The tag "miss-"+callId gives each missed call its own notification, separate from a
    // conversation's default "c-" tag. quickReply stays false here.
    showMessage(c, call.convId, call.propId, "Cuộc gọi nhỡ: " + call.name,
      "${call.propName} · bấm để mở ${if (call.convId.isEmpty()) "nhật ký cuộc gọi" else "hội thoại"}", "miss-" + call.callId,
      callbackPhone = clean)
  }

  // ---- message (two-way, inline reply) --------------------------------------------------

  fun showMessage(c: Context, convId: String, propId: String, title: String, body: String,
                  tag: String = "c-$convId", channel: String = CH_MSGS, quickReply: Boolean = false,
                  callbackPhone: String = "") {
    // Returns without any notice when posting is not allowed.
    if (!canPost(c)) return
    // Guest replies open the guest chat page; otherwise the conversation (or inbox) in the web app.
    val to = if (channel == CH_GUEST) "https://chat.northwind.example/app-home/chat.html"
    else "https://chat.northwind.example/app/?n=" + System.currentTimeMillis() + "#/" +
      (if (convId.isNotEmpty()) "chat/$convId" else "inbox") + (if (propId.isNotEmpty()) "?p=$propId" else "")
    // The request code is tag.hashCode(), so every posting with the same tag reuses one
    // PendingIntent and, through FLAG_UPDATE_CURRENT, replaces its URL.
    val open = PendingIntent.getActivity(c, tag.hashCode(),
      Intent(c, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(to))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP), piFlags())
    val b = NotificationCompat.Builder(c, channel)
      .setSmallIcon(R.drawable.ic_stat).setColor(0xFFD0161C.toInt())
      .setContentTitle(title).setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true).setContentIntent(open)
      .setGroup(if (channel == CH_GUEST) "hvsc-guest" else "hvsc-msg").setNumber(1)
    // Reply actions need both ids because they reach ReplyReceiver only as extras.
    if (quickReply && convId.isNotEmpty() && propId.isNotEmpty()) addReplyActions(c, b, convId, propId, tag, title)
    // A usable number → call-back action (ACTION_DIAL needs no permission).
    if (callbackPhone.isNotEmpty()) {
      val dial = PendingIntent.getActivity(c, ("cb" + tag).hashCode(),
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callbackPhone)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), piFlags())
      b.addAction(NotificationCompat.Action.Builder(R.drawable.ic_chat, "Gọi lại", dial).build())
    }
    // The id is always 1, so the tag alone tells notifications apart. A new message with the same
    // tag replaces the one already shown.
    try { NotificationManagerCompat.from(c).notify(tag, 1, b.build()) } catch (_: SecurityException) {}
  }

  fun addReplyActions(c: Context, n: NotificationCompat.Builder, convId: String, propId: String,
                      tag: String, title: String) {
    // This intent only carries the extras; putExtras copies them into each real broadcast intent
    // below.
    val extras = Intent(c, ReplyReceiver::class.java)
      .putExtra("cid", convId).putExtra("pid", propId).putExtra("tag", tag).putExtra("title", title)
    val reply = RemoteInput.Builder("reply_text").setLabel("Trả lời khách…").build()
    // Mutable so the system can attach the typed reply.
    val replyPi = PendingIntent.getBroadcast(c, ("r" + tag).hashCode(),
      Intent(c, ReplyReceiver::class.java).putExtras(extras).setAction("vn.lordetro.chat.REPLY"),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    val readPi = PendingIntent.getBroadcast(c, ("d" + tag).hashCode(),
      Intent(c, ReplyReceiver::class.java).putExtras(extras).setAction("vn.lordetro.chat.READ"), piFlags())
    // setShowsUserInterface(false) marks the action as handled in the background. The semantic
    // action lets system surfaces recognise it as a reply.
    n.addAction(NotificationCompat.Action.Builder(R.drawable.ic_chat, "Trả lời", replyPi)
      .addRemoteInput(reply).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
      .setShowsUserInterface(false).build())
    n.addAction(NotificationCompat.Action.Builder(R.drawable.ic_chat, "Đã đọc", readPi)
      .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
      .setShowsUserInterface(false).build())
  }

  /**
   * Every pending intent here is created immutable; the reply intent sets FLAG_MUTABLE itself
   * instead of using these flags.
   */
  private fun piFlags() =
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
