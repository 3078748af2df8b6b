/*
 * Shows the download percentage for update info.vn in the update bar, posting to the UI thread.
 */
package vn.lordetro.chat

class UpdateProgressCallback(
    private val activity: MainActivity,
    private val info: Updater.Info
) : (Int) -> Unit {
        override fun invoke(pct: Int) {
            activity.runOnUiThread {
                activity.updBar.text = "Đang tải bản ${info.vn}: $pct%"
            }
        }
    }
