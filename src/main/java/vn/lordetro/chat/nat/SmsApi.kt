package vn.lordetro.chat.nat

import org.json.JSONObject

/**
 * The SMS operations this UI drives. Each call reports its outcome through
 * the given callback.
 */
interface SmsApi {

    /**
     * Fetches quick info for the given reference.
     */
    fun info(ref: SmsRef, cb: (Rs<SmsQuickInfo>) -> Unit)

    /**
     * Sends an SMS described by [body]; the resulting item's id can be
     * passed to [status].
     */
    fun send(body: JSONObject, cb: (Rs<SmsItem>) -> Unit)

    /**
     * Fetches the status of a previously sent SMS.
     */
    fun status(id: String, cb: (Rs<SmsItem>) -> Unit)
}
