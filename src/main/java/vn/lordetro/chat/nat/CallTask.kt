/*
 * Holds a call task's id, conversation id and phone number, compared by value.
 */
package vn.lordetro.chat.nat

data class CallTask(val id: String, val convId: String, val phone: String)
