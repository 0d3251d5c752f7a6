/*
 * Runs a survey form: the user fills in fields, adds up to four photos and a GPS fix, and submits
 * one PopisData record. onCreate reads the login extras, fills the ID autocomplete from
 * loadAPTlistJob, and wires the buttons. Submitting goes through isActivityDataReadyToPost, a
 * confirmation dialog and gatherPopisData. The record is then appended as a JSON line to
 * mabspa_offline.data and sent by postPopisData, which clears the form only on success. Several
 * fields carry state between callbacks: izbranaFotka (the photo slot), currentPhotoPath (the
 * capture file) and Lat/Lon (the last fix). Each photo is kept as a Bitmap in its ImageView tag
 * until it is encoded at submit.
 */
package si.selneren.popisapt

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.decodeBitmap
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import si.selneren.popisapt.data.PopisData
import si.selneren.popisapt.data.Result
import si.selneren.popisapt.data.UserData
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * The activity is its own LocationListener, so getLocation can pass `this` to
 * requestLocationUpdates, and fixes arrive in onLocationChanged below.
 */
class MainActivity : AppCompatActivity(), LocationListener{

    /**
     * Assigned in getLocation before updates are requested, so it is set by the time
     * onLocationChanged runs and calls removeUpdates.
     */
    private lateinit var locationManager: LocationManager
    /**
     * Request code that onRequestPermissionsResult matches for the fine-location request. It is
     * kept apart from CAMERA_PERMISSION_CODE (1), which that callback checks separately.
     */
    private val locationPermissionCode = 2
    /**
     * Built once in onCreate; its email is shown in the startup toast and becomes the operater
     * field of each record.
     */
    var user : UserData? = null
    /**
     * In the code shown, it only selects the title and is echoed in the startup toast.
     */
    private var offlineMode = false

    /**
     * Written only by onLocationChanged, as Double.toString text. Every reader checks
     * isInitialized first, because reading an unset lateinit throws.
     */
    private lateinit var Lat : String
    private lateinit var Lon : String

    /**
     * GALERIJA and REQUEST_IMAGE_CAPTURE are the request codes onActivityResult dispatches on.
     * CAMERA_PERMISSION_CODE is matched in onRequestPermissionsResult.
     */
    companion object {
        private const val CAMERA_PERMISSION_CODE = 1
        private const val CAMERA = 2
        private const val GALERIJA = 3
        private const val REQUEST_IMAGE_CAPTURE = 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // Calling toString on a missing extra yields the text "null", not a null reference, so
        // UserData always receives two non-null strings.
        user = UserData(
            intent.getStringExtra("email").toString(),
            intent.getStringExtra("token").toString()
        )

        // Defaults to false when the launching intent has no "offline" extra.
        offlineMode = intent.getBooleanExtra("offline", false)
        if (offlineMode) {
            title = getString(R.string.app_name_offline)
        } else {
            title = getString(R.string.app_name)
        }

        // pregledno sporočilo principalu
        Toast.makeText(
            applicationContext,
            "email:" + user?.email + "\noffline mode:" + offlineMode,
            Toast.LENGTH_LONG
        ).show()

        // loadAPTlist suspends, so it runs in a lifecycleScope coroutine. onCreate returns at once
        // and the dropdown is filled whenever the load finishes; the coroutine is cancelled if the
        // activity is destroyed first.
        lifecycleScope.launch {

            val acTVIDPT : AutoCompleteTextView = findViewById(R.id.ac_IDPT)
            loadAPTlist(acTVIDPT)
        }

        val mapActivityIntent = Intent(this, MapActivity::class.java)
        // The Activity Result API requires registration during onCreate, before the activity is
        // started. When MapActivity returns RESULT_OK with an "idApt" extra, that value replaces
        // the text of the ID field.
        val mapActivityResultLauncher =
                registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                    //handle activity result here
                    if (result.resultCode == Activity.RESULT_OK) {
                        val data: Intent? = result.data
                        val idApt = data?.getStringExtra("idApt")
                        Log.d("idApt", idApt.toString())
                        println("idApt:"+idApt)
                        val et_idAPT : AutoCompleteTextView = findViewById(R.id.ac_IDPT)
                        et_idAPT.setText(idApt)
                    }
                }

