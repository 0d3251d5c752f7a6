package si.selneren.popisapt

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.RadioGroup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : StubTest() {

    private fun startMain(): MainActivity {
        val token = storeLogin()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("email", email).putExtra("token", token)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun stopListFillsSuggestions() {
        val acIDPT = startMain().findViewById<AutoCompleteTextView>(R.id.ac_IDPT)

        val adapter = waitFor { acIDPT.adapter }
        val entries = (0 until adapter.count).map { adapter.getItem(it) }
        assertEquals(listOf("12 Center", "15 Bolnica", "27 Železniška postaja"), entries)
    }

    @Test
    fun submitSendsRecordAndClearsForm() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = startMain()
        val acIDPT = activity.findViewById<AutoCompleteTextView>(R.id.ac_IDPT)
        acIDPT.setText("12 Center")
        activity.findViewById<Button>(R.id.bt_locAcquire).performClick()
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.05; longitude = 14.5 }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        idle()
        activity.findViewById<RadioGroup>(R.id.rg_tip).getChildAt(1).performClick()

        activity.findViewById<Button>(R.id.bt_oddaj).performClick()
        clickDialog(AlertDialog.BUTTON_POSITIVE)

        val record = JSONObject(waitFor { records.readLines().firstOrNull() })
        assertEquals("12", record.getString("aptID"))
        assertEquals(2, record.getInt("tipID"))
        assertEquals("SRID=4326;POINT(14.5 46.05)", record.getString("locWGS84"))
        assertEquals(email, record.getString("uporabnik"))
        waitFor { acIDPT.text.takeIf { it.isEmpty() } }
    }

    @Test
    fun submitWithMissingFieldSendsNothing() {
        val activity = startMain()
        activity.findViewById<AutoCompleteTextView>(R.id.ac_IDPT).setText("12 Center")
        activity.findViewById<RadioGroup>(R.id.rg_tip).getChildAt(0).performClick()

        activity.findViewById<Button>(R.id.bt_oddaj).performClick()

        assertEquals("Manjkajo zahtevani podatki!", ShadowToast.getTextOfLatestToast())
        assertNull(latestDialog())
        assertEquals(0L, records.length())
    }
}
