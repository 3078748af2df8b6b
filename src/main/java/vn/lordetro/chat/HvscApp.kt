package vn.lordetro.chat

import android.app.Application
import android.util.Log
import androidx.work.Configuration

/**
 * As a Configuration.Provider, this class supplies WorkManager's configuration.
 */
class HvscApp : Application(), Configuration.Provider {
    // WorkManager chỉ ghi log từ mức WARN trở lên.
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setMinimumLoggingLevel(Log.WARN).build()

    override fun onCreate() {
        super.onCreate()
        // Mỗi bước bọc riêng: lỗi được ghi lại, không chặn các bước sau.
        // Cài bộ ghi crash trước tiên.
        try {
            // Each step below reports failures through CrashLog.note, so it must be installed
            // first.
            CrashLog.install(this)
        } catch (e: Throwable) {
            Log.w("AcmeChat", "safe[crashinst]", e)
            // This is still recorded through CrashLog even though installing it failed.
            CrashLog.note("crashinst", e)
        }
        // Tạo các kênh thông báo.
        try {
            Notifier.channels(this)
        } catch (e: Throwable) {
            Log.w("AcmeChat", "safe[channels]", e)
            CrashLog.note("channels", e)
        }
        // Chạy di chuyển dữ liệu của Bio.
        try {
            Bio.migrate(this)
        } catch (e: Throwable) {
            Log.w("AcmeChat", "safe[biomigrate]", e)
            CrashLog.note("biomigrate", e)
        }
    }
}
