/*
 * A zero-argument callback that simply closes the given setup activity.
 */
package vn.lordetro.chat

class FinishActivityAction(private val activity: SetupActivity) : () -> Unit {
    override fun invoke() { activity.finish() }
}
