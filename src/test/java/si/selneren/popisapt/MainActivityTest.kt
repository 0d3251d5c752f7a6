/*
 * Robolectric tests of the survey form screen, each run against the server StubTest starts.
 * startMain stores a fresh login and opens the screen with the email and token extras. The other
 * helpers drive GPS fixes, confirmation dialogs and photo slots through Robolectric shadows. The
 * server appends each record it accepts to the records file, so submit waits for that file's first
 * line and parses it, while the app's local copy is read from mabspa_offline.data. The app's IO
 * work goes on while the main looper is idle, so the tests poll with waitFor instead of asserting
 * at once.
 */
package si.selneren.popisapt

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Switch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import si.selneren.popisapt.interfaces.WebAppInterface
import java.io.ByteArrayOutputStream
import java.io.File

class MainActivityTest : StubTest() {

    /**
     * Stores a token the server issued in mabspa_user.token and passes the same token as an extra,
     * so the file and the intent hold one valid login.
     */
    private fun startMain(): MainActivity {
        val token = storeLogin()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("email", email).putExtra("token", token)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * The grant is made on the application's shadow, so it holds for every activity built later in
     * the same test.
     */
    private fun grant(vararg permissions: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /**
     * Taps the location button and confirms its dialog; with the permission granted this leaves
     * the screen waiting for a fix, and without it the tap ends in a permission request (see
     * gpsAsksForPermission).
     */
    private fun askForFix(activity: MainActivity) {
        activity.findViewById<Button>(R.id.bt_locAcquire).performClick()
        clickDialog(AlertDialog.BUTTON_POSITIVE)
    }

    private fun takeFix(activity: MainActivity) {
        askForFix(activity)
        // Latitude 46.05 and longitude 14.5; later assertions expect these as the map extras and
        // as POINT(14.5 46.05) in the record.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.05; longitude = 14.5 }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // The fix is delivered through the main looper, so it is run before the caller reads the
        // location field.
        idle()
    }

    private fun submit(activity: MainActivity): JSONObject {
        activity.findViewById<Button>(R.id.bt_oddaj).performClick()
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        // firstOrNull stays null until the server has appended a line, so waitFor polls; only the
        // first line is read, so each test gets one successful submit.
        return JSONObject(waitFor { records.readLines().firstOrNull() })
    }

    /**
     * Slots in order: index 0 ends up as foto1 in the record, index 2 as foto3.
     */
    private fun photoSlots(activity: MainActivity) =
        listOf(R.id.iw_foto0, R.id.iw_foto1, R.id.iw_foto2, R.id.iw_foto3).map { activity.findViewById<ImageView>(it) }

    /**
     * Height is fixed at 3 and only the width varies, so after the round trip through PNG, Base64
     * and JSON a photo is recognised by its width alone (4 for the camera, 5 for the gallery).
     */
    private fun bitmap(width: Int): Bitmap = Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888)

    @Test
    fun stopListFillsSuggestions() {
        val activity = startMain()
        val acIDPT = activity.findViewById<AutoCompleteTextView>(R.id.ac_IDPT)
        // the opening toast keeps the token off the screen
        val token = File(activity.filesDir, "mabspa_user.token").readLines()[1]
        assertFalse(ShadowToast.getTextOfLatestToast().contains(token))

        // The adapter is only set once the stop list has come back, so it is polled for.
        val adapter = waitFor { acIDPT.adapter }
        val entries = (0 until adapter.count).map { adapter.getItem(it) }
        // Each suggestion is expected as the stop id, a space and the stop's name.
        assertEquals(listOf("12 Center", "15 Bolnica", "27 Železniška postaja"), entries)
    }

    @Test
    fun submitSendsRecordAndClearsForm() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = startMain()
        val acIDPT = activity.findViewById<AutoCompleteTextView>(R.id.ac_IDPT)
        acIDPT.setText("12 Center")
        takeFix(activity)
        // Second radio button of the type group; the record is expected to carry it as tipID 2.
        activity.findViewById<RadioGroup>(R.id.rg_tip).getChildAt(1).performClick()

        // a submit the server refuses is reported as failed and keeps the form
        val login = File(activity.filesDir, "mabspa_user.token").readText()
        // A token the server never issued, so POST /popis is answered with 401 and the reason
        // Neveljaven žeton.
        File(activity.filesDir, "mabspa_user.token").writeText(email + "\nneznan")
        activity.findViewById<Button>(R.id.bt_oddaj).performClick()
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        val failed = activity.getString(R.string.msg_oddajaNeuspela)
        // Earlier toasts, such as the opening one, are skipped by waiting for one that starts with
        // the failure text; the full text is that string, a line break and RESTManager's HTTP
        // error message.
        assertEquals("$failed\nHTTP 401: Neveljaven žeton.", waitFor { ShadowToast.getTextOfLatestToast().takeIf { it.startsWith(failed) } })
        assertEquals("12 Center", acIDPT.text.toString())
        // Restores the valid login before the successful submit.
        File(activity.filesDir, "mabspa_user.token").writeText(login)

        val record = submit(activity)
        assertEquals("12", record.getString("aptID"))
        assertEquals(2, record.getInt("tipID"))
        // WKT puts longitude first: the fix at latitude 46.05, longitude 14.5 becomes POINT(14.5
        // 46.05), prefixed with SRID 4326.
        assertEquals("SRID=4326;POINT(14.5 46.05)", record.getString("locWGS84"))
        assertEquals(email, record.getString("uporabnik"))
        // The form is cleared only after the server has answered, so this waits until the stop
        // field is empty.
        waitFor { acIDPT.text.takeIf { it.isEmpty() } }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.msg_podatkiOddani)))
        // the same record was kept locally first, as one JSON line
        val kept = File(activity.filesDir, "mabspa_offline.data").readLines().last()
        // Both sides are re-serialised through JSONObject, so only content must match, not spacing
        // or line breaks.
        assertEquals(record.toString(), JSONObject(kept).toString())
    }

    @Test
    fun submitWithMissingFieldSendsNothing() {
        val activity = startMain()
        activity.findViewById<AutoCompleteTextView>(R.id.ac_IDPT).setText("12 Center")
        activity.findViewById<RadioGroup>(R.id.rg_tip).getChildAt(0).performClick()

        // No location was set here, so the test expects a warning toast, no confirmation dialog
        // and an empty records file.
        activity.findViewById<Button>(R.id.bt_oddaj).performClick()

        assertEquals("Manjkajo zahtevani podatki!", ShadowToast.getTextOfLatestToast())
        assertNull(latestDialog())
        assertEquals(0L, records.length())
    }

    @Test
    fun mapHandsBackChosenStop() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = startMain()
        takeFix(activity)
        activity.findViewById<Button>(R.id.bt_Zemljevid).performClick()
        // The map is started for a result with the fix as string extras, 46.05 and 14.5 in their
        // plain Double text form.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("46.05", request.intent.getStringExtra("Lat"))
        assertEquals("14.5", request.intent.getStringExtra("Lon"))

        // The map is built from the intent the main screen sent, so it sees the same Lat and Lon.
        val map = Robolectric.buildActivity(MapActivity::class.java, request.intent).setup().get()
        assertTrue(shadowOf(map.findViewById<WebView>(R.id.webView)).lastLoadedUrl.startsWith("https://"))
        // The page reaches this object under the name Android; calling setIdAptZaPopis directly
        // does what the page's JavaScript call would do.
        val page = shadowOf(map.findViewById<WebView>(R.id.webView)).getJavascriptInterface("Android") as WebAppInterface
        page.setIdAptZaPopis("15")
        map.findViewById<Button>(R.id.buttonZapri).performClick()
        assertTrue(map.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(map).resultCode)

        // Delivers the map's result to the main screen; idle runs any posted work before the stop
        // field is checked.
        shadowOf(activity).receiveResult(request.intent, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        idle()
        assertEquals("15", activity.findViewById<AutoCompleteTextView>(R.id.ac_IDPT).text.toString())

        // The options menu also opens the map screen.
        shadowOf(activity).clickMenuItem(R.id.zemljevid)
        assertEquals(MapActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun gpsAsksForPermission() {
        val activity = startMain()
        askForFix(activity)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        // Both outcomes are fed back with the same request code, and the test expects a separate
        // toast for the grant and for the denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.msg_locationPermissionGranted)))
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.msg_locationPermissionDenied)))
    }

    @Test
    fun gpsFixFillsLocationOnce() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = startMain()
        val locationManager = shadowOf(activity.getSystemService(LocationManager::class.java))
        takeFix(activity)
        // Coordinates are shown with seven decimals and a degree sign: 46.05 becomes 46.0500000°.
        assertEquals("LAT: 46.0500000°, LON: 14.5000000°", activity.findViewById<EditText>(R.id.et_locNew).text.toString())
        // After one fix the activity stops listening, so the GPS provider has no listeners left.
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())

        // GPS switched off while a fix is awaited
        askForFix(activity)
        // The activity itself is the registered location listener while a fix is awaited.
        assertEquals(listOf(activity), locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        idle()
        assertEquals(activity.getString(R.string.msg_GNSSnotAvailable), latestMessage())
    }

    @Test
    fun photosFromCameraAndGalleryAreSent() {
        val activity = startMain()
        // A camera activity is registered so that ACTION_IMAGE_CAPTURE resolves to something in
        // the shadow package manager.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "kamera"; name = "kamera.Kamera" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val slots = photoSlots(activity)
        // Taps a slot, picks an item from its popup menu and returns the intent the activity then
        // started for a result.
        fun choose(slot: Int, item: Int): Intent {
            slots[slot].performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        // without the camera permission the tap only asks for it; a refusal starts nothing
        choose(0, R.id.slikaj)
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        grant(Manifest.permission.CAMERA)
        // The permission is granted before the callback is replayed with PERMISSION_GRANTED, after
        // which the capture intent is expected.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.example.android.fileprovider", output.authority)
        // Writes a PNG 4 pixels wide to the path the activity prepared, as a camera app would. It
        // then reports RESULT_OK with no data intent, and the slot's tag is expected to hold the
        // decoded bitmap.
        File(activity.currentPhotoPath).outputStream().use { bitmap(4).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals(4, (slots[0].tag as Bitmap).width)

        val pick = choose(2, R.id.galerija)
        // The gallery is asked for any image type through ACTION_PICK.
        assertEquals(Intent.ACTION_PICK to "image/*", pick.action to pick.type)
        // the gallery app hands over a content URI of the picked image
        val picked = Uri.parse("content://galerija/slike/1")
        val image = ByteArrayOutputStream().also { bitmap(5).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Makes the content resolver return the bytes of the 5-pixel-wide PNG for that URI.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(picked) { image.inputStream() }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(5, (slots[2].tag as Bitmap).width)

        activity.findViewById<AutoCompleteTextView>(R.id.ac_IDPT).setText("12")
        activity.findViewById<RadioGroup>(R.id.rg_tip).getChildAt(0).performClick()
        // location text typed by hand, no GPS fix: the record goes without a location
        activity.findViewById<EditText>(R.id.et_locNew).setText("ob cesti")
        val record = submit(activity)
        // Decodes a Base64 photo field back to a bitmap and gives its width.
        fun width(key: String) = Base64.decode(record.getString(key), Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size).width }
        assertEquals(4, width("foto1"))
        assertEquals(5, width("foto3"))
        // isNull is true whether a key is absent or holds JSON null, so this accepts either for
        // the empty slots and the missing fix.
        assertTrue(record.isNull("foto2") && record.isNull("foto4") && record.isNull("locWGS84"))
    }

    @Test
    fun clearEmptiesFormOnlyOnYes() {
        val activity = startMain()
        val switches = listOf(R.id.sw_vNaselju, R.id.sw_sirinaVecOd55, R.id.sw_preglednostNaprej, R.id.sw_preglednostNazaj,
            R.id.sw_talnaOznacba, R.id.sw_prometniZnak, R.id.sw_cakalisce, R.id.sw_cakalnica, R.id.sw_vozniRed)
            .map { activity.findViewById<Switch>(it) }
        val texts = listOf(R.id.ac_IDPT, R.id.et_podatkiOCesti, R.id.et_opombe, R.id.et_locNew).map { activity.findViewById<EditText>(it) }
        val groups = listOf(R.id.rg_namenPT, R.id.rg_tip).map { activity.findViewById<RadioGroup>(it) }
        val slots = photoSlots(activity)
        // Every switch, text field, radio group and photo slot is filled, so the clear can be
        // checked on each of them.
        switches.forEach { it.isChecked = true }
        texts.forEach { it.setText("12") }
        groups.forEach { it.getChildAt(0).performClick() }
        slots.forEach { it.tag = bitmap(2) }

        activity.findViewById<Button>(R.id.bt_prekini).performClick()
        // Answering No must leave every value as it was.
        clickDialog(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(switches.all { it.isChecked } && texts.all { it.text.isNotEmpty() })
        assertTrue(groups.all { it.checkedRadioButtonId != -1 } && slots.all { it.tag != null })

        activity.findViewById<Button>(R.id.bt_prekini).performClick()
        // Answering Yes resets switches, texts, radio groups (no checked id, so -1) and photo
        // tags.
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(switches.none { it.isChecked } && texts.all { it.text.isEmpty() })
        assertTrue(groups.all { it.checkedRadioButtonId == -1 } && slots.all { it.tag == null })
    }

    @Test
    fun logOutDeletesTokenAndCloses() {
        val activity = startMain()
        shadowOf(activity).clickMenuItem(R.id.odjava)
        clickDialog(AlertDialog.BUTTON_POSITIVE)

        assertFalse(File(activity.filesDir, "mabspa_user.token").exists())
        assertEquals("Odjava je uspela. Datoteka mabspa_user.token je izbrisana.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitCloses() {
        val activity = startMain()
        shadowOf(activity).clickMenuItem(R.id.izhod)
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun helpShowsAndCloses() {
        val activity = startMain()
        shadowOf(activity).clickMenuItem(R.id.pomoc)
        // Help is shown as the message of a dialog.
        assertEquals(activity.getString(R.string.msg_pomoc), latestMessage())
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertFalse(latestDialog()!!.isShowing)
    }
}
