/*
 * Matches pending messages sharing the target's cmid, where empty cmids never match.
 */
package vn.lordetro.chat.nat

internal class SameCmidPending(private val target: Msg) : (Msg) -> Boolean {
    override fun invoke(m: Msg) = m.pending && m.cmid.isNotEmpty() && m.cmid == target.cmid
}
