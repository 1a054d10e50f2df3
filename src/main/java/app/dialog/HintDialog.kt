/*
 * Shows a frameless dialog pinned to the bottom of the screen with a slide animation, filling a
 * title and a hint from its arguments. Its close button only dismisses, and its off button asks
 * the hosting BaseActivity to toggle hints and then dismisses.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.main.BaseActivity
import com.pelvofen.mailapplib.R

class HintDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        if (window != null) {
            // Set on the window attributes before the dialog is returned, so the slide style is in
            // place for both showing and hiding.
            window.attributes.windowAnimations = R.style.SlideUpDownDialogAnimation
        }
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val root = inflater.inflate(R.layout.dialog_hint, container, false)
        // create() attaches no Bundle, so callers must set arguments holding "title" and "hint"
        // before the view is built, or this throws.
        val args = arguments!!
        val title = args.getString("title")
        val hint = args.getString("hint")

        (root.findViewById<View>(R.id.txt_title) as TextView).text = title
        (root.findViewById<View>(R.id.txt_hint) as TextView).text = hint

        val window = dialog!!.window
        if (window != null) {
            window.setGravity(Gravity.BOTTOM)
        }

        root.findViewById<View>(R.id.imb_x).setOnClickListener { v -> dismiss() }
        // Hints are toggled only while the fragment is attached to an activity; when it is
        // detached, the click does nothing and the dialog stays open.
        root.findViewById<View>(R.id.btn_off).setOnClickListener { v ->
            val activity = activity as BaseActivity?
            if (activity != null) {
                activity.toggleHints()
                dismiss()
            }
        }

        return root
    }

    companion object Factory {
        fun create(): HintDialog {
            return HintDialog()
        }
    }
}
