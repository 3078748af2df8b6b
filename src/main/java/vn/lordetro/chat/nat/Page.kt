package vn.lordetro.chat.nat

import org.json.JSONObject

/** Kết quả 1 trang hội thoại kèm các số đếm. */
class Page(val rows: List<Conv>, val page: Int, val total: Int, val unreadTotal: Int, val smsUnread: Int, val smsCounts: JSONObject?)
