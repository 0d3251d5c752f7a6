/*
 * Robolectric tests of the login screen against the server StubTest starts. A fresh login types
 * the address and a password and submits with the button or with Done. On success it is expected
 * to store the email and token as the two lines of mabspa_user.token and start the main screen. A
 * failed login shows its reason in a dialog and leaves no token file. A token stored beforehand is
 * checked on start: a valid one, or any one while offline, goes straight to the main screen, and
 * an unknown one keeps the login screen open.
 */
package si.selneren.popisapt

import android.content.Context
import android.net.ConnectivityManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import si.selneren.popisapt.managers.RESTManager
import java.io.File
import java.net.InetSocketAddress

class LoginActivityTest : StubTest() {

    /**
     * With no active network, RESTManager.IsOnline answers false.
     */
    private fun goOffline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    private fun typeLogin(password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_uporabnik).setText(email)
        activity.findViewById<EditText>(R.id.et_geslo).setText(password)
        return activity
    }

    @Test
    fun loginStoresTokenAndStartsMain() {
        val activity = typeLogin("geslo123")
        activity.findViewById<Button>(R.id.bt_vstopi).performClick()

        // Login is expected to finish off the main thread, so the started intent is polled for.
        val started = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(email, started.getStringExtra("email"))
        val token = started.getStringExtra("token")!!
        // The token file holds exactly the email, then the token, which is the two-line shape
        // withStoredToken requires.
        assertEquals(listOf(email, token), File(activity.filesDir, "mabspa_user.token").readLines())
    }

    @Test
    fun loginFailures() {
        // a wrong password, sent with Done on the password field: the server's reason is shown
        val activity = typeLogin("napacno")
        activity.findViewById<EditText>(R.id.et_geslo).onEditorAction(EditorInfo.IME_ACTION_DONE)
        val message = waitFor { latestMessage() }
        // The dialog is expected to show the failure text, a line break, and the error message
        // RESTManager.call builds from the HTTP code and the server's reason.
        assertEquals(activity.getString(R.string.msg_loginFail) + "\nHTTP 401: Napačen e-naslov ali geslo.", message)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(File(activity.filesDir, "mabspa_user.token").exists())

        // a server that issues a token and then refuses it at the check
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = "{\"token\":\"t\"}".toByteArray()
            // /login gets 200 with a token, and every other path, the /token check included, gets
            // 401, so the login fails only at the check.
            ex.sendResponseHeaders(if (ex.requestURI.path == "/login") 200 else 401, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        // Points the app at this server for the rest of the test; StubTest sets the URL again
        // before the next one.
        RESTManager.serverUrl = "http://localhost:${server.address.port}/"
        activity.findViewById<EditText>(R.id.et_geslo).setText("geslo123")
        activity.findViewById<Button>(R.id.bt_vstopi).performClick()
        // Waits for a message different from the first failure's, since the earlier dialog stays
        // the latest until the new one appears.
        waitFor { latestMessage()?.takeIf { it != message } }
        server.stop(0)
        // Here the text after the line break comes from the app, not from the server's 401 reason.
        assertEquals(activity.getString(R.string.msg_loginFail) + "\nŽeton ni veljaven.", latestMessage())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(File(activity.filesDir, "mabspa_user.token").exists())

        goOffline()
        activity.findViewById<Button>(R.id.bt_vstopi).performClick()
        // Offline, the message is expected at once, without polling, since no request goes out.
        assertEquals(activity.getString(R.string.msg_getonline), latestMessage())
    }

    @Test
    fun storedValidTokenStartsMain() {
        val token = storeLogin()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // No polling: the stored token is expected to be checked and the main screen started while
        // setup runs.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(email, started.getStringExtra("email"))
        assertEquals(token, started.getStringExtra("token"))
        assertFalse(started.getBooleanExtra("offline", false))
    }

    @Test
    fun storedTokenOfflineStartsMainOffline() {
        // Any token is accepted offline, since it cannot be checked against the server.
        storeLogin("kateri-koli")
        goOffline()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        val started = shadowOf(activity).nextStartedActivity
        assertTrue(started.getBooleanExtra("offline", false))
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        assertEquals(main.getString(R.string.app_name_offline), main.title)
    }

    @Test
    fun storedUnknownTokenStaysOnLogin() {
        // A token the server never issued fails the /token check.
        storeLogin("neznan")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }
}
