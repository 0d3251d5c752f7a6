/*
 * Checks each reason that withStoredToken and RESTManager.call give for a failed stop-list job.
 * The order matters: withStoredToken checks connectivity first, so the network stays on until the
 * last case.
 */
package si.selneren.popisapt

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import si.selneren.popisapt.data.Result

class RESTJobsTest : StubTest() {

    private fun message(result: Result<Any>) = (result as Result.Error).exception.message

    @Test
    fun jobsFailWithReason() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Uporabnik ni prijavljen.", message(loadAPTlistJob(context)))

        // A token the server never issued gets past the file check and is then refused with 401.
        storeLogin("neznan")
        assertEquals("HTTP 401: Neveljaven žeton.", message(loadAPTlistJob(context)))

        storeLogin()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals("Ni internetne povezave.", message(loadAPTlistJob(context)))
    }
}
