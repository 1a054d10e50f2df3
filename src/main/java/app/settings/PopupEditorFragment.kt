/*
 * Edits one popup theme row from the popup table. The row id comes from the fragment arguments, a
 * CursorLoader reads that row into the shared PopupSettings model, and buildPreferenceRows turns
 * the model into list rows whose view ids drive onListItemClick. Each click opens a slider,
 * font-size, style or color dialog. That dialog's listener writes the chosen value into the same
 * model and rewrites the value shown in that row, so nothing reaches the database until the save
 * item builds ContentValues and updates the row by id. After recreation, onCreate restores the
 * model from the instance-state bundle and reattaches listeners to dialogs that are still open,
 * and onActivityCreated then builds the rows straight from that model without starting the loader.
 */
package app.settings

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.adapter.FolderBinding
import app.alerts.provider.AlertUris
import app.backup.ActivityExtras
import app.backup.ActivityIntents
import app.backup.AppConstants
import app.dialog.ButtonStyleDialogFragment
import app.dialog.CommandStyleDialogFragment
import app.dialog.FontSizeDialogFragment
import app.dialog.SliderDialog
import app.prefs.PrefsProvider
import app.util.Toaster
import com.pelvofen.mailapplib.R
import net.margaritov.preference.colorpicker.ColorPickerDialog

/**
 * Acts as its own loader callback, so the popup row's Cursor arrives in onLoadFinished on this
 * same instance, which then fills the model and the list.
 */
class PopupEditorFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    // UI Rows
    private lateinit var transparencyRow: View
    /**
     * Each row view field is assigned once in buildPreferenceRows and kept so that listeners and
     * pickers can reach its children by id: lyt_preview holds a color swatch and txt_preview holds
     * a text value.
     */
    private lateinit var roundedCornersRow: View
    private lateinit var dividerColorRow: View
    private lateinit var titleColorRow: View
    private lateinit var titleSizeRow: View
    private lateinit var subjectColorRow: View
    private lateinit var subjectSizeRow: View
    private lateinit var messageColorRow: View
    private lateinit var messageSizeRow: View
    private lateinit var buttonTextColorRow: View
    private lateinit var buttonColorRow: View
    private lateinit var buttonRowStyleRow: View
    private lateinit var buttonStyleRow: View

    /**
     * Adapter for the whole list: setting rows go in through addView and the divider and footer
     * views through addHeader, in the order buildPreferenceRows adds them. It is set as the list
     * adapter only after every row exists.
     */
    private val rowList = FolderBinding()

    // Model
    private val settings = PopupSettings()

    /**
     * Holds the latest cursor from the loader. Only loadSettingsFromCursor reads it. A loader
     * reset clears it but leaves the model and the rows as they are.
     */
    private var cursor: Cursor? = null
    /**
     * Read from the ROW_ID argument on every onCreate. It is the single selection argument for
     * both the load query and the update in saveToDatabase, so both touch the same row.
     */
    private var rowId: String? = null // the id of the editable row we are configuring

    // Handling the colorpicker dialog
    private var colorPickerDialog: ColorPickerDialog? = null

    // The currently shown dialog
    private var currentDialog: DialogFragment? = null

    // Dialog listeners

    // Size dialogs
    private val transparencyListener: TransparencyListener = TransparencyListener()
    /**
     * Each listener is one long-lived instance rather than one made per dialog, so
     * restoreDialogListeners can hand these same objects to dialogs that survive a recreation.
     * Being inner classes, they write straight into settings and the row views.
     */
    private val titleSizeListener: TitleSizeListener = TitleSizeListener()
    private val subjectSizeListener: SubjectSizeListener = SubjectSizeListener()
    private val messageSizeListener: MessageSizeListener = MessageSizeListener()

    // Button style dialogs
    private val buttonRowStyleListener: ButtonRowStyleListener = ButtonRowStyleListener()
    private val buttonStyleListener: ButtonStyleListener = ButtonStyleListener()

    // ----------------------------------------------------------------------------------------
    // Lifecycle callbacks
    // ----------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // A bundle exists only after a recreation. Restoring the model here, before
        // onActivityCreated runs, lets that callback skip the loader and build the rows from the
        // restored values.
        super.onCreate(savedInstanceState)

        // Handle state
        if (savedInstanceState != null) {
            restoreStateFromBundle(savedInstanceState)
            // Dialogs that are still showing from before the recreation are found by tag and given
            // this instance's listeners, so a choice made in them updates the new model and rows.
            restoreDialogListeners()
        }

        // Retrieve enclosing row ID ...
        rowId = requireArguments().getString(ActivityExtras.ROW_ID)

        // Without this flag, the framework does not call the fragment's onCreateOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    /**
     * Supplies the menu whose save and preview items onOptionsItemSelected handles.
     */
    override fun onCreateOptionsMenu(menu: Menu, inf: MenuInflater) {
        inf.inflate(R.menu.fragment_popup_editor, menu)
    }

    // ----------------------------------------------------------------------------------------
    // Menu callbacks
    // ----------------------------------------------------------------------------------------

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home leaves without writing the model. Save writes the model and then finishes. Preview
        // shows the model without saving. Any other id goes to the default handling.
        val id = item.itemId

        // Handle item selection
        if (id == android.R.id.home) {
            finishActivity()
            return true
        } else if (id == R.id.menu_save) {
            saveToDatabase()
            return true
        } else if (id == R.id.menu_preview) {
            showPreview()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Only the default pause handling runs, so edits stay in memory in settings until they are
     * saved.
     */
    override fun onPause() {
        super.onPause()
    }

    /**
     * No menu item is changed before the menu shows.
     */
    override fun onPrepareOptionsMenu(
        menu: Menu) {
        // Nothing to prepare
    }

    override fun onSaveInstanceState(
        outState: Bundle) {
        // The model is written after the default state so that onCreate can restore it and
        // onActivityCreated can build the rows without querying again.
        super.onSaveInstanceState(outState)

        // Save the current state
        saveStateToBundle(outState)
    }

    /**
     * With no bundle this is the first creation and the model is still empty, so the rows are
     * built later in handleLoadedCursor. With a bundle the model was already restored in onCreate,
     * so the rows are built here at once.
     */
    override fun onActivityCreated(arg: Bundle?) {
        super.onActivityCreated(arg);

        val activity = requireActivity() as AppCompatActivity
        val actionBar = activity.supportActionBar
        // The host activity must supply a support action bar; the !! throws if it is null.
        actionBar!!.setTitle(R.string.popup_editor)

        if (arg == null) {
            // The loader is kept in the activity's loader manager under LOADER_ID, with this
            // fragment as its callbacks. Its cursor arrives later in onLoadFinished.
            val loaderManager = requireActivity().supportLoaderManager
            loaderManager.initLoader(LOADER_ID, null, this)
        } else {
            // Build the rows
            buildPreferenceRows()
            setListAdapter(rowList)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only the root layout is inflated here. The rows arrive later through the adapter, once
        // the model is filled.
        Log.i(TAG, "onCreateView()")

        // Just inflate the root view
        return inflater.inflate(R.layout.list, container, false)
    }

    /**
     * Queries every column (null projection) of the popup table, restricted to _id equal to rowId,
     * so the cursor carries the theme being edited.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")

        val cursorLoader: CursorLoader
        cursorLoader = CursorLoader(requireActivity(),
                AlertUris.popupTableUri,
                null,
                "_id=?",
                arrayOf(rowId),
                null)

        return cursorLoader
    }

    /**
     * Hands the cursor to handleLoadedCursor, which holds the real steps.
     */
    override fun onLoadFinished(
        loader: Loader<Cursor>, cursor: Cursor) {
        // Process in our custom method
        handleLoadedCursor(loader, cursor)
    }

    /**
     * Only forgets the cursor. The model and the rows built from it stay unchanged, so edits
     * already made are kept.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")

        cursor = null
    }

    /**
     * Stores the cursor; on the first delivery only, it also fills the model and builds the rows.
     * The order matters because buildPreferenceRows reads the model for every value it shows.
     */
    fun handleLoadedCursor(loader: Loader<Cursor>, cursor: Cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing")

        // Save the new cursor
        this.cursor = cursor

        // The rows are built once; a redelivered cursor must not replace the edited settings
        if (::transparencyRow.isInitialized) return

        // Skip to the first cursor row
        cursor.moveToFirst()

        // PopupSettings.load reads from the cursor's current position, which is why moveToFirst
        // must run first; a fresh cursor starts before the first row.
        loadSettingsFromCursor();

        // Build the rows
        buildPreferenceRows();

        // The adapter is set only after every row and header has been added.
        setListAdapter(rowList);
    }

    /**
     * Needs a delivered cursor, since the !! throws while cursor is null. That is why it is called
     * only from handleLoadedCursor, after the cursor field has been set.
     */
    private fun loadSettingsFromCursor() {
        PopupSettings.load(cursor!!, settings)
    }

    /**
     * Picks the action from the clicked view's id, which buildPreferenceRows set on each setting
     * row. A view whose id matches none of these, such as a divider or the footer, reaches the
     * logging branch. Every row's action either flips a value directly or opens a dialog that
     * writes back into settings.
     */
    override fun onListItemClick(listView: ListView, clicked: View, position: Int, id: Long) {
        // Get the id of the clicked row
        val clickedId = clicked.id

        if (clickedId == R.id.transparency) {
            showTransparencyDialog()
        } else if (clickedId == R.id.divider_color) {
            showDividerColorPicker()
        } else if (clickedId == R.id.rounded_corners) {
            toggleRoundedCorners()
        } else if (clickedId == R.id.title_text_color) {
            showTitleColorPicker()
        } else if (clickedId == R.id.title_text_size) {
            showTitleSizeDialog()
        } else if (clickedId == R.id.subject_text_color) {
            showSubjectColorPicker()
        } else if (clickedId == R.id.subject_text_size) {
            showSubjectSizeDialog()
        } else if (clickedId == R.id.message_text_color) {
            showMessageColorPicker()
        } else if (clickedId == R.id.message_text_size) {
            showMessageSizeDialog()
        } else if (clickedId == R.id.button_color) {
            showButtonColorPicker()
        } else if (clickedId == R.id.button_text_color) {
            showButtonTextColorPicker()
        } else if (clickedId == R.id.button_row_style) {
            showButtonRowStyleChooser()
        } else if (clickedId == R.id.button_style) {
            showButtonStyleChooser()
        } else {
            Log.e(TAG, "error")
        }
        // The default handling receives the view id in place of the adapter's id.
        super.onListItemClick(listView, clicked, position, clickedId.toLong())
    }

    // ----------------------------------------------------------------------------------------
    // Show dialogs
    // ----------------------------------------------------------------------------------------

    private fun restoreDialogListeners() {
        // Checks each dialog tag in turn and casts the fragment to the class that the matching
        // show method created, so every tag must stay paired with its dialog class and listener.
        // If more than one were found, currentDialog would end as the last one checked.
        val fragmentManager = requireActivity().supportFragmentManager

        var fragment = fragmentManager.findFragmentByTag(TRANSPARENCY_TAG)
        if (fragment != null) {
            currentDialog = fragment as DialogFragment
            val sliderDialog = currentDialog as SliderDialog
            sliderDialog.setListener(transparencyListener)
        }

        fragment = fragmentManager.findFragmentByTag(TITLE_SIZE_TAG)
        if (fragment != null) {
            currentDialog = fragment as DialogFragment
            val sizeDialog = currentDialog as FontSizeDialogFragment
            sizeDialog.attachListener(titleSizeListener)
        }

        fragment = fragmentManager.findFragmentByTag(SUBJECT_SIZE_TAG)
        if (fragment != null) {
            currentDialog = fragment as DialogFragment
            val sizeDialog = currentDialog as FontSizeDialogFragment
            sizeDialog.attachListener(subjectSizeListener)
        }

        fragment = fragmentManager.findFragmentByTag(MESSAGE_SIZE_TAG)
        if (fragment != null) {
            currentDialog = fragment as DialogFragment
            val sizeDialog = currentDialog as FontSizeDialogFragment
            sizeDialog.attachListener(messageSizeListener)
        }

        fragment = fragmentManager.findFragmentByTag(BUTTON_ROW_STYLE_TAG)
        if (fragment != null) {
            currentDialog = fragment as DialogFragment
            val styleDialog = currentDialog as ButtonStyleDialogFragment
            styleDialog.attachListener(buttonRowStyleListener)
        }

        fragment = fragmentManager.findFragmentByTag(BUTTON_STYLE_TAG)
        if (fragment != null) {
            currentDialog = fragment as DialogFragment
            val styleDialog = currentDialog as CommandStyleDialogFragment
            styleDialog.attachListener(buttonStyleListener)
        }
    }

    /**
     * The slider works in opacity, the inverse of the stored transparency. For example,
     * bgTransparency 55 opens the slider at 255 - 55 = 200, and TransparencyListener turns the
     * chosen value back the same way.
     */
    private fun showTransparencyDialog() {
        val value = 255 - settings.bgTransparency

        showSliderDialog(value, transparencyListener)
    }

    private fun showSliderDialog(value: Int, listener: SliderDialog.Listener) {
        // Dismiss any previous dialog
        dismissDialogs()

        // Get new objects
        val fragmentManager = requireActivity().supportFragmentManager
        // The tracked dialog is closed just before currentDialog is replaced. The transaction is
        // handed to show, which adds the dialog under its tag and commits.
        val transaction = fragmentManager.beginTransaction()

        // Create the dialog with its listener
        currentDialog = SliderDialog.factory.create(listener)

        // Any exception while building or showing the dialog is only logged, so the click then
        // leaves nothing on screen and the model unchanged.
        try {
            // Setup slider_dialog dressing
            val args = Bundle()
            // The maximum of 255 matches the range of the stored transparency, so a slider value
            // maps one to one onto bgTransparency.
            val maxValue = 255

            // The key names "Slider", "totalProgress" and "title" are the contract with
            // SliderDialog. Renaming one here alone would leave the dialog without that setting.
            args.putInt("Slider", value)
            args.putInt("totalProgress", maxValue)
            args.putString("title", getString(R.string.background_transparency))

            // Customize how it looks
            currentDialog?.arguments = args

            // Show the slider_dialog
            currentDialog?.show(transaction,
                TRANSPARENCY_TAG
            )
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    private fun showMessageSizeDialog() {
        showSizeDialog(MESSAGE_SIZE_TAG, messageSizeListener)
    }

    /**
     * A click anywhere on the row flips both the model and the row's check box together, reading
     * the current state from the check box. This works only because buildPreferenceRows set the
     * box from the model.
     */
    private fun toggleRoundedCorners() {
        var chk = roundedCornersRow.findViewById<CompoundButton>(R.id.chk)

        var check = !chk.isChecked
        settings.roundedCorners = (check)
        chk.isChecked = check
    }

    /**
     * Color pickers are dialogs shown directly, not through a fragment transaction. Each change
     * writes the model and the row's swatch at once, so there is no separate confirm step:
     * whatever color was picked last stays.
     */
    private fun showMessageColorPicker() {
        dismissDialogs()

        val picker = ColorPickerDialog(activity, settings.messageColor)
        picker.setOnColorChangedListener(object : ColorPickerDialog.OnColorChangedListener {
            override fun onColorChanged(color: Int) {
                // The OR with 0xff000000 forces full alpha, so a picked 0x40336699 is stored as
                // 0xFF336699 and the stored color is opaque. toInt() is needed because that
                // literal is a Long in Kotlin.
                settings.messageColor = color or 0xff000000.toInt()

                val preview = messageColorRow.findViewById<View>(R.id.lyt_preview)
                preview.setBackgroundColor(settings.messageColor)
            }
        })

        picker.show()
    }

    private fun showSubjectColorPicker() {
        dismissDialogs()

        val picker = ColorPickerDialog(activity, settings.subjectColor)
        picker.setOnColorChangedListener(object : ColorPickerDialog.OnColorChangedListener {
            override fun onColorChanged(color: Int) {
                // Same opaque-color rule as the message picker. Here the subject color and its
                // swatch are updated.
                settings.subjectColor = color or 0xff000000.toInt()

                val preview = subjectColorRow!!.findViewById<View>(R.id.lyt_preview)
                preview.setBackgroundColor(settings.subjectColor!!)
            }
        })

        picker.show()
    }

    private fun showSubjectSizeDialog() {
        showSizeDialog(SUBJECT_SIZE_TAG, subjectSizeListener)
    }

    private fun showTitleColorPicker() {
        dismissDialogs()

        val picker = ColorPickerDialog(activity, settings.titleColor)
        picker.setOnColorChangedListener(object : ColorPickerDialog.OnColorChangedListener {
            override fun onColorChanged(color: Int) {
                // Same opaque-color rule. Here the title color and its swatch are updated on each
                // change.
                settings.titleColor = color or 0xff000000.toInt()

                val preview = titleColorRow!!.findViewById<View>(R.id.lyt_preview)
                preview.setBackgroundColor(settings.titleColor)
            }
        })

        picker.show()
    }

    private fun showTitleSizeDialog() {
        showSizeDialog(TITLE_SIZE_TAG, titleSizeListener)
    }

    private fun showSizeDialog(tag: String, listener: FontSizeDialogFragment.Listener) {
        // Dismiss any previous dialog
        dismissDialogs()

        // Get new objects
        val fragmentManager = requireActivity().supportFragmentManager
        // One method serves the title, subject and message sizes. The tag is what
        // restoreDialogListeners uses to choose the listener to reattach, so each tag must stay
        // paired with the listener passed here. Unlike the slider, this dialog gets no arguments.
        val transaction = fragmentManager.beginTransaction()

        // Create the dialog with its listener
        currentDialog = FontSizeDialogFragment.FACTORY.create(listener)

        // Show the dialog
        try {
            currentDialog?.show(
                transaction,
                tag
            )
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }

    }

    private fun showDividerColorPicker() {
        dismissDialogs()

        // Only this picker is stored in colorPickerDialog, so it is the one color picker that
        // dismissDialogs can close. The other pickers are local to their show methods.
        colorPickerDialog = ColorPickerDialog(activity, settings.dividerColor)
        colorPickerDialog?.setOnColorChangedListener(object : ColorPickerDialog.OnColorChangedListener {
            override fun onColorChanged(color: Int) {
                settings.dividerColor = color or 0xff000000.toInt()

                val preview = dividerColorRow!!.findViewById<View>(R.id.lyt_preview)
                preview.setBackgroundColor(settings.dividerColor!!)
            }
        })

        colorPickerDialog?.show()
    }

    private fun showButtonColorPicker() {
        dismissDialogs()

        val picker = ColorPickerDialog(activity, settings.buttonColor)
        picker.setOnColorChangedListener(object : ColorPickerDialog.OnColorChangedListener {
            override fun onColorChanged(color: Int) {
                // Same opaque-color rule, applied to the button background color.
                settings.buttonColor = color or 0xff000000.toInt()
                val preview = buttonColorRow.findViewById<View>(R.id.lyt_preview)
                preview.setBackgroundColor(settings.buttonColor)
            }
        })
        picker.show()
    }

    /**
     * Uses BUTTON_ROW_STYLE_TAG, which restoreDialogListeners pairs with ButtonStyleDialogFragment
     * and buttonRowStyleListener.
     */
    private fun showButtonRowStyleChooser() {
        // Get a handle to the fragment manager
        dismissDialogs()
        val fragmentManager = requireActivity().supportFragmentManager

        // Start a new transaction
        val transaction = fragmentManager.beginTransaction()

        // Create a new dialog
        currentDialog = ButtonStyleDialogFragment.FACTORY.create(buttonRowStyleListener)

        // Show the dialog
        try {
            currentDialog?.show(transaction, BUTTON_ROW_STYLE_TAG)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }

    }

    /**
     * Always passes buttonStyleListener, the instance that restoreDialogListeners reattaches under
     * BUTTON_STYLE_TAG.
     */
    private fun showButtonStyleChooser() {
        showButtonStyleChooser(buttonStyleListener)
    }

    private fun showButtonStyleChooser(listener: CommandStyleDialogFragment.Listener) {
        // Get a handle to the fragment manager
        dismissDialogs()
        val fragmentManager = requireActivity().supportFragmentManager

        // Start a new transaction
        val transaction = fragmentManager.beginTransaction()

        // Create a new dialog
        currentDialog = CommandStyleDialogFragment.FACTORY.create(listener)

        // Show the dialog
        try {
            currentDialog?.show(transaction, BUTTON_STYLE_TAG)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }

    }

    private fun showButtonTextColorPicker() {
        dismissDialogs()

        val picker = ColorPickerDialog(activity, settings.buttonTextColor)
        picker.setOnColorChangedListener(object : ColorPickerDialog.OnColorChangedListener {
            override fun onColorChanged(color: Int) {
                // Same opaque-color rule, applied to the button text color.
                settings.buttonTextColor = color or 0xff000000.toInt()

                val preview = buttonTextColorRow.findViewById<View>(R.id.lyt_preview)
                preview.setBackgroundColor(settings.buttonTextColor)
            }
        })

        picker.show()
    }

    // ----------------------------------------------------------------------------------------
    // Preference rows
    // ----------------------------------------------------------------------------------------

    private fun buildPreferenceRows() {
        // Creates every row from the current model, in the order the list shows them, and keeps
        // each row in its field. It must run only after the model is filled, either from the
        // cursor or from the bundle, and only once, which handleLoadedCursor guards.
        var sid: Int


        // Blank spacers and the footer go in through addHeader; setting rows go in through
        // addView.
        var v: View = ActivityIntents.RowViews.divider(requireActivity())
        rowList.addHeader(v)

        // Transparency
        val transparencyPercent = (255 - settings.bgTransparency) * 100 / 255
        // The row shows opacity as a whole percent. For example, bgTransparency 55 gives (255 -
        // 55) * 100 / 255 = 78, the same figure TransparencyListener shows after the slider
        // returns 200.
        transparencyRow = ActivityIntents.RowViews.textRow(
            requireActivity(),
            R.string.transparency,
            "$transparencyPercent%",
            0
        )
        // Each setId below must match a branch in onListItemClick, or clicks on that row only
        // reach the logging branch.
        transparencyRow.setId(R.id.transparency)
        rowList.addView(transparencyRow, true)

        roundedCornersRow = ActivityIntents.RowViews.checkRow(requireActivity(), R.string.rounded_corners, 0)
        roundedCornersRow.setId(R.id.rounded_corners)
        var chk: CompoundButton = roundedCornersRow.findViewById<CompoundButton>(R.id.chk)
        // The check box starts from the model because toggleRoundedCorners reads the box, not the
        // model, to decide the new value.
        chk.setChecked(settings.roundedCorners);
        rowList.addView(roundedCornersRow, true)

        // Separator color
        dividerColorRow = ActivityIntents.RowViews.colorRow(requireActivity(), R.string.divider_color)
        dividerColorRow.setId(R.id.divider_color)
        var preview = dividerColorRow!!.findViewById<TextView>(R.id.lyt_preview)
        preview.setBackgroundColor(settings.dividerColor!!)
        rowList.addView(dividerColorRow, true)

        // Sender text color
        titleColorRow = ActivityIntents.RowViews.colorRow(requireActivity(), R.string.title_text_color)
        titleColorRow.setId(R.id.title_text_color)
        preview = titleColorRow!!.findViewById<TextView>(R.id.lyt_preview)
        preview.setBackgroundColor(settings.titleColor!!)
        rowList.addView(titleColorRow, true)

        // Sender text size
        var sz = AlertUris.BackgroundStyles.FontSizes.getFontSizeLabel(settings.titleSize)
        // getFontSizeLabel maps the stored size code to a string resource id, so the row shows a
        // label rather than the number. The size listeners use the same lookup, so their text
        // matches this text.
        var displaySize = getString(sz)
        titleSizeRow = ActivityIntents.RowViews.textRow(requireActivity(), R.string.title_text_size, displaySize, 0)
        titleSizeRow.setId(R.id.title_text_size)
        rowList.addView(titleSizeRow, true)

        // Subject color
        subjectColorRow = ActivityIntents.RowViews.colorRow(requireActivity(), R.string.subject_text_color)
        subjectColorRow.setId(R.id.subject_text_color)
        rowList.addView(subjectColorRow, true)
        preview = subjectColorRow.findViewById<TextView>(R.id.lyt_preview)
        preview.setBackgroundColor(settings.subjectColor!!)

        // Subject text size
        sz = AlertUris.BackgroundStyles.FontSizes.getFontSizeLabel(settings.subjectSize)
        displaySize = getString(sz)

        subjectSizeRow = ActivityIntents.RowViews.textRow(requireActivity(), R.string.subject_text_size, displaySize, 0)
        subjectSizeRow.setId(R.id.subject_text_size)
        rowList.addView(subjectSizeRow, true)

        // Message color
        messageColorRow = ActivityIntents.RowViews.colorRow(requireActivity(), R.string.message_text_color)
        messageColorRow.setId(R.id.message_text_color)
        rowList.addView(messageColorRow, true)
        preview = messageColorRow.findViewById<TextView>(R.id.lyt_preview)
        preview.setBackgroundColor(settings.messageColor!!)

        // Message text size
        sz = AlertUris.BackgroundStyles.FontSizes.getFontSizeLabel(settings.messageSize)
        displaySize = getString(sz)

        messageSizeRow = ActivityIntents.RowViews.textRow(requireActivity(), R.string.message_text_size, displaySize, 0)
        messageSizeRow.setId(R.id.message_text_size)
        rowList.addView(messageSizeRow, true)

        // "Row Style"
        sid = AlertUris.BackgroundStyles.ThemeLabels.getThemeLabel(settings.buttonRowStyle!!)
        // Style codes are also shown through label resources, using the same lookups that
        // ButtonRowStyleListener and ButtonStyleListener use after a choice.
        var displayTitle = getString(sid)
        buttonRowStyleRow = ActivityIntents.RowViews.textRow(requireActivity(), R.string.button_row_style, displayTitle, 0)
        buttonRowStyleRow.setId(R.id.button_row_style)
        rowList.addView(buttonRowStyleRow, true)

        // Button Style
        sid = AlertUris.BackgroundStyles.PopupCommandStyles.getPopupCommandStyleLabel(settings.buttonStyle)
        displayTitle = getString(sid)
        // Only this text row passes a hint resource as the last argument; the other text rows pass
        // 0.
        buttonStyleRow = ActivityIntents.RowViews.textRow(
            requireActivity(),
            R.string.button_style,
            displayTitle,
            R.string.hint_popup_command_style
        )
        buttonStyleRow.setId(R.id.button_style)
        rowList.addView(buttonStyleRow, true)

        // Button color
        buttonColorRow = ActivityIntents.RowViews.colorRow(requireActivity(), R.string.button_color)
        buttonColorRow!!.setId(R.id.button_color)
        rowList.addView(buttonColorRow, true)
        preview = buttonColorRow.findViewById<TextView>(R.id.lyt_preview)
        preview.setBackgroundColor(settings.buttonColor)

        // Button text color
        buttonTextColorRow = ActivityIntents.RowViews.colorRow(requireActivity(), R.string.button_text_color)
        buttonTextColorRow.setId(R.id.button_text_color)
        rowList.addView(buttonTextColorRow, true)
        preview = buttonTextColorRow.findViewById<TextView>(R.id.lyt_preview)
        preview.setBackgroundColor(settings.buttonTextColor)

        // Blank
        v = ActivityIntents.RowViews.divider(requireActivity())
        rowList.addHeader(v)

        // Footer info
        v = ActivityIntents.RowViews.footer(requireActivity(), R.string.popup_editor_footer)
        rowList.addHeader(v)

        // Bottom spacer view
        v = ActivityIntents.RowViews.divider(requireActivity())
        // Closes the list with a spacer after the footer text.
        rowList.addHeader(v)
    }

    // ----------------------------------------------------------------------------------------
    // Menu actions
    // ----------------------------------------------------------------------------------------

    private fun finishActivity() {
        // Dispose the activity
        requireActivity().finish()
    }

    private fun saveToDatabase() {
        // Writes the whole model over the row whose _id is rowId. The activity finishes after the
        // update whatever the count.
        Log.i(TAG, "")

        // Get a handle on our app's content resolver
        val contentResolver = requireActivity().contentResolver
        val contentValues: ContentValues
        var count: Int

        // Save the changes to the database
        contentValues = buildContentValues()
        // The selection matches the one in onCreateLoader, so the update targets the row that was
        // loaded.
        count = contentResolver.update(AlertUris.popupTableUri, contentValues,
                "_id=?", arrayOf(rowId))

        // A count other than 1 is only logged along with the values; nothing is retried.
        if (count != 1) {
            Log.i(TAG, "error: $contentValues")
        }

        // Finish the activity
        requireActivity().finish()
    }

    /**
     * Passes the live model with sample sender, subject and message strings, so unsaved edits can
     * be previewed without touching the database.
     */
    private fun showPreview() {
        Log.i(TAG, "")

        val activity = requireActivity()

        // Some mock data to pass along...
        val sender = getString(R.string.popup_editor_sample_sender)
        val subject = getString(R.string.popup_editor_sample_subject)
        val message = getString(R.string.popup_editor_sample_message)

        // Show the preview
        ActivityIntents.openPopupPreview(activity, settings, sender, subject, message)
    }

    // ----------------------------------------------------------------------------------------
    // State management
    // ----------------------------------------------------------------------------------------

    private fun saveStateToBundle(outState: Bundle) {
        // Writes every model field under its own key, storing the Boolean as 1 or 0.
        // restoreStateFromBundle must read the same keys and turn 1 back into true.
        outState.putString(MODEL_DESC_KEY, settings.desc)
        outState.putInt(MODEL_BG_TRANSPARENCY_KEY, settings.bgTransparency)
        outState.putString(MODEL_BG_FILE_KEY, settings.bgFile)
        outState.putInt(MODEL_BG_FILE_TYPE_KEY, settings.bgFileType)

        var corners = if (settings.roundedCorners) 1 else 0
        outState.putInt(MODEL_ROUNDED_CORNERS_KEY, corners)

        outState.putInt(MODEL_DIVIDER_COLOR_KEY, settings.dividerColor)

        outState.putInt(MODEL_TITLE_TEXT_COLOR_KEY, settings.titleColor)
        outState.putInt(MODEL_TITLE_TEXT_SIZE_KEY, settings.titleSize)

        outState.putInt(MODEL_SUBJECT_TEXT_COLOR_KEY, settings.subjectColor)
        outState.putInt(MODEL_SUBJECT_TEXT_SIZE_KEY, settings.subjectSize)

        outState.putInt(MODEL_MESSAGE_TEXT_COLOR_KEY, settings.messageColor)
        outState.putInt(MODEL_MESSAGE_TEXT_SIZE_KEY, settings.messageSize)

        outState.putInt(MODEL_BUTTON_TEXT_COLOR_KEY, settings.buttonTextColor!!)
        outState.putInt(MODEL_BUTTON_COLOR_KEY, settings.buttonColor!!)

        outState.putInt(MODEL_BUTTON_ROW_STYLE_KEY, settings.buttonRowStyle!!)
        outState.putInt(MODEL_BUTTON_STYLE_KEY, settings.buttonStyle!!)
    }

    private fun restoreStateFromBundle(bundle: Bundle) {
        // Mirror of saveStateToBundle. A key that is missing reads back as null for the strings
        // and 0 for the ints, so any field added to the model must be added to both methods.
        settings.desc = (bundle.getString(MODEL_DESC_KEY))
        settings.bgTransparency = (bundle.getInt(MODEL_BG_TRANSPARENCY_KEY))
        settings.bgFile = (bundle.getString(MODEL_BG_FILE_KEY))
        settings.bgFileType = (bundle.getInt(MODEL_BG_FILE_TYPE_KEY))

        var corners = bundle.getInt(MODEL_ROUNDED_CORNERS_KEY)
        settings.roundedCorners = (corners == 1)

        settings.dividerColor = (bundle.getInt(MODEL_DIVIDER_COLOR_KEY))

        settings.titleColor = (bundle.getInt(MODEL_TITLE_TEXT_COLOR_KEY))
        settings.titleSize = (bundle.getInt(MODEL_TITLE_TEXT_SIZE_KEY))

        settings.subjectColor = (bundle.getInt(MODEL_SUBJECT_TEXT_COLOR_KEY))
        settings.subjectSize = (bundle.getInt(MODEL_SUBJECT_TEXT_SIZE_KEY))

        settings.messageColor = (bundle.getInt(MODEL_MESSAGE_TEXT_COLOR_KEY))
        settings.messageSize = (bundle.getInt(MODEL_MESSAGE_TEXT_SIZE_KEY))

        settings.buttonTextColor = (bundle.getInt(MODEL_BUTTON_TEXT_COLOR_KEY))
        settings.buttonColor = (bundle.getInt(MODEL_BUTTON_COLOR_KEY))

        settings.buttonRowStyle = (bundle.getInt(MODEL_BUTTON_ROW_STYLE_KEY))
        settings.buttonStyle = (bundle.getInt(MODEL_BUTTON_STYLE_KEY))
    }
    /**
     * Builds the update values. The column names must match the ones PopupSettings.load reads, and
     * every field is written, so saving rewrites every column, changed or not.
     */
    private fun buildContentValues(): ContentValues {
        val values = ContentValues()
        var corners: Int

        // Save modified state to the database
        values.put("desc", settings.desc)
        values.put("bg_transparency", settings.bgTransparency)
        values.put("bg_file", settings.bgFile)
        values.put("bg_file_type", settings.bgFileType)

        corners = if (settings.roundedCorners) 1 else 0
        values.put("corners", corners)

        values.put("separator_color", settings.dividerColor)

        values.put("sender_text_color", settings.titleColor)
        values.put("sender_text_size", settings.titleSize)

        values.put("subject_text_color", settings.subjectColor)
        values.put("subject_text_size", settings.subjectSize)

        values.put("message_text_color", settings.messageColor)
        values.put("message_text_size", settings.messageSize)

        values.put("button_text_color", settings.buttonTextColor)
        values.put("button_color", settings.buttonColor)

        values.put("button_row_style", settings.buttonRowStyle)
        values.put("button_style", settings.buttonStyle)

        return values
    }

    // ----------------------------------------------------------------------------------------
    // Utility methods
    // ----------------------------------------------------------------------------------------

    private fun dismissDialogs() {
        // Each dismissal has its own try, so a failure closing one dialog still lets the other
        // close. Neither field is cleared here; the listeners clear currentDialog on cancel or
        // choice.
        try {
            if (currentDialog != null)
                currentDialog!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (colorPickerDialog != null)
                colorPickerDialog!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // ----------------------------------------------------------------------------------------
    // Model
    // ----------------------------------------------------------------------------------------

    class PopupSettings() : Parcelable {
        /**
         * A mutable holder shared by the editor, the instance-state bundle, the database values
         * and the parcel. The same sixteen fields appear in writeToParcel, the Parcel constructor,
         * load, and the fragment's bundle and ContentValues methods, so a new field must be added
         * to all of them. bgTransparency holds 255 minus the slider's opacity, and color fields
         * set by the pickers are opaque ARGB ints.
         */
        var desc: String? = null
        var bgTransparency: Int = 0
        var bgFile: String? = null
        var bgFileType: Int = 0
        var roundedCorners: Boolean = false
        var dividerColor: Int = 0
        var titleColor: Int = 0
        var titleSize: Int = 0
        var subjectColor: Int = 0
        var subjectSize: Int = 0
        var messageColor: Int = 0
        var messageSize: Int = 0
        var buttonColor: Int = 0
        var buttonTextColor: Int = 0
        var buttonRowStyle: Int = 0
        var buttonStyle: Int = 0

        /**
         * 0 declares that the parcel carries no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * A Parcel has no field names, so this write order is the contract with the Parcel
         * constructor; reordering one side alone shifts every later value. roundedCorners travels
         * as 1 or 0.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(desc)
            dest.writeInt(bgTransparency)
            dest.writeString(bgFile)
            dest.writeInt(bgFileType)
            dest.writeInt(if (roundedCorners) 1 else 0)
            dest.writeInt(dividerColor)
            dest.writeInt(titleColor)
            dest.writeInt(titleSize)
            dest.writeInt(subjectColor)
            dest.writeInt(subjectSize)
            dest.writeInt(messageColor)
            dest.writeInt(messageSize)
            dest.writeInt(buttonColor)
            dest.writeInt(buttonTextColor)
            dest.writeInt(buttonRowStyle)
            dest.writeInt(buttonStyle)
        }

        /**
         * Reads fields in exactly writeToParcel's order. Only 1 reads back as rounded, which
         * matches what writeToParcel writes.
         */
        constructor(source: Parcel) : this() {
            desc = source.readString()
            bgTransparency = source.readInt()
            bgFile = source.readString()
            bgFileType = source.readInt()
            roundedCorners = source.readInt() == 1
            dividerColor = source.readInt()
            titleColor = source.readInt()
            titleSize = source.readInt()
            subjectColor = source.readInt()
            subjectSize = source.readInt()
            messageColor = source.readInt()
            messageSize = source.readInt()
            buttonColor = source.readInt()
            buttonTextColor = source.readInt()
            buttonRowStyle = source.readInt()
            buttonStyle = source.readInt()
        }

        /**
         * Named companion holding the static helpers used outside the editor and the CREATOR that
         * Parcelable requires.
         */
        companion object PopupSettingsCompanion {

            /** Reads the popup row that cursor stands on into settings (the editor, the popup). */
            @JvmStatic
            fun load(cursor: Cursor, settings: PopupSettings): PopupSettings {
                // Column names must match those written by buildContentValues. The corners column
                // holds 1 or 0 (the themes that the database starts with hold a radius): not 0 is round.
                cursor.let {
                    settings.desc = it.getString(it.getColumnIndex("desc"))
                    settings.bgTransparency = it.getInt(it.getColumnIndex("bg_transparency"))
                    settings.bgFile = it.getString(it.getColumnIndex("bg_file"))
                    settings.bgFileType = it.getInt(it.getColumnIndex("bg_file_type"))
                    settings.roundedCorners = it.getInt(it.getColumnIndex("corners")) != 0
                    settings.dividerColor = it.getInt(it.getColumnIndex("separator_color"))
                    settings.titleColor = it.getInt(it.getColumnIndex("sender_text_color"))
                    settings.titleSize = it.getInt(it.getColumnIndex("sender_text_size"))
                    settings.subjectColor = it.getInt(it.getColumnIndex("subject_text_color"))
                    settings.subjectSize = it.getInt(it.getColumnIndex("subject_text_size"))
                    settings.messageColor = it.getInt(it.getColumnIndex("message_text_color"))
                    settings.messageSize = it.getInt(it.getColumnIndex("message_text_size"))
                    settings.buttonTextColor = it.getInt(it.getColumnIndex("button_text_color"))
                    settings.buttonColor = it.getInt(it.getColumnIndex("button_color"))
                    settings.buttonRowStyle = it.getInt(it.getColumnIndex("button_row_style"))
                    settings.buttonStyle = it.getInt(it.getColumnIndex("button_style"))
                }
                return settings
            }

            /**
             * The active popup theme: the row of pref active_popup_id (DEFAULT_POPUP_ID while it is
             * unset); null when that row is gone.
             */
            @JvmStatic
            fun active(context: Context): PopupSettings? {
                // Reads the theme id, then queries that one row with every column. The use block
                // closes the cursor whether or not a row was found, and a null cursor from the
                // query also gives null.
                val id = PrefsProvider.getPreferences(context).getInt("active_popup_id", AppConstants.DEFAULT_POPUP_ID)
                return context.contentResolver.query(AlertUris.popupTableUri, null, "_id=?", arrayOf(id.toString()), null)
                    ?.use { if (it.moveToFirst()) load(it, PopupSettings()) else null }
            }

            @JvmField
            val CREATOR: Parcelable.Creator<PopupSettings> = object : Parcelable.Creator<PopupSettings> {
                override fun createFromParcel(parcel: Parcel): PopupSettings {
                    return PopupSettings(parcel)
                }

                override fun newArray(size: Int): Array<PopupSettings?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Transparency
    // ----------------------------------------------------------------------------------------

    private inner class TransparencyListener : SliderDialog.Listener {

        /**
         * Cancelling leaves the model untouched; it only closes the dialog and forgets it, so the
         * next show starts without a stale reference.
         */
        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }

        /**
         * The value is the slider's opacity. For example, choosing 200 stores bgTransparency 55
         * and shows 200 * 100 / 255 = 78 percent, the figure buildPreferenceRows would show for
         * the same model.
         */
        override fun onSelected(dialog: DialogFragment?, value: Int) {
            // Update our cached value
            settings.bgTransparency = 255 - value

            // Update the value in the row view
            val percent = value * 100 / 255
            val valueView = transparencyRow.findViewById<TextView>(R.id.txt_preview)
            valueView.text = String.format(getString(R.string.x_percent), percent)

            dialog?.dismiss()
            currentDialog = null
        }
    }

    // ----------------------------------------------------------------------------------------
    // Button row style
    // ----------------------------------------------------------------------------------------

    inner class ButtonRowStyleListener : ButtonStyleDialogFragment.Listener {

        /**
         * Same cancel handling as the other listeners: no model change.
         */
        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }

        /**
         * Stores the row style first, then shows its label through the same getThemeLabel lookup
         * that buildPreferenceRows uses. Dismissal and clearing currentDialog come last.
         */
        override fun onOptionSelected(dialog: DialogFragment?, value: Int) {
            settings.buttonRowStyle = (value)

            // Set the corresponding view's value
            val resid = AlertUris.BackgroundStyles.ThemeLabels.getThemeLabel(value)
            val str = getString(resid)
            val valueView = buttonRowStyleRow.findViewById<TextView>(R.id.txt_preview)
            valueView.text = str

            dialog?.dismiss()
            currentDialog = null
        }
    }

    // ----------------------------------------------------------------------------------------
    // Button style
    // ----------------------------------------------------------------------------------------

    inner class ButtonStyleListener : CommandStyleDialogFragment.Listener {

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }

        /**
         * The style is stored before anything else, so the model changes for every choice,
         * including style 2 with its toast. The label then comes from the same lookup used to
         * build the row.
         */
        override fun onOptionSelected(dialog: DialogFragment?, commandStyle: Int) {
            settings.buttonStyle = commandStyle

            // This style drops the left command; tell the user
            if (commandStyle == 2) {
                Toaster.show(activity, "Removing left command", Toast.LENGTH_LONG)
            }

            // Set the corresponding view's value
            val resId = AlertUris.BackgroundStyles.PopupCommandStyles.getPopupCommandStyleLabel(commandStyle)
            val str = getString(resId)

            val valueView = buttonStyleRow!!.findViewById<TextView>(R.id.txt_preview)
            valueView.text = str

            dialog?.dismiss()
            currentDialog = null
        }
    }

    // ----------------------------------------------------------------------------------------
    // Title text size
    // ----------------------------------------------------------------------------------------

    inner class TitleSizeListener : FontSizeDialogFragment.Listener {

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }

        /**
         * The title, subject and message size listeners differ only in which model field and row
         * they update. Each stores the code, shows its getFontSizeLabel text in txt_preview, then
         * closes and forgets the dialog.
         */
        override fun onOptionSelected(dialog: DialogFragment?, fontSize: Int) {
            settings.titleSize = fontSize

            // Set the corresponding view's value
            val sid = AlertUris.BackgroundStyles.FontSizes.getFontSizeLabel(fontSize)
            val str = getString(sid)

            val valueView = titleSizeRow!!.findViewById<TextView>(R.id.txt_preview)
            valueView.text = str

            dialog?.dismiss()
            currentDialog = null
        }
    }

    // ----------------------------------------------------------------------------------------
    // Subject text size
    // ----------------------------------------------------------------------------------------

    inner class SubjectSizeListener : FontSizeDialogFragment.Listener {

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }

        override fun onOptionSelected(dialog: DialogFragment?, fontSize: Int) {
            settings.subjectSize = fontSize

            // Set the corresponding view's value
            val resid = AlertUris.BackgroundStyles.FontSizes.getFontSizeLabel(fontSize)
            val str = getString(resid)

            val valueView = subjectSizeRow!!.findViewById<TextView>(R.id.txt_preview)
            valueView.text = str

            dialog?.dismiss()
            currentDialog = null
        }
    }

    // ----------------------------------------------------------------------------------------
    // Message text size
    // ----------------------------------------------------------------------------------------

    inner class MessageSizeListener : FontSizeDialogFragment.Listener {

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }

        override fun onOptionSelected(dialog: DialogFragment?, fontSize: Int) {
            settings.messageSize = fontSize

            // Set the corresponding view's value
            val resid = AlertUris.BackgroundStyles.FontSizes.getFontSizeLabel(fontSize)
            val str = getString(resid)

            val valueView = messageSizeRow!!.findViewById<TextView>(R.id.txt_preview)
            valueView.text = str

            dialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * Constants shared by the fragment: the log tag, the loader id, the dialog tags and the bundle
     * keys.
     */
    companion object PopupEditorCompanion {

        private val TAG = PopupEditorFragment::class.java.name

        /**
         * The loader id is taken from the class's hash code. It only needs to stay the same for
         * this fragment within the activity's loader manager and to differ from the other loaders
         * there.
         */
        private val LOADER_ID = PopupEditorFragment::class.java.hashCode()
        /**
         * The tag for the slider dialog. Like the tags below, it must differ from every other
         * dialog tag, because restoreDialogListeners maps each tag to exactly one dialog class and
         * listener.
         */
        private val TRANSPARENCY_TAG = ListFragment::class.java.name

        // Dialog tags
        private val TITLE_SIZE_TAG = "TAG_DIALOG_title_SIZE"
        private val SUBJECT_SIZE_TAG = "TAG_DIALOG_subject_SIZE"
        private val MESSAGE_SIZE_TAG = "TAG_DIALOG_message_SIZE"
        private val BUTTON_ROW_STYLE_TAG = "TAG_DIALOG_button_row_style"
        private val BUTTON_STYLE_TAG = "TAG_DIALOG_button_style"

        // Model keys
        private val MODEL_DESC_KEY = "mDesc"
        /**
         * Bundle keys for the model. Their text matters only in being distinct; the keys are used
         * only by saveStateToBundle and restoreStateFromBundle.
         */
        private val MODEL_BG_TRANSPARENCY_KEY = "mBgTransparency"
        private val MODEL_BG_FILE_KEY = "mModel.mBgFile"
        private val MODEL_BG_FILE_TYPE_KEY = "mBgFileType"
        private val MODEL_ROUNDED_CORNERS_KEY = "mRoundedCorners"
        private val MODEL_DIVIDER_COLOR_KEY = "mDividerColor"

        private val MODEL_TITLE_TEXT_COLOR_KEY = "mTitleTextColor"
        private val MODEL_TITLE_TEXT_SIZE_KEY = "mTitleTextSize"

        private val MODEL_SUBJECT_TEXT_COLOR_KEY = "mSubjectTextColor"
        private val MODEL_SUBJECT_TEXT_SIZE_KEY = "mSubjectTextSize"

        private val MODEL_MESSAGE_TEXT_COLOR_KEY = "mMessageTextColor"
        private val MODEL_MESSAGE_TEXT_SIZE_KEY = "mMessageTextSize"

        private val MODEL_BUTTON_TEXT_COLOR_KEY = "mButtonTextColor"
        private val MODEL_BUTTON_COLOR_KEY = "mButtonColor"

        private val MODEL_BUTTON_ROW_STYLE_KEY = "mButtonRowStyle"
        private val MODEL_BUTTON_STYLE_KEY = "mButtonStyle"
    }
}
