/*
 * Collects one line of text, set up entirely from optional arguments: title, instructions, initial
 * text, footer, hint, input type, a check label id and its starting state. When a check label is
 * given, a checkbox appears; checking it clears the field, and typing unchecks it. Type 1 masks
 * the field and uses the same checkbox as a show-password toggle. OK sends the trimmed text, plus
 * the check state when the listener is a CheckTextDialogCallback. Neither button dismisses the
 * dialog while a listener is set.
 */
package app.dialog

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.main.BaseDialog
import com.pelvofen.mailapplib.R

class TextDialog : BaseDialog() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        val window = dialog!!.window
        if (window != null) {
            // Requests that the soft keyboard show with the dialog; the window exists here because
            // the dialog is created before this callback.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
    }

    interface TextListener {
        fun onTextConfirmed(
            dialog: DialogFragment?,
            text: String?,
        )

        fun onCancelled(dialog: DialogFragment?)
    }

    interface CheckTextDialogCallback : TextListener {
        fun onCheckTextConfirmed(
            dialog: DialogFragment?,
            text: String?,
            checked: Boolean,
        )
    }

    private var listener: TextListener? = null

    fun setListener(listener: TextListener?) {
        this.listener = listener
    }

    /**
     * Resource id of the check label from "check_string_id". -1 means no label, which skips the
     * check setup and the uncheck-on-typing rule.
     */
    private var checkStringId = -1
    /**
     * Kept so the text watcher and the check callbacks can look up views after onCreateView
     * returns.
     */
    private var rootView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        rootView = inflater.inflate(R.layout.dialog_text, container, false)
        // Defaults for a dialog with no arguments: empty strings, plain text input, unchecked.
        var title: String? = ""
        var hint: String? = ""
        var editTxt: String? = ""
        var txt: String? = ""
        val args = arguments
        var type = 0
        var checked = false
        var instructions: String? = ""
        var footer: String? = ""
        if (args != null) {
            title = args.getString("title")
            instructions = args.getString("instructions")
            txt = args.getString("text")
            footer = args.getString("footer", "")
            hint = args.getString("hint")
            type = args.getInt("type", 0)
            checked = args.getBoolean("checked", false)
            checkStringId = args.getInt("check_string_id", -1)
        }
        // A null or empty title falls back to the generic enter_text string.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.enter_text)
        }
        if (!TextUtils.isEmpty(footer)) {
            val txtFooter = rootView?.findViewById<View>(R.id.txt_footer) as TextView?
            txtFooter?.visibility = View.VISIBLE
            txtFooter?.text = footer
        }
        // a text of "-1" starts the box checked and leaves the field empty
        if (!TextUtils.isEmpty(txt) && txt == "-1" || checked) {
            checked = true
        } else {
            editTxt = txt
        }
        dialog!!.setTitle(title)
        if (!TextUtils.isEmpty(instructions)) {
            val txtInstructions = rootView?.findViewById<View>(R.id.txt_instructions) as TextView?
            txtInstructions?.visibility = View.VISIBLE
            txtInstructions?.text = instructions
        }
        val edt = rootView?.findViewById<View>(R.id.edt) as EditText?
        edt?.setText(editTxt)
        edt?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int,
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int,
            ) {
                // i2 is the count of characters added. With a check label, any typing or paste
                // unchecks the box, so text and check exclude each other.
                if (i2 > 0 && checkStringId >= 0) {
                    (rootView?.findViewById<View>(R.id.chk) as CompoundButton?)?.isChecked =
                        false
                }
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
        // type 1: password with a show box, type 2: numbers only
        when (type) {
            1 -> {
                edt?.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // The password toggle is stored in the checkBox field so onShowPasswordChanged can
                // update it.
                checkBox = rootView?.findViewById<View>(R.id.chk) as CheckBox?
                checkBox?.visibility = View.VISIBLE
                checkBox?.setText(R.string.show)
                checkBox?.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                    onShowPasswordChanged(edt, isChecked)
                }
            }

            // Type 2 switches to numeric input; any other value keeps the layout's input type.
            2 -> edt?.inputType = InputType.TYPE_CLASS_NUMBER
            else -> {}
        }
        if (!TextUtils.isEmpty(hint)) {
            edt?.hint = hint
        }
        // This is the same R.id.chk view as the password toggle, so with type 1 and a check label,
        // the listener set below replaces the show-password one and the label replaces "show".
        val chk = rootView?.findViewById<View>(R.id.chk) as CompoundButton?
        if (checkStringId >= 0) {
            chk?.setText(checkStringId)
            chk?.visibility = View.VISIBLE
            if (checked) {
                chk?.isChecked = true
            }
            chk?.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                onCheckedClearText(
                    isChecked,
                )
            }
        }
        val okBtn = rootView?.findViewById<View>(R.id.btn_ok) as Button?
        okBtn?.setOnClickListener { btn: View -> onOkClicked(btn, edt, chk) }
        val cancelBtn = rootView?.findViewById<View>(R.id.btn_cancel) as Button?
        cancelBtn?.setOnClickListener { btn: View -> onCancelClicked(btn) }
        return rootView
    }

    /**
     * Checking the box empties the field; unchecking leaves the field as it is.
     */
    private fun onCheckedClearText(isChecked: Boolean) {
        if (isChecked) {
            val edt = rootView?.findViewById<View>(R.id.edt) as EditText?
            edt?.setText("")
        }
    }

    private var checkBox: CheckBox? = null

    /**
     * Unchecked masks the field with dots; checked shows the characters as typed.
     */
    private fun onShowPasswordChanged(
        edt: EditText?,
        isChecked: Boolean,
    ) {
        if (!isChecked) {
            edt?.transformationMethod = PasswordTransformationMethod.getInstance()
            checkBox?.isChecked = false
        } else {
            edt?.transformationMethod = HideReturnsTransformationMethod.getInstance()
            checkBox?.isChecked = true
        }
    }

    private fun onOkClicked(
        button: View,
        edt: EditText?,
        chk: CompoundButton?,
    ) {
        // With no listener, OK only logs and the dialog stays open.
        if (null == listener) {
            Log.e(TAG, "no listener")
            return
        }
        // The trim drops leading and trailing spaces and control characters, so "  abc\n" is sent
        // as "abc".
        val text = edt?.text.toString().trim { it <= ' ' }
        if (listener is CheckTextDialogCallback) {
            // A missing checkbox counts as unchecked.
            val checked: Boolean = chk?.isChecked == true
            (listener as CheckTextDialogCallback).onCheckTextConfirmed(this, text, checked)
        } else {
            listener!!.onTextConfirmed(this, text)
        }
    }

    private fun onCancelClicked(button: View) {
        // Without a listener, cancel closes the dialog itself, printing and swallowing any
        // exception from dismiss.
        if (listener == null) {
            Log.w(TAG, "no listener")
            try {
                dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }
        listener!!.onCancelled(this)
    }

    companion object FACTORY {
        private val TAG = TextDialog::class.java.name

        /**
         * Arguments are not set here; the caller attaches the Bundle that onCreateView reads.
         */
        fun newInstance(listener: TextListener?): TextDialog {
            val dialog = TextDialog()
            dialog.listener = listener
            return dialog
        }
    }
}
