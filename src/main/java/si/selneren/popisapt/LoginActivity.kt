/*
 * Signs a user in and hands the email and token to MainActivity. On start it reads a stored
 * two-line file holding email then token. If that file is valid and the device is online, the
 * token is checked through RESTManager before MainActivity opens; offline, MainActivity opens at
 * once with an "offline" extra. Otherwise the user types credentials, and login fetches a token on
 * the IO dispatcher, checks it, saves it with writeTokenFile and starts MainActivity, or shows a
 * dialog with the error message.
 */
package si.selneren.popisapt

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileWriter
import java.io.IOException
import si.selneren.popisapt.data.Result
import si.selneren.popisapt.data.UserData
import si.selneren.popisapt.managers.RESTManager

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val etUporabnik = findViewById<EditText>(R.id.et_uporabnik)
        val etGeslo = findViewById<EditText>(R.id.et_geslo)
        val bt_vstopi = findViewById<Button>(R.id.bt_vstopi)

        // Pressing Done on the password keyboard runs the same login as the button, and the
        // lambda's value is what performClick returns; for any other action false is returned so
        // the system handles it.
        etGeslo.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                bt_vstopi.performClick()
            } else {
                false
            }
        }
        bt_vstopi.setOnClickListener {
            // login is a suspend function that joins a background job, so it must run inside a
            // coroutine; lifecycleScope cancels it when the activity is destroyed.
            lifecycleScope.launch {
                login(etUporabnik.text.toString(), etGeslo.text.toString())
            }
        }
        val storedUser = readTokenFile()
        if(storedUser is Result.Success) {
            val intent = Intent(this, MainActivity::class.java)
                .putExtra("email", storedUser.data.email)
                .putExtra("token", storedUser.data.token)
            val rm = RESTManager()
            val isOnline = rm.IsOnline(applicationContext)
            if(isOnline) {
                // If the stored token fails the check, nothing is started and the login form stays
                // on screen.
                val gotToken = RESTManager().TestToken(storedUser.data.token)
                if(gotToken)
                    startActivity(intent)
            }else
            {
                // Offline the token cannot be checked, so it is passed on unchecked with the
                // offline extra set.
                intent.putExtra("offline", true)
                startActivity(intent)
            }

        }
    }
    /**
     * Returns Success only when the file exists and has exactly two lines, the first taken as
     * email and the second as token; a missing file or any other line count gives an Error holding
     * an IOException with no message.
     */
    private fun readTokenFile() : Result<UserData> {
        var result: Result<UserData> =Result.Error(IOException())
        val file=File(this.filesDir,"mabspa_user.token")
        if(file.exists()) {
            val kv = file.readLines()
            if (kv.size == 2) {
                result = Result.Success(UserData(kv[0], kv[1]))
            }
        }
        return result
    }
    private fun writeTokenFile(ud:UserData){
        val file=File(this.filesDir,"mabspa_user.token")
        // Passing false overwrites the file, and the email and token go on two lines in the order
        // readTokenFile reads them.
        val fileWriter= FileWriter(file,false)
        val kv=ud.email+"\n"+ud.token;
        fileWriter.write(kv)
        fileWriter.close()
    }

    private suspend fun login(email: String, pass: String): Unit {
        var result: Result<UserData> =Result.Error(IOException())
        val isOnline=RESTManager().IsOnline(applicationContext)
        if(!isOnline)
        {
            AlertDialog.Builder(this)
                .setMessage( getString(R.string.msg_getonline))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.str_buttonOK)) { dialog, _ ->
                    dialog.dismiss()
                    }
                .create().show()
            return
        }
        // GetToken runs on the IO dispatcher, and join suspends until it finishes, so result is
        // read below only after the job has assigned it.
        val bgTask= lifecycleScope.launch(Dispatchers.IO) {
            result=RESTManager().GetToken(email,pass)
        }
        bgTask.join()
        if(result is Result.Success) {
            val requestResult = RESTManager().TestToken((result as Result.Success).data.token)
            if (requestResult) {
                writeTokenFile((result as Result.Success).data)
                val intent = Intent(this, MainActivity::class.java)
                    .putExtra("email", email)
                    .putExtra("token", (result as Result.Success).data.token)
                startActivity(intent)
                return
            }
            // A token that fails the check becomes an Error, so it reaches the same failure dialog
            // as a failed GetToken.
            result = Result.Error(IOException("Žeton ni veljaven."))
        }
        // Every Success has either returned above or been replaced by an Error, so result reaches
        // this cast only as an Error.
        val error= result as Result.Error
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.msg_loginFail) + "\n" + error.exception.message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.str_buttonOK)) { dialog, _ ->
            dialog.dismiss()
        }
            .create().show()
        return
        }
}
