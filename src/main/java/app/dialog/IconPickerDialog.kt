/*
 * Presents the notification icons from NotificationUtils as a grid and reports the tapped cell's
 * position to an IconSelectionListener. onCreate loads the icon ids and builds the adapter, and
 * onCreateView then binds that adapter to the grid, so the adapter exists before any view is made.
 * The listener lives only in a field set by create() or setListener, so a dialog the framework
 * rebuilds has none until one is set again.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import app.backup.NotificationUtils
import app.main.BaseDialog
import com.pelvofen.mailapplib.R

class IconPickerDialog : BaseDialog() {
    /**
     * Starts as an empty list with room for 32 ids; loadIcons replaces it with the list
     * NotificationUtils returns.
     */
    private var icons = ArrayList<Int>(32)

    interface IconSelectionListener {
        fun onIconSelected(dialog: DialogFragment, index: Int)
    }

    private var listener: IconSelectionListener? = null

    private fun loadIcons() {
        icons = NotificationUtils.getNotificationIcons()
    }

    fun setListener(listener: IconSelectionListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
        loadIcons()
        // Built from the activity context, which must be attached at this point because the
        // adapter constructor throws on null.
        adapter = IconAdapter(activity, icons)
    }

    private var adapter: IconAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val root = inflater.inflate(R.layout.dialog_icon, container, false)
        val grd = root.findViewById<View>(R.id.grd) as GridView
        grd.adapter = adapter
        grd.onItemClickListener =
            OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                onIconClicked(parent, view, position, id)
            }
        dialog!!.setTitle(R.string.choose_icon)
        return root
    }

    private fun onIconClicked(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // Sends the position in the icon list to the listener. An unset listener (a dialog the
        // framework recreated) gets nothing.
        listener?.onIconSelected(this, position)
    }

    /**
     * Each cell is a row_icon view showing the drawable resource id at its position, and that
     * position is the index passed back to the listener.
     */
    internal inner class IconAdapter(context: Context?, l: List<Int>?) :
        ArrayAdapter<Int?>(context!!, 0, l!!) {
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            var cv = convertView
            if (cv == null) {
                val li = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                cv = li.inflate(R.layout.row_icon, null)
            }
            val icon = getItem(position)
            if (null != icon) {
                (cv!!.findViewById<View>(R.id.img) as ImageView).setImageResource(icon)
                // The tag records the row's position; a null id leaves the recycled view's old
                // image and tag in place.
                cv.tag = position
            }
            return cv!!
        }
    }

    companion object Factory {
        fun create(listener: IconSelectionListener): IconPickerDialog {
            val dialog = IconPickerDialog()
            dialog.listener = listener
            return dialog
        }
    }
}
