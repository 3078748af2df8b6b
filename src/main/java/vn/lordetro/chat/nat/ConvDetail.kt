/*
 * Groups a conversation with its messages, optional channel, SMS, contact and visitor JSON, and
 * outStatus pairs.
 */
package vn.lordetro.chat.nat

import org.json.JSONObject

class ConvDetail(
    val conv: Conv, val msgs: List<Msg>,
    val channelInfo: JSONObject?, val sms: JSONObject?,
    val outStatus: Map<String, Pair<String, String>>,
    val contact: JSONObject? = null, val visitor: JSONObject? = null,
)
