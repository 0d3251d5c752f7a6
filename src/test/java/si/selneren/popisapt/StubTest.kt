package si.selneren.popisapt

import android.app.AlertDialog
import android.os.Looper
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import popisstub.PopisStubServer
import si.selneren.popisapt.data.Result
import si.selneren.popisapt.managers.RESTManager
import java.io.File
import java.nio.file.Paths

/** Starts the stub server from stubs/ on a free port and points the app at it. */
@RunWith(RobolectricTestRunner::class)
abstract class StubTest {

    val email = "terenec@example.com"
    lateinit var stub: PopisStubServer
    lateinit var records: File

    @Before
    fun startStub() {
        records = File.createTempFile("records", ".jsonl").apply { deleteOnExit() }
        stub = PopisStubServer(0, Paths.get("stubs/users.txt"), Paths.get("stubs/stops.json"), records.toPath())
        RESTManager.serverUrl = "http://localhost:${stub.port()}/"
    }

    @After
    fun stopStub() {
        stub.stop()
    }

    /** A token the stub issued, stored as LoginActivity stores it. */
    fun storeLogin(token: String = (RESTManager().GetToken(email, "geslo123") as Result.Success).data.token): String {
        File(RuntimeEnvironment.getApplication().filesDir, "mabspa_user.token").writeText(email + "\n" + token)
        return token
    }

    /** Runs the main looper until [value] gives non-null, while the app's IO work goes on. */
    fun <T> waitFor(value: () -> T?): T {
        repeat(200) {
            idle()
            value()?.let { return it }
            Thread.sleep(25)
        }
        fail("timed out")
        throw IllegalStateException()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun latestMessage(): String? = latestDialog()?.let { shadowOf(it).message?.toString() }

    fun clickDialog(button: Int) {
        latestDialog()!!.getButton(button).performClick()
        idle()
    }
}
