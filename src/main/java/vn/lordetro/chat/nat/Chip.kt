package vn.lordetro.chat.nat

/** Chip thao tác: key, nhãn hiển thị và có phải nút chính hay không. */
data class Chip(val key: String, val label: String, val primary: Boolean = false)
