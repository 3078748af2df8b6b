package vn.lordetro.chat.nat

/**
 * Nút lọc SMS + nhận biết cuộc GỌI (gateway) + rút gọn dòng system gọi lặp.
 * Helper thuần, test được.
 */
object ChatBarHelper {

  // ─── Nút lọc kết quả khi chặn 1 SMS ───────────────────────────────────────────────────────────

  data class Btn(val key: String, val label: String, val confirm: Boolean = false)

  /**
   * Trả các nút (key,label[,confirm]) theo klass/blocked/allowed (tránh hành động lặp/mâu thuẫn).
   */
  fun smsButtons(klass: String, blocked: Boolean, allowed: Boolean): List<Btn> {
    val trust = if (allowed) Btn("untrust", "Bỏ tin tưởng") else Btn("trust", "Tin tưởng")
    return if (klass != "spam" && !blocked) {
      listOf(trust, Btn("spam", "Báo spam"), Btn("block", "Chặn", confirm = true))
    } else {
      // Once the sender is blocked, the trust toggle is hidden.
      listOf(Btn("notspam", "Không phải spam")) + (if (blocked) emptyList() else listOf(trust))
    }
  }

  /** Nhãn chip lọc khi tin bị chặn: "SMS · <loại> [· Tin cậy] — lý do". */
  fun smsLabel(klass: String, reason: String, allowed: Boolean): String {
    val k = SmsInboxHelper.kindLabel(klass)
    val trusted = if (allowed) " · Tin cậy" else ""
    // A literal "null" reason is treated as no reason.
    val r = if (reason.isNotEmpty() && reason != "null") " — $reason" else ""
    return "SMS · $k$trusted$r"
  }

  fun doneText(act: String): String = when (act) {
    "trust" -> "Đã tin tưởng người gửi — không bao giờ vào Spam"
    "untrust" -> "Đã bỏ tin tưởng người gửi"
    else -> SmsInboxHelper.doneText(act)
  }

  // ─── Cuộc GỌI: nhận biết gateway + lặp dòng system ────────────────────────────────────────────

  private val GATEWAY_EVENTS = setOf("gwcall", "invite")

  private fun eventName(m: Msg): String = m.meta?.optString("ev").orEmpty()

  /** Tin gọi qua gateway: ev là gwcall/invite hoặc meta.via = sms_gateway. */
  private fun gateway(m: Msg): Boolean =
    GATEWAY_EVENTS.contains(eventName(m)) || m.meta?.optString("via") == "sms_gateway"

  /** Số để gọi: callPhone; nếu trống và kênh là sms → title khi title là số điện thoại, không thì "". */
  fun phoneFor(msgs: List<Msg>, contactPhone: String, channel: String, title: String): String {
    val phone = ChatHelper.callPhone(msgs, contactPhone)
    if (phone.isBlank() && channel == "sms") {
      val t = title.trim()
      // This accepts an optional "+" followed by 8–15 digits or spaces, with nothing else allowed.
      return if (t.matches(Regex("^\\+?[0-9 ]{8,15}$"))) t else ""
    }
    return phone
  }

  /** Hiện dải "Gọi mời/nhỡ + huỷ chờ" trên đầu luồng. */
  fun callBarNeeded(
    msgs: List<Msg>,
    tasks: List<CallTask>,
    inv: InviteState?,
    phone: String
  ): Boolean {
    if (tasks.isNotEmpty()) return true
    // With no number and no live invite, there is nothing to call.
    if (phone.isBlank() && inv?.online != true) return false
    val live = inv?.online == true
    if (live && ChatHelper.hasCall(msgs)) return true
    // Gateway calls are ignored here. If there is no other call message, no bar is shown.
    val lastGw = msgs.filter { ChatHelper.isCall(it) && !gateway(it) }.lastOrNull() ?: return false
    val done = eventName(lastGw) == "callback_done" || eventName(lastGw) == "start"
    if (done) return false
    // A missing meta or status counts as not answered, so the bar stays visible.
    return lastGw.meta?.optString("status") != "answered"
  }

  /** Dấu theo dõi thu gọn/mở: id tin gọi cuối + số task. */
  fun collapseMark(msgs: List<Msg>, tasks: List<CallTask>): String =
    "${msgs.lastOrNull { ChatHelper.isCall(it) }?.id.orEmpty()}:${tasks.size}"

  fun prefKey(cid: String) = "callbar_collapsed_$cid"

  /**
   * RÚT GỌN dòng system GỌI LẶP liên tiếp (cùng nội dung + cùng NGÀY) → "… ×3".
   */
  fun groupCallEvents(msgs: List<Msg>): List<Msg> {
    val out = ArrayList<Msg>()
    var prevKey: String? = null; var prevDay = ""; var count = 1
    for (m in msgs) {
      val key = if (m.senderType == "system" && ChatHelper.isCall(m)) m.body else null
      val day = Fmt.day(m.createdAt)
      // Any message that is not a system call line sets prevKey to null, so it breaks a run. A run
      // needs the same body on the same day. For example, three identical call lines on one day
      // become one line ending in " ×3".
      if (key != null && key == prevKey && day == prevDay && out.isNotEmpty()) {
        count++
        out[out.size - 1] = m.copy(body = "${m.body} ×$count")
      } else {
        out.add(m)
        count = 1
      }
      prevKey = key; prevDay = day
    }
    return out
  }
}
