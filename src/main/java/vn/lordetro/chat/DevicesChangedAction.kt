/*
 * Reloads devices, then redraws the setup screen, ignoring the Boolean result.
 */
package vn.lordetro.chat

class DevicesChangedAction(private val activity: SetupActivity) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) { activity.loadDevices(); activity.render() }
}
