package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.main.BaseDialog
import com.pelnozo.emailspamfilter.R

/**
 * Help of the history screen (menu "help"): how training works. Tapping a row's icon confirms the
 * filter's verdict, tapping "change" flips it; either way the message becomes training data.
 */
class TrainingHelpDialog : BaseDialog() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.dialog_training, container, false)
        dialog?.setTitle(R.string.train)
        root.findViewById<View>(R.id.btn_okay).setOnClickListener { dismiss() }
        return root
    }

    companion object {
        @JvmStatic
        fun newInstance(): TrainingHelpDialog = TrainingHelpDialog()
    }
}
