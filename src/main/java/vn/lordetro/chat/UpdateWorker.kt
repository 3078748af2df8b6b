package vn.lordetro.chat

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Kiểm tra và tải sẵn bản cập nhật ở nền. Khi chạy với cờ `idle` thì chỉ
 * thử cài bản đã tải sẵn.
 */
class UpdateWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    /**
     * Every path returns success, so WorkManager never retries this work, even when the check or
     * download fails.
     */
    override fun doWork(): Result {
        val ctx = applicationContext
        // Chỉ thử cài bản đã tải sẵn, xem Updater.installIfIdle.
        if (inputData.getBoolean("idle", false)) {
            Updater.installIfIdle(ctx)
            return Result.success()
        }
        Flags.refresh(ctx)
        if (!Flags.on(ctx, "update")) return Result.success()
        Updater.cleanup(ctx)
        val info = Updater.check(ctx) ?: return Result.success()
        // Chỉ tải sẵn khi cờ bật và đang dùng Wi-Fi.
        if (!Flags.on(ctx, "update_wifi_prefetch")) return Result.success()
        if (!Updater.onWifi(ctx)) return Result.success()
        // download trả null khi tải xong.
        if (Updater.download(ctx, info) { } != null) return Result.success()
        Prefs.setStr(ctx, "upd_ready", Updater.toJson(info))
        val done = Updater.installIfIdle(ctx)
        // && binds before ||: notifies when the install did not happen and Presence.started is 0,
        // or whenever Presence.started is above 0.
        if (!done && Presence.started == 0 || Presence.started > 0) Updater.notifyReady(ctx, info)
        return Result.success()
    }
}
