package vn.lordetro.chat

import kotlin.math.max
import org.json.JSONObject

/**
 * Lời chào gồm các đoạn có thời lượng; tính đoạn khách đang nghe tại một thời điểm.
 */
class Greet(
    private val lines: List<Line>,
    private val loopFrom: Int?,
    private val el: Double,
    private val rx: Long,
) {
    /** Đoạn đang phát lúc [now]; quá tổng thời lượng thì lặp lại từ loopFrom, dứt hẳn → (-1, true). */
    fun at(now: Long): Pair<Int, Boolean> {
        val total = lines.sumOf { it.d }
        // Playback position in seconds is the server's elapsed value plus local time since
        // receipt, minus LAG, and never below 0. For example, el=3 and now−rx=4000 ms give 3+4−2 =
        // 5 s.
        var t = max(0.0, el + (now - rx) / 1000.0 - LAG)
        if (t >= total) {
            val lf = loopFrom ?: return -1 to true
            val head = lines.take(lf).sumOf { it.d }
            val loop = total - head
            // This guards the modulo against a zero-length loop.
            if (loop <= 0) return -1 to true
            // This wraps into the looping tail. With durations [2,3,5] and loopFrom=1, head is 2
            // and loop is 8, so t=12 becomes 2+(10%8)=4, which is line 1.
            t = head + (t - head) % loop
        }
        var acc = 0.0
        for ((i, ln) in lines.withIndex()) {
            if (t < acc + ln.d) return i to false
            acc += ln.d
        }
        return -1 to true
    }

    /** Dòng mô tả khách đang nghe gì: câu đang phát hoặc nhạc chờ. */
    fun text(now: Long): String {
        val (i, done) = at(now)
        val ln = lines.getOrNull(i)
        if (done || ln == null) return "Khách đang nghe nhạc chờ — bấm Nghe để nối ngay."
        // An unknown k gets no label.
        val tag = LABEL[ln.k]?.let { " ($it)" }.orEmpty()
        return "Khách đang nghe$tag: «${ln.t}»"
    }

    class Line(val t: String, val d: Double, val k: String)

    companion object {
        const val LAG = 2.0
        /** Nhãn hiển thị theo loại đoạn (k). */
        val LABEL = mapOf(
            "ghiam" to "Thông báo ghi âm",
            "chao" to "Lời chào",
            "cho" to "Đang chờ nhân viên",
        )

        fun parse(g: JSONObject?, rxMs: Long): Greet? {
            val arr = g?.optJSONArray("lines") ?: return null
            // Non-object entries, blank text and non-positive durations are dropped, so indices
            // can differ from the JSON array.
            val lines = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { o ->
                    val t = o.optString("t").takeIf { it.isNotBlank() && o.optDouble("d", 0.0) > 0 }
                        ?: return@mapNotNull null
                    Line(t, o.optDouble("d"), o.optString("k"))
                }
            }
            if (lines.isEmpty()) return null
            // If loop_from is missing, null or out of range, playback does not loop.
            val lf = if (g.isNull("loop_from")) null
                else g.optInt("loop_from", -1).takeIf { it in lines.indices }
            return Greet(lines, lf, g.optDouble("el", 0.0), rxMs)
        }
    }
}
