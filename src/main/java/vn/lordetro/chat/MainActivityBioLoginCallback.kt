/*
 * Forwards a non-null token to deviceLogin on the activity and ignores null.
 */
package vn.lordetro.chat

class MainActivityBioLoginCallback(private val activity: MainActivity) : (String?) -> Unit {
    override fun invoke(tok: String?) {
        if (tok != null) activity.deviceLogin(tok)
    }
}
