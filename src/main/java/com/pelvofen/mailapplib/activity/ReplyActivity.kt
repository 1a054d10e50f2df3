package com.pelvofen.mailapplib.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.dialog.CannedResponseDialog
import com.pelvofen.mailapplib.R
import logging.Logger
import app.util.Toaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

class ReplyActivity : AppCompatActivity() {

    private var notificationId: Int = 0

    private var replyText: EditText? = null

    private val scope = CoroutineScope(Dispatchers.Main)
    private var cannedDialog: DialogFragment? = null
    private val cannedListener = CannedDialogListener()

    // Filled in by `onStart` and emptied by `onStop`.
    companion object {

        // Static, so it is shared by all instances; whichever instance stops last leaves it false.
        private var visible = false

        private val className = ReplyActivity::class.java.name

        fun isVisible() = visible
    }

    /**
     * Returns an empty string when the query throws, yields no cursor, finds no row, or the
     * replyTo column cannot be read.
     */
    private fun getRecipient(context: Context, id: Int): String {
        var contactName = ""
        val contentResolver = context.contentResolver
        val c: Cursor?
        try {
            c = contentResolver.query(AlertUris.notificationTableUri,
                null, "_id=?", arrayOf("" + id), null)
        } catch (e: Exception) {
            e.printStackTrace()
            return contactName
        }

        if (c == null) {
            Log.w(className, "Notification event no longer exists")
            return "" // event is no longer available
        }

        try {
            c.use {
                if (it.count == 0) {
                    Log.w(className, "Notification event no longer exists")
                    return contactName
                }

                it.moveToFirst()
                contactName = it.getString(it.getColumnIndexOrThrow("replyTo"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return contactName
    }


    private fun closeActivity() {
        finish()
    }

    /**
     * The send runs on scope, which nothing here cancels, so it keeps going after finish() below.
     */
    private fun sendReplyAndFinish(text: String, contactName: String) {
        scope.launch {
            sendReply(text)
        }
        setResult(RESULT_OK)
        finish() // does animation
    }

    private suspend fun sendReply(text: String) {
        // The send runs on the IO dispatcher; only the Boolean result comes back to the main
        // thread for the toast.
        var result = withContext(Dispatchers.IO) {
            (ActivityIntents.sendReply(applicationContext, null, notificationId.toString(), text))
        }
        try {
            if (result) {
                Toaster.show(applicationContext, "Sent", Toast.LENGTH_SHORT)
            } else {
                Toaster.show(applicationContext, "Send failed", Toast.LENGTH_SHORT)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
    }


    inner class CannedDialogListener : CannedResponseDialog.CannedResponseListener {
        override fun onCancelled(dialog: DialogFragment) {
            dialog.dismiss()
            // Clearing the reference on both outcomes means a later showCannedDialog always starts
            // with a new instance.
            cannedDialog = null
        }

        override fun onMessageChosen(dialog: DialogFragment, sampleChosen: String?) {
            dialog.dismiss()
            cannedDialog = null
            // Parsing as HTML and taking text() strips markup, so only the visible text reaches
            // the edit box.
            replyText!!.setText(Jsoup.parse(sampleChosen).text())
        }
    }

    private fun showCannedDialog(){
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        cannedDialog = CannedResponseDialog.newInstance(cannedListener)
        try {
            val args = Bundle()
            cannedDialog?.arguments = args
            cannedDialog?.show(ft, "canned_dialog_tag")
        } catch (e1: Exception) {
            Log.e(className, e1.toString())
        }
    }

    override fun onCreate(bundle: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView, so this has
        // to stay first.
        supportRequestWindowFeature(1)
        super.onCreate(bundle)
        window.setBackgroundDrawableResource(R.drawable.dark_bg)
        setContentView(R.layout.dialog_reply)
        // A missing extra gives -1, which matches no row, so the title falls back to
        // R.string.recipient.
        notificationId = intent.getIntExtra("notification_info_id", -1)

        var contactName = getRecipient(this, notificationId)
        if (contactName.isEmpty()) {
            contactName = getString(R.string.recipient)
        }
        title = contactName

        replyText = findViewById<EditText>(R.id.edt)
        // -0x1 is 0xFFFFFFFF as an ARGB int, with every channel at 255.
        replyText?.setTextColor(-0x1)
        findViewById<ImageView>(R.id.btn_send).setOnClickListener {
            Log.d(className, "onCreate: send is clicked in Reply Activity 95")
            val text = replyText?.text.toString()
            sendReplyAndFinish(text, contactName)
        }

        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            closeActivity()
        }

        findViewById<ImageView>(R.id.img_mic).setOnClickListener {
            try {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                // Request code 34 must match the check in onActivityResult, or the recognised text
                // is dropped.
                startActivityForResult(intent, 34)
            } catch (e1: ActivityNotFoundException) {
                try {
                    Logger.warn(className, "warning abnormal device: voice search app not installed: launching installer")
                    Toaster.toast(this, "error no voice search app", Toast.LENGTH_LONG)
                    // Used only when no activity handles speech recognition; if this also fails,
                    // the error is only logged.
                    var toMarketIntent = Intent( Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.google.android.voicesearch") )
                    startActivity(toMarketIntent)
                } catch (e: Exception) {
                    Logger.error(className, "Opening android market failed" + e.message )
                }
            }
        }

        findViewById<Button>(R.id.btn_canned).setOnClickListener  {
            showCannedDialog()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?){
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == 34) && (resultCode == RESULT_OK) && (null != data))
        {
            // when you do a ACTION_RECOGNIZE_SPEECH you get an array back
            val text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Only the first result is used; it is the recogniser's top candidate.
            replyText!!.setText(text!![0])
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs on every destroy except a configuration change, so PopupActivity is started after send, cancel and back alike.
        if (!isChangingConfigurations) {
            Toaster.startActivity(this, PopupActivity::class.java)
        }
    }

    override fun finish() {
        super.finish()
        // Called right after finish so the slide animation replaces the default one; the same
        // applies to startActivity and onBackPressed.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    override fun onBackPressed(){
        super.onBackPressed()
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    override fun onStart() {
        super.onStart()
        visible = true
    }


    override fun onStop() {
        super.onStop()
        visible = false
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }


}