        val bt_zemljevid: Button = findViewById(R.id.bt_Zemljevid)
        bt_zemljevid.setOnClickListener {
            // The same intent object is reused on every click, so coordinates are refreshed on
            // each launch once a fix exists. Before any fix, the map opens with no coordinates at
            // all.
            if (::Lat.isInitialized && ::Lon.isInitialized) {
                mapActivityIntent.putExtra("Lat",Lat)
                mapActivityIntent.putExtra("Lon",Lon)
            }
            mapActivityResultLauncher.launch(mapActivityIntent)
        }

        val bt_locAcquire : Button = findViewById(R.id.bt_locAcquire)
        bt_locAcquire.setOnClickListener {

            // Asks before starting GPS; only the positive button calls getLocation, and cancelling
            // leaves the location unchanged.
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_pridobitevLokacije))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.str_buttonOK)) { _, _ ->
                    getLocation()
                }
                .setNegativeButton(getString(R.string.str_buttonPrekini)) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        }

        val bt_oddaj : Button = findViewById(R.id.bt_oddaj)
        bt_oddaj.setOnClickListener {

            // Validation runs before the dialog, so an incomplete form never reaches
            // gatherPopisData and only shows the toast.
            if ( isActivityDataReadyToPost() ) {

            AlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_potrditevOddaje))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.str_buttonYes)) { _, _ ->
                    val popisData = gatherPopisData()
                    // lokalno shrani, nato pošlje
                    val datoteka = File(filesDir,"mabspa_offline.data")
                    // The file is opened in append mode, so each confirmed submit adds one JSON
                    // line to it. It is written before the request starts, independent of the
                    // request's outcome.
                    val datoteka_writer = FileWriter(datoteka,true)
                    // encodeToString with a reified type requires PopisData to be @Serializable.
                    // The appended newline keeps one record per line, so the file can be read back
                    // line by line.
                    datoteka_writer.write(Json.encodeToString(popisData) + "\n")
                    datoteka_writer.close()
                    // pošlji POST
                    // The POST runs in a coroutine so the dialog callback returns at once.
                    // postPopisData tells the user the outcome when the request finishes.
                    lifecycleScope.launch {
                        postPopisData(popisData)
                    }
                }
                .setNegativeButton(getString(R.string.str_buttonNo)) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()

            } else {
                Toast.makeText(
                    applicationContext,
                    "Manjkajo zahtevani podatki!",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Clearing the form is confirmed first, because clearActivity discards every entry and
        // photo with no undo.
        val bt_prekini : Button = findViewById(R.id.bt_prekini)
        bt_prekini.setOnClickListener {

            AlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_potrditevPrekinitve))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.str_buttonYes)) { _, _ ->
                    clearActivity()
                }
                .setNegativeButton(getString(R.string.str_buttonNo)) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        }

        // All four slots follow the same pattern, with indexes 0 to 3 matching the branches of
        // onActivityResult.
        val iw_foto0 : ImageView = findViewById(R.id.iw_foto0)
        iw_foto0.setOnClickListener {
            // izbranaFotka records which photo slot was tapped. onActivityResult reads it to decide
            // which ImageView receives the picture, so it must be set before the menu opens.
            izbranaFotka = 0
            showPhotoMenu(iw_foto0)
        }
        val iw_foto1 : ImageView = findViewById(R.id.iw_foto1)
        iw_foto1.setOnClickListener {
            izbranaFotka = 1
            showPhotoMenu(iw_foto1)
        }
        val iw_foto2 : ImageView = findViewById(R.id.iw_foto2)
        iw_foto2.setOnClickListener {
            izbranaFotka = 2
            showPhotoMenu(iw_foto2)
        }
        val iw_foto3 : ImageView = findViewById(R.id.iw_foto3)
        iw_foto3.setOnClickListener {
            izbranaFotka = 3
            showPhotoMenu(iw_foto3)
        }
    }

    // clear all
    private fun clearActivity() {

        // Resets every widget that gatherPopisData reads, plus the location text. Lat and Lon are
        // not reset, so the previous fix stays available to the map buttons and to the next
        // record's lokacija.
        val acIDPT : AutoCompleteTextView = findViewById(R.id.ac_IDPT)
        acIDPT.text.clear()

        val rgNamen : RadioGroup = findViewById(R.id.rg_namenPT)
        rgNamen.clearCheck()

        val swNaselje = findViewById<Switch>(R.id.sw_vNaselju)
        swNaselje.isChecked = false
        // et_podatkiOCesti
        val etPodatkiOCesti : EditText = findViewById(R.id.et_podatkiOCesti)
        etPodatkiOCesti.text.clear()

        val rgTip : RadioGroup = findViewById(R.id.rg_tip)
        rgTip.clearCheck()

        val swSirina : Switch = findViewById(R.id.sw_sirinaVecOd55)
        swSirina.isChecked = false

        val swPreglednostNaprej = findViewById<Switch>(R.id.sw_preglednostNaprej)
        swPreglednostNaprej.isChecked = false

        val swPreglednostNazaj = findViewById<Switch>(R.id.sw_preglednostNazaj)
        swPreglednostNazaj.isChecked = false

        val swTalna = findViewById<Switch>(R.id.sw_talnaOznacba)
        swTalna.isChecked = false

        val swZnak = findViewById<Switch>(R.id.sw_prometniZnak)
        swZnak.isChecked = false

        val swCakalisce = findViewById<Switch>(R.id.sw_cakalisce)
        swCakalisce.isChecked = false

        val swCakalnica = findViewById<Switch>(R.id.sw_cakalnica)
        swCakalnica.isChecked = false

        val swVoznired = findViewById<Switch>(R.id.sw_vozniRed)
        swVoznired.isChecked = false

        val opombe : EditText = findViewById(R.id.et_opombe)
        opombe.text.clear()

        val iw_foto0 : ImageView = findViewById(R.id.iw_foto0)
        // gatherPopisData treats a null tag as an empty slot. Resetting only the picture would
        // still submit the old Bitmap.
        iw_foto0.tag = null
        iw_foto0.setImageResource(android.R.drawable.ic_menu_camera)
        val iw_foto1 : ImageView = findViewById(R.id.iw_foto1)
        iw_foto1.tag = null
        iw_foto1.setImageResource(android.R.drawable.ic_menu_camera)
        val iw_foto2 : ImageView = findViewById(R.id.iw_foto2)
        iw_foto2.tag = null
        iw_foto2.setImageResource(android.R.drawable.ic_menu_camera)
        val iw_foto3 : ImageView = findViewById(R.id.iw_foto3)
        iw_foto3.tag = null
        iw_foto3.setImageResource(android.R.drawable.ic_menu_camera)

        val etLoc : EditText = findViewById(R.id.et_locNew)
        etLoc.text.clear()

        val sV2 : ScrollView = findViewById(R.id.scrollView2)
        // Scrolls back to the top so the next entry starts at the first field.
        sV2.fullScroll(ScrollView.FOCUS_UP)

    }

    // Preveri ali je sploh smiselno poslati podatke
    private fun isActivityDataReadyToPost() : Boolean {
        // checking if idPt is null
        val idPt : AutoCompleteTextView = findViewById(R.id.ac_IDPT)
        if (idPt != null) {
            // isNullOrBlank also rejects text made only of spaces, so "   " counts as missing.
            if (idPt.text.isNullOrBlank()) {
                return false
            }
        } else {
            return false
        }

        // checking if locNEW null
        val locNew : EditText = findViewById(R.id.et_locNew)
        if (locNew != null) {
            // The check is on the field's text, which onLocationChanged fills. Any non-blank text
            // passes, whether or not Lat/Lon have been set.
            if (locNew.text.isNullOrBlank()) {
                return false
            }
        } else {
            return false
        }

        // checking if active type radiobutton
        val rgTip : RadioGroup = findViewById(R.id.rg_tip)
        // NO_ID means no button is checked. Only the type group is required here; the purpose
        // group may stay empty.
        if (rgTip.checkedRadioButtonId == View.NO_ID) {
            return false
        }

        return true
    }

    // Asyncroni lifecycle task for data from APT_list
    private suspend fun loadAPTlist(acTVIDPT: AutoCompleteTextView) {

        // Error is the default. It is the value reported if the IO job ends without assigning a
        // result.
        var result: Result<Any> = Result.Error(IOException())
        // The load runs on Dispatchers.IO. join suspends this main-thread coroutine until the load
        // is done, so the adapter below is built back on the main thread.
        val job = lifecycleScope.launch(Dispatchers.IO) {
            result = loadAPTlistJob(this@MainActivity)
        }
        job.join()
        // The cast relies on loadAPTlistJob returning a JSONArray as its success payload. On
        // failure no adapter is set; the field still accepts typed input but offers no
        // suggestions.
        if (result is Result.Success<*>) {
            // populate the APT autocomplete list
            val response = (result as Result.Success<JSONArray>).data

            // Each entry is "<idPostajnaTocka> <ime>". For example, {"idPostajnaTocka": 12, "ime":
            // "Center"} becomes "12 Center". gatherPopisData later keeps only the text before the
            // first space, here "12".
            val aptEntries : Array<String> = Array(response.length()) { index ->
                val jsObject = response.getJSONObject(index)

                val idPT = jsObject.get("idPostajnaTocka").toString()
                val ime = jsObject.get("ime").toString()
                val aptStringEntry = idPT + " " + ime
                aptStringEntry
            }

            val arrayAdapterApt = ArrayAdapter(
                applicationContext,
                android.R.layout.simple_spinner_dropdown_item,
                aptEntries
            )
            acTVIDPT.setAdapter(arrayAdapterApt)
        }
    }

    /**
     * Uses the same IO-job-and-join pattern as loadAPTlist. The request runs off the main thread,
     * while the form and toasts are handled on the main thread afterwards.
     */
    suspend fun postPopisData(popisData: PopisData) {
        // connection request success flag
        var result: Result<Any> = Result.Error(IOException())
        // start fresh coroutine for connecting with server
        val job = lifecycleScope.launch (Dispatchers.IO) {
            result = postPopisDataJob(this@MainActivity, popisData)
        }
        job.join() // wait for job to finish
        // The form is cleared only on Success. On failure, the entered data stays for another
        // attempt and the user is told why.
        if (result is Result.Success<*>) {
            // The form is cleared before the toast, so the user sees an empty form together with
            // the confirmation.
            clearActivity()
            Toast.makeText(
                applicationContext,
                getString(R.string.msg_podatkiOddani) + " in zapisani v " + filesDir + "/mabspa_offline.data",
                Toast.LENGTH_LONG
            ).show()
        } else {
            // Any non-Success result is treated as a Result.Error here, and its exception message
            // is appended to the failure text.
            Toast.makeText(
                applicationContext,
                getString(R.string.msg_oddajaNeuspela) + "\n" + (result as Result.Error).exception.message,
                Toast.LENGTH_LONG
            ).show()
        }
    }
    // local function for collecting all activity data into single data easy object
    private fun gatherPopisData() : PopisData {

        // ustvari UUID
        val uuid = UUID.randomUUID().toString()
        // PT ID
        val et_idPT : AutoCompleteTextView = findViewById(R.id.ac_IDPT)
        // Keeps the text before the first space: "12 Center" gives "12", and " 12 " trims to "12".
        // Text with no space is kept whole. split always returns at least one element, so index 0
        // exists.
        val idPt: String = et_idPT.text.toString().trim().split(" ")[0]

        // Namen radio button
        val rgNamen: RadioGroup = findViewById(R.id.rg_namenPT)
        // namen stays null when no purpose button is checked. Each radio button must carry an
        // integer tag, so a tag of "3" becomes 3.
        var namen: Int? = null
        if (rgNamen.checkedRadioButtonId != View.NO_ID) {
            val id = rgNamen.checkedRadioButtonId
            val radioButton: RadioButton = findViewById(id)
            namen = radioButton.tag.toString().toInt()
        }
        val sw_vNaseljuButton: Switch = findViewById(R.id.sw_vNaselju)
        val vNaselju = sw_vNaseljuButton.isChecked

        // Podatki o cesti
        val et_podatkiOCesti : EditText = findViewById(R.id.et_podatkiOCesti)
        // A comma-separated road entry: "A1, 5, 120" gives "A1", "5" and "120". split always
        // yields at least one element, so the first value is at least "". A missing second or
        // third part becomes the string "null", and parts after the third are ignored.
        val podatkiOCesti = et_podatkiOCesti.text.trim().split(",")

        val cestnaStevilka = if (podatkiOCesti.size >= 1) podatkiOCesti[0].trim() else "null"
        val podatkiStevilka = if (podatkiOCesti.size >= 2) podatkiOCesti[1].trim() else "null"
        val razdalja = if (podatkiOCesti.size >= 3) podatkiOCesti[2].trim() else "null"

        // Tip radio button
        val rgTip: RadioGroup = findViewById(R.id.rg_tip)
        // Null when nothing is checked, although isActivityDataReadyToPost already requires a type
        // before this method can run.
        var tipID: Int? = null
        if (rgTip.checkedRadioButtonId != View.NO_ID) {
            val id = rgTip.checkedRadioButtonId
            val radioButton: RadioButton = findViewById(id)
            tipID = radioButton.tag.toString().toInt()
        }

        // sirinaVecOd55
        val sw_sirinaVecOd55 : Switch = findViewById(R.id.sw_sirinaVecOd55)
        val sirinaVecOd55 = sw_sirinaVecOd55.isChecked


        val sw_cakalisce : Switch = findViewById(R.id.sw_cakalisce)
        val cakalisce = sw_cakalisce.isChecked
        val sw_cakalnica : Switch = findViewById(R.id.sw_cakalnica)
        val cakalnica = sw_cakalnica.isChecked

        val sw_preglednostNaprej : Switch = findViewById(R.id.sw_preglednostNaprej)
        val preglednostNaprej = sw_preglednostNaprej.isChecked

        val sw_preglednostNazaj : Switch = findViewById(R.id.sw_preglednostNazaj)
        val preglednostNazaj = sw_preglednostNazaj.isChecked

        val talnaOznacba : Switch = findViewById(R.id.sw_talnaOznacba)
        val imaTalnoOznacbo = talnaOznacba.isChecked
        val prometniZnak : Switch = findViewById(R.id.sw_prometniZnak)
        val imaPrometniZnak = prometniZnak.isChecked
        val sw_vozniRed : Switch = findViewById(R.id.sw_vozniRed)
        val vozniRed = sw_vozniRed.isChecked

        //Opombe
        val et_opombe : EditText = findViewById(R.id.et_opombe)
        val opombe = et_opombe.text.toString().trim()

        //Slike
        //iw_foto0, iw_foto1, iw_foto2, iw_foto3
        val fotke0 : ImageView = findViewById(R.id.iw_foto0)
        // A non-null tag is the Bitmap stored by onActivityResult. It is encoded to Base64 PNG
        // here; an empty slot is sent as null.
        var fotka0: String? = null
        fotke0.tag?.let {
            val f = fotke0.tag as Bitmap
            fotka0 = bitmapToBase64(f)
        }

        var fotka1: String? = null
        val fotke1 : ImageView = findViewById(R.id.iw_foto1)
        if (fotke1.tag != null) {
            val f = fotke1.tag as Bitmap
            fotka1 = bitmapToBase64(f)
        }

        var fotka2: String? = null
        val fotke2 : ImageView = findViewById(R.id.iw_foto2)
        if (fotke2.tag != null) {
            val f = fotke2.tag as Bitmap
            fotka2 = bitmapToBase64(f)
        }

        var fotka3: String? = null
        val fotke3 : ImageView = findViewById(R.id.iw_foto3)
        if (fotke3.tag != null) {
            val f = fotke3.tag as Bitmap
            fotka3 = bitmapToBase64(f)
        }

        //Datum in cas
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Without an explicit Locale, SimpleDateFormat uses the device's default locale and time
        // zone. The pattern gives a four-digit year and a 24-hour clock.
        val currentDateandTime: String = sdf.format(Date())

        // lokacija
        var lokacija: String? = null
        // Only a fix from onLocationChanged sets Lat and Lon; without one the location stays
        // null. The value is EWKT with longitude first: Lon 14.5 and Lat 46.05 give
        // "SRID=4326;POINT(14.5 46.05)".
        if (::Lat.isInitialized && ::Lon.isInitialized) {
             lokacija = "SRID=4326;POINT($Lon $Lat)"
        }

        // user is set in onCreate. A missing email extra arrives here as the text "null".
        val operater = user?.email.toString()

        // Arguments are positional, so their order must match the PopisData constructor exactly.
        return PopisData(uuid,idPt,vNaselju,cestnaStevilka,podatkiStevilka,razdalja,tipID,sirinaVecOd55,
                            preglednostNaprej,preglednostNazaj,imaTalnoOznacbo,
                            imaPrometniZnak, cakalisce, cakalnica, vozniRed, opombe, lokacija,
                            fotka0, fotka1, fotka2, fotka3, currentDateandTime, operater)
    }

    /**
     * Called only after the tapped slot has set izbranaFotka. Both menu choices return through
     * onActivityResult, which uses that index. Returning true marks the item click as handled.
     */
    private fun showPhotoMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.inflate(R.menu.header_menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.slikaj -> {
                    Toast.makeText(this, item.title, Toast.LENGTH_SHORT).show()
                    dispatchTakePictureIntent()
                }
                R.id.galerija -> {
                    Toast.makeText(this, item.title, Toast.LENGTH_SHORT).show()
                    openGallery()
                }
            }
            true
        }
        popup.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater: MenuInflater = menuInflater
        // Inflates the action bar entries that onOptionsItemSelected dispatches on.
        inflater.inflate(R.menu.action_bar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.pomoc -> {
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.msg_pomoc))
                    .setPositiveButton(getString(R.string.str_buttonOK)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
                true
            }

            // Launched with plain startActivity, so an ID picked on the map is not written back
            // here, unlike the bt_Zemljevid button.
            R.id.zemljevid -> {
                val mapIntent = Intent(this, MapActivity::class.java)
                if (::Lat.isInitialized && ::Lon.isInitialized) {
                    mapIntent.putExtra("Lat",Lat)
                    mapIntent.putExtra("Lon",Lon)
                }
                startActivity(mapIntent)
                true
            }

            R.id.odjava -> {
                // Logout removes the stored token file from internal storage, then closes every
                // activity in the task.
                val deleteFileName = "mabspa_user.token"
                val deleteFile = File(filesDir, deleteFileName)

                AlertDialog.Builder(this)
                    .setMessage(R.string.msg_potrditevOdjave)
                    .setPositiveButton(R.string.str_buttonYes) { dialog, _ ->
                        try {
                            if (deleteFile.exists()) {
                                deleteFile.delete()
                                val sporocilo = "Odjava je uspela. Datoteka " + deleteFileName + " je izbrisana."
                                Toast.makeText(applicationContext, sporocilo, Toast.LENGTH_LONG).show()
                            }
                        } catch (err : IOException) {
                            val sporocilo = "Datoteke " + deleteFileName + " se ni dalo izbrisati."
                            Toast.makeText(applicationContext, sporocilo, Toast.LENGTH_LONG).show()
                        }
                        // finishAffinity runs whether or not the file existed or the delete
                        // succeeded.
                        finishAffinity()
                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.str_buttonNo) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
                true
            }

            R.id.izhod -> {

                // Exit closes all activities in the task but leaves the token file in place.
                AlertDialog.Builder(this)
                    .setMessage("Aplikacija se bo zaprla.")
                    .setPositiveButton("OK") { _, _ ->
                            finishAffinity()
                    }
                    .create()
                    .show()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // index of the photo slot chosen in the popup menu
    var izbranaFotka = -1
    private fun openGallery() {
        // The picked image comes back to onActivityResult under GALERIJA, with its content Uri in
        // data.data.
        val galleryIntent = Intent(Intent.ACTION_PICK)
        galleryIntent.type = "image/*"
        startActivityForResult(galleryIntent, GALERIJA)
    }

    /**
     * PNG is lossless, so the quality value 90 has no effect on it. Base64.DEFAULT inserts line
     * breaks into the output; the resulting string becomes a fotka field of PopisData.
     */
    private fun bitmapToBase64(bitmap: Bitmap): String? {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos)
        val imageBytes = baos.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    private fun getLocation() {
        locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Without permission, the method only asks and returns. onRequestPermissionsResult just
        // shows a toast, so the user must tap the button again to get a fix.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationPermissionCode)
            return
        }
        // GPS only, with a minimum time of 0 and distance of 0, so the first available fix is
        // delivered. onLocationChanged removes the updates, which gives one fix per request.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled camera or gallery screen does not return RESULT_OK, so the slot keeps its
        // previous picture and tag.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // The camera writes to the file created by createImageFile through EXTRA_OUTPUT,
                // so the image is read from currentPhotoPath rather than from data. The tag
                // receives the full-size decode of that file.
                val path = Uri.parse(currentPhotoPath)
                when (izbranaFotka){
                    0-> {
                        findViewById<ImageView>(R.id.iw_foto0).setImageURI(path)
                        findViewById<ImageView>(R.id.iw_foto0).tag = BitmapFactory.decodeFile(currentPhotoPath)
                    }
                    1-> {
                        findViewById<ImageView>(R.id.iw_foto1).setImageURI(path)
                        findViewById<ImageView>(R.id.iw_foto1).tag = BitmapFactory.decodeFile(currentPhotoPath)
                    }
                    2-> {
                        findViewById<ImageView>(R.id.iw_foto2).setImageURI(path)
                        findViewById<ImageView>(R.id.iw_foto2).tag = BitmapFactory.decodeFile(currentPhotoPath)
                    }
                    3-> {
                        findViewById<ImageView>(R.id.iw_foto3).setImageURI(path)
                        findViewById<ImageView>(R.id.iw_foto3).tag = BitmapFactory.decodeFile(currentPhotoPath)
                    }
                    else   -> System.out.print("ni prislo do pritiska")
                }
            }
         //GALLERY
            if (requestCode == GALERIJA) {
                val path = data?.data?.path

                val bitmap : Bitmap
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    TODO("VERSION.SDK_INT < P")
                } else {
                    // The decoder is asked for a software allocation, so the bitmap's pixels sit
                    // in ordinary memory, where bitmapToBase64 compresses them at submit.
                    var source  = ImageDecoder.createSource(this.contentResolver,data?.data!!);
                    bitmap = source.decodeBitmap { _, _ ->
                        allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    }
                }

                // Uses the same slot dispatch as the camera branch, but shows the picture from the
                // returned content Uri.
                when (izbranaFotka){
                    0-> {
                        val iw_Foto0_edit : ImageView = findViewById(R.id.iw_foto0)
                        iw_Foto0_edit.setImageURI(data?.data)
                        iw_Foto0_edit.tag = bitmap
                    }
                    1-> {
                        val iw_Foto1_edit : ImageView = findViewById(R.id.iw_foto1)
                        iw_Foto1_edit.setImageURI(data?.data)
                        iw_Foto1_edit.tag = bitmap
                    }
                    2-> {
                        val iw_Foto2_edit : ImageView = findViewById(R.id.iw_foto2)
                        iw_Foto2_edit.setImageURI(data?.data)
                        iw_Foto2_edit.tag = bitmap
                    }
                    3-> {
                        val iw_Foto3_edit : ImageView = findViewById(R.id.iw_foto3)
                        iw_Foto3_edit.setImageURI(data?.data)
                        iw_Foto3_edit.tag = bitmap
                    }
                    else   -> System.out.print("ni prislo do pritiska")
                }
            }
        }
    }

    fun saveBitmapAsPng(bmp: Bitmap, f: File?) {
        try {
            val out = FileOutputStream(f)
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Set by createImageFile before the capture intent starts, and read when REQUEST_IMAGE_CAPTURE
     * returns.
     */
    lateinit var currentPhotoPath : String
    @Throws(IOException::class)
    private fun createImageFile() : File {

        // The name is "JPEG_" plus the yyyyMMdd_HHmmss time plus "_". createTempFile then adds a
        // random part and ".jpg", so two captures in the same second still get distinct files.
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss")
        val currentDateandTime: String = sdf.format(Date())
        val imageFileName = "JPEG_"+currentDateandTime+"_"
        // app-specific external pictures directory
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageFileName,
            ".jpg",
            storageDir
        ).apply {
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Nothing happens if no app can handle the capture intent or the image file cannot be created.
     * The FileProvider authority must match a provider declared for the app, or getUriForFile
     * throws.
     */
    private fun dispatchTakePictureIntent() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(packageManager)?.also {
                // Create the File where the photo should go
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    null
                }
                // Continue only if the File was successfully created
                photoFile?.also {

                    val photoURI: Uri = FileProvider.getUriForFile(
                            this,
                            "com.example.android.fileprovider",
                            it
                    )
                    // Without camera permission, the capture is not started and permission is
                    // requested instead. On a grant, onRequestPermissionsResult calls this method
                    // again, which creates a new image file.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                    } else {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE);
                    }
                }
            }
        }
    }

    private fun galleryAddPic() {
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also { mediaScanIntent ->
            val f = File(currentPhotoPath)
            mediaScanIntent.data = Uri.fromFile(f)
            sendBroadcast(mediaScanIntent)
        }
    }

    /**
     * Looked up again on each fix and used only to show the coordinates.
     */
    private lateinit var et_locNew : EditText
    override fun onLocationChanged(location: Location) {
        et_locNew = findViewById(R.id.et_locNew)
        // %.7f follows the default locale, so the decimal separator may be a comma. For example,
        // latitude 46.05 shows as "46.0500000" or "46,0500000". Lat and Lon below use toString,
        // which always uses a dot, so the EWKT text in gatherPopisData stays parseable.
        var Lat2 = "%.7f".format(location.latitude)
        var Lon2 = "%.7f".format(location.longitude)
        et_locNew.setText("LAT: ${Lat2}°, LON: ${Lon2}°")

        Lat = location.latitude.toString()
        Lon = location.longitude.toString()

        locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationPermissionCode)
        }
        // Stops updates after this first fix, so each confirmation of the location button yields
        // one reading.
        locationManager.removeUpdates(this)


    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        // Called by the platform when the provider's status changes; the user is only notified.
        Toast.makeText(this, getString(R.string.msg_locationChanged), Toast.LENGTH_SHORT).show()
    }

    override fun onProviderEnabled(provider: String) {

        Toast.makeText(this, getString(R.string.msg_locationAccessEnabled), Toast.LENGTH_SHORT).show()

    }

    /**
     * Shown when GPS is turned off, including while a fix is pending, since only GPS_PROVIDER is
     * requested.
     */
    override fun onProviderDisabled(provider: String) {

        AlertDialog.Builder(this)
            .setMessage(getString(R.string.msg_GNSSnotAvailable))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.str_buttonOK)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == locationPermissionCode) {
            // grantResults is empty when the request was interrupted, so that case falls through
            // to the denied message.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.msg_locationPermissionGranted), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.msg_locationPermissionDenied), Toast.LENGTH_SHORT).show()
            }
        }

        if (requestCode == CAMERA_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // the capture the tap asked for, now that the camera may be used
                dispatchTakePictureIntent()
            }
        }
        else {
            Toast.makeText(this, "Dovoljenje", Toast.LENGTH_LONG).show()
        }

    }


}
