/*
 * Shows a note's text in a full-screen edit field and hands the edited text back to the caller on
 * back. onCreate reads the UID, text and name extras and registers inset and back handling.
 * onResume fills the field once. The back handler compares the field with the original text and
 * asks whether to save only if they differ. Yes returns RESULT_OK with the note, UID and name
 * extras, No returns RESULT_CANCELED, and Cancel keeps the screen open.
 */
package com.draritia.pppbase

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.math.max

class NotesActivity : AppCompatActivity() {
    private var name: String? = null
    private var text: String? = null
    private var uid: Int? = null
    // Set once the incoming text is in the edit field, which keeps it and the user's edits from
    // then on, also across recreation.
    private var textShown = false

    private fun registerBackHandler() {
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val editText = findViewById<EditText>(R.id.notes_activity_text)
                val editedText = editText.text.toString()

                // With no incoming text, any non-empty edit counts as a change. For example,
                // original "a" and field "a" finishes without asking.
                val shouldPrompt = text?.let { editedText != it } ?: editedText.isNotEmpty()
                if (shouldPrompt) {
                    AlertDialog.Builder(this@NotesActivity)
                        .setMessage("Do you wish to save your changes?")
                        .setTitle("Save")
                        .setCancelable(true)
                        .setPositiveButton("Yes") { di, i ->
                            val extras = Intent()
                            extras.putExtra("note", editedText)
                            extras.putExtra("UID", uid)
                            extras.putExtra("name", name)
                            setResult(RESULT_OK, extras)
                            di.dismiss()
                            finish()
                        }
                        .setNeutralButton("No") { di, i ->
                            setResult(RESULT_CANCELED)
                            di.dismiss()
                            finish()
                        }
                        .setNegativeButton("Cancel") { di, i -> di.cancel() }
                        .create()
                        .show()
                } else {
                    Util.logDebug("No changes to text.")
                    // Finishing without setResult leaves the result at its default,
                    // RESULT_CANCELED.
                    finish()
                    return
                }
            }
        }

        onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun setupEdgeToEdgeInsets() {
        // Insets are applied by hand only from API 35 onward, where apps targeting it are drawn
        // edge to edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById<EditText>(R.id.notes_activity_text)) { v: View, insets: WindowInsetsCompat ->
                applyInsets(v, insets)
            }
        }
    }

    private fun applyInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        // extra is raw pixels, not dp, and is added on every side.
        val extra = 10
        v.setPadding(
            sysBars.left + extra,
            sysBars.top + extra,
            sysBars.right + extra,
            max(sysBars.bottom, ime.bottom) + extra
        )
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ab = supportActionBar
        if (ab != null) {
            ab.hide()
        }
        setContentView(R.layout.notes_activity)
        // A non-null bundle means the activity is being recreated and the field already holds
        // restored content.
        textShown = savedInstanceState != null
        val i = getIntent()
        if (i != null) {
            // uid becomes -1 when the intent carries no UID extra, and that -1 is what gets sent
            // back on save.
            this.uid = i.getIntExtra("UID", -1)
            this.text = i.getStringExtra("text")
            this.name = i.getStringExtra("name")
        }
        setupEdgeToEdgeInsets()
        registerBackHandler()
    }

    protected override fun onResume() {
        super.onResume()
        val text = this.text
        if (text != null && !textShown) {
            findViewById<EditText>(R.id.notes_activity_text).setText(text)
            textShown = true
        }
    }
}
