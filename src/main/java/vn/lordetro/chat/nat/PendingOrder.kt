/*
 * Sort key that ranks non-pending messages 0 and pending ones 1.
 */
package vn.lordetro.chat.nat

internal object PendingOrder : (Msg) -> Comparable<*> { override fun invoke(m: Msg) = if (m.pending) 1 else 0 }
