/*
 * Implements SmsApi by forwarding each call, with its arguments and callback unchanged, to the
 * matching quick-SMS method on Repo.
 */
package vn.lordetro.chat.nat

import org.json.JSONObject

// Cầu nối Repo → SmsApi.
class RepoSmsApi(private val repo: Repo) : SmsApi {
    override fun info(ref: SmsRef, cb: (Rs<SmsQuickInfo>) -> Unit) = repo.smsQuickInfo(ref, cb)
    override fun send(body: JSONObject, cb: (Rs<SmsItem>) -> Unit) = repo.smsQuickSend(body, cb)
    override fun status(id: String, cb: (Rs<SmsItem>) -> Unit) = repo.smsQuickStatus(id, cb)
}
