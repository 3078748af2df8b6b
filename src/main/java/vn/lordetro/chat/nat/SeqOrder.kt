/*
 * Orders messages by seq, mapping seq 0 to Int.MAX_VALUE so it sorts last.
 */
package vn.lordetro.chat.nat

internal object SeqOrder : (Msg) -> Comparable<*> { override fun invoke(m: Msg) = if (m.seq == 0) Int.MAX_VALUE else m.seq }
