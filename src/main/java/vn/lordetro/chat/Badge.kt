package vn.lordetro.chat

import android.content.Context

/**
 * The unread count, kept as one Int in Prefs. Every writer goes through
 * [set] (absolute) or [bump] (relative); the widget is refreshed only when
 * the stored value actually changes.
 */
object Badge {
    /**
     * Reads 0 when nothing has been stored yet.
     */
    fun get(c: Context): Int = Prefs.int(c, "unread", 0)

    fun set(c: Context, n: Int) {
        if (n == get(c)) return              // same-value write is a no-op
        Prefs.setInt(c, "unread", n)
        UnreadWidget.refresh(c)
    }

    /**
     * Goes through set, so an increment refreshes the widget like any other change.
     */
    fun bump(c: Context) = set(c, get(c) + 1)
}
