package vn.lordetro.chat.nat

/** Kết quả gọi server (sealed). */
sealed class Rs<out T> {
    /**
     * Auth and Net carry no data; Nothing lets them serve as any Rs<T>.
     */
    data class Ok<T>(val v: T) : Rs<T>()
    data class Err(val code: Int, val msg: String) : Rs<Nothing>()
    object Auth : Rs<Nothing>()
    object Net : Rs<Nothing>()
}
