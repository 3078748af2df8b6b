/*
 * Calls Repo directly against StubServer, with no activity, and turns its callback API into a
 * blocking result with call(). The tests cover how init chooses the website, the inbox page and
 * its counts, a retried mutation after a new login, and how session and network failures map to
 * Rs.Auth and Rs.Net.
 */
package vn.lordetro.chat.nat

import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.lordetro.chat.ORIGIN
import vn.lordetro.chat.StubServer

/** Repo against the stand-in server: website choice, listing, CSRF refresh, and how failures map to Rs. */
@RunWith(RobolectricTestRunner::class)
class RepoServerTest {
    /**
     * Lazy, so the Repo is built only after Robolectric has set up the application.
     */
    private val repo by lazy { Repo(RuntimeEnvironment.getApplication()) }

    @Before fun up() { StubServer.ensure(); StubServer.reset() }

    /**
     * f receives the setter, so this works for function references like repo::init as well as for
     * lambdas.
     */
    private fun <T> call(f: ((Rs<T>) -> Unit) -> Unit): Rs<T> {
        var r: Rs<T>? = null
        f { r = it }
        StubServer.await { r != null }
        // r!! relies on await returning only after the callback has set r.
        return r!!
    }

    @Test fun initChoosesTheFirstWebsiteOfMeAndListsItsConversations() {
        StubServer.login()
        assertEquals(Rs.Ok("01HVSCACME0000000000000001"), call(repo::init))
        val page = (call<Page> { repo.list(Filter(), 1, it) } as Rs.Ok).v
        // Newest first; SMS threads and the other website's conversation stay out of the inbox.
        assertEquals(listOf("cv3", "cv2", "cv4", "cv1", "cv5"), page.rows.map { it.id })
        assertEquals(3, page.unreadTotal)           // unread messages: cv2 2 + cv3 1
        // SMS unread is counted separately from the inbox total.
        assertEquals(2, page.smsUnread)
    }

    @Test fun aStaleCsrfTokenIsRefreshedOnceAndTheMutationGoesThrough() {
        StubServer.login()
        call(repo::init)
        // The first send gets seq 4, after the seeded messages.
        assertEquals(4, (call<Msg> { repo.send("cv1", "Dạ vâng", false, "c1", it) } as Rs.Ok).v.seq)
        // The web page signs in again: a new session whose token the Repo has not fetched yet.
        StubServer.login()
        val m = (call<Msg> { repo.send("cv1", "Em gửi báo giá", false, "c2", it) } as Rs.Ok).v
        // After the new login the second send still succeeds, with seq 5 and its own client id.
        assertEquals(Triple(5, "c2", "sent"), Triple(m.seq, m.cmid, m.outStatus))
    }

    @Test fun aSessionTheServerDoesNotKnowGivesAuth() {
        // The cookie names a session the server does not know, so both the list and init give
        // Rs.Auth.
        CookieManager.getInstance().setCookie(ORIGIN, "__Host-hc_sess=ended; Path=/; Secure")
        assertEquals(Rs.Auth, call<Page> { repo.list(Filter(), 1, it) })
        assertEquals(Rs.Auth, call<String> { repo.init(it) })
    }

    @Test fun aDroppedConnectionGivesNet() {
        StubServer.login()
        call(repo::init)
        // Turns the server's network off. The finally block turns it back on even when an
        // assertion fails.
        StubServer.stub("net", JSONObject().put("up", false))
        try {
            assertEquals(Rs.Net, call<Page> { repo.list(Filter(), 1, it) })
            assertEquals(Rs.Net, call<Msg> { repo.send("cv1", "Alo", false, "c3", it) })
        } finally { StubServer.stub("net", JSONObject().put("up", true)) }
    }
}
