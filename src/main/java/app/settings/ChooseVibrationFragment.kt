/*
 * Lets the user pick a vibration pattern, or none, for one alert record, and writes each choice to
 * the alert content provider at once. Two cursor loaders fill two VibrateAdapter lists, premade
 * rows (user_created=0) and user-recorded rows (user_created=1), which FolderBinding merges with a
 * "none" row, a record row, headers and dividers. A tap selects and plays a pattern and saves it,
 * while a long press on a recorded row starts an action mode to edit or delete the selected rows.
 * Both adapters share the fragment's single checkedId field, and vibrateOnSound is true whenever a
 * pattern, not "none", is chosen.
 */
package app.settings

import android.app.Activity
import android.content.ComponentName
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemLongClickListener
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.app.LoaderManager.LoaderCallbacks
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import app.alerts.provider.AlertUris
import app.backup.AppConstants
import app.adapter.FolderBinding
import app.backup.ActivityIntents
import app.backup.ActivityIntents.RowViews
import app.backup.Features
import app.util.Toaster

import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.RecordVibrationActivity
import com.pelvofen.mailapplib.customviews.SoundRow

import java.util.Hashtable
import java.util.Objects

class ChooseVibrationFragment: ListFragment(), LoaderCallbacks<Cursor> {
	private val longClickListener = LongClickListener()
	/**
	 * Drives the edit/delete action mode over the recorded rows whose ids sit in
	 * customVibrateAdapter.checkedIds; finishing the mode clears that selection.
	 */
	private val actionModeCallback: ActionMode.Callback = object: ActionMode.Callback {
		override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
			val result: Boolean

			when( item.itemId ) {
				R.id.menu_delete -> {
					Log.i(TAG, "delete")
					deleteSelected()
					result = true
				}
				R.id.menu_edit -> {
					Log.i(TAG, "delete")
					editSelected()
					result = true
				}
				else -> {
					mode.finish()
					result = false
				}
			}

			return result
		}

		override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
			val inflater = mode.menuInflater
			inflater.inflate(R.menu.context_choose_vibration, menu)
			return true
		}

		// Clears the selection and redraws the merged list, so the highlighted rows go back to
		// normal however the mode ends.
		override fun onDestroyActionMode(mode: ActionMode) {
			if( actionMode === mode)
				actionMode = null
			customVibrateAdapter!!.checkedIds.clear()
			mergeAdapter!!.notifyDataSetChanged()
			Log.i(TAG, "destroyed")
		}

		// Stores the edit item here so the long-click listener can later hide or show it from the
		// selection count; returning false reports that the menu was not changed.
		override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
			mergeAdapter!!.notifyDataSetChanged()
			setEditMenuItem( mode.menu.findItem(R.id.menu_edit))
			return false
		}

		// Edits only the first key of the Hashtable, whose iteration order is not defined, so it
		// is reliable only when one row is selected, which is the only case where the edit item is
		// shown.
		private fun editSelected() {
			val adapter: VibrateAdapter = customVibrateAdapter!!
			val keys: Set<String> = adapter.checkedIds.keys
			val ids = keys.toTypedArray()
			if( ids.isEmpty()) {
				Log.i(TAG, "nothing selected to edit")
				return
			}
			val whereArgs = arrayOf(ids[0])
			val id = whereArgs[0]
			val cursor: Cursor? = requireActivity().contentResolver.query(AlertUris.vibrateTableUri,
				  null,
				  "_id=?",
				  whereArgs,
				  null)
			// An id with no matching row, for example one deleted elsewhere, ends quietly without
			// opening the editor.
			if( cursor == null || cursor.count == 0 ) {
				Log.i(TAG, "cursor empty nothing to edit")
				cursor?.close()
				return
			}
			cursor.moveToFirst()
			val nameColIdx = cursor.getColumnIndex("name")
			val patternColIdx = cursor.getColumnIndex("pattern")

			// Passes the row's id, name and pattern to RecordVibrationActivity so it opens on the
			// existing recording.
			val context: Context = activity!!
			val componentName = ComponentName(context, RecordVibrationActivity::class.java)
			val intent: Intent = Intent.makeMainActivity(componentName)
			val intent2 = Intent(intent)
			intent2.putExtra("extra_id1", id)
			intent2.putExtra("extra_name", cursor.getString(nameColIdx))
			intent2.putExtra("extra_pattern", cursor.getString(patternColIdx))
			cursor.close()
			startActivity(intent2)
			// Finishing the mode clears the selection through onDestroyActionMode.
			actionMode!!.finish()
		}

		// Deletes every selected id with one provider call each, then shows a single toast and
		// ends the mode.
		private fun deleteSelected() {
			val adapter = customVibrateAdapter!!
			val keys = adapter.checkedIds.keys
			if( keys.isEmpty()) {
				Log.i(TAG, "nothing selected to delete")
				return
			}
			for( sid in keys) {
				val whereArgs = arrayOf(sid)
				requireActivity().contentResolver.delete(AlertUris.vibrateTableUri, "_id=?", whereArgs)
				adapter.notifyDataSetChanged()
			}
			Toaster.show(activity, getString(R.string.deleted), Toast.LENGTH_SHORT)
			actionMode!!.finish()
		}


	}
	/**
	 * vibrateAdapter lists premade patterns and customVibrateAdapter lists recorded ones; both are
	 * created in onCreate, before onActivityCreated uses them.
	 */
	private var vibrateAdapter: VibrateAdapter? = null
	private var customVibrateAdapter: VibrateAdapter? = null
	private var mergeAdapter: FolderBinding? = null
	/**
	 * recordId is the alert row to update; "-1" stops every save.
	 */
	private var recordId: String? = null
	private var selectedVibrateId: String? = null
	private var alertType = 0
	/**
	 * True when a pattern is chosen and false when the "none" row is checked.
	 */
	private var vibrateOnSound = false
	private var actionMode: ActionMode? = null
	/**
	 * 0 writes the vibrateId columns and any other value writes the accessory columns.
	 */
	private var vibrationType = 0
	private var silentRow: View? = null
	/**
	 * Written by both adapters through setCheckedId, so one selected id covers both lists.
	 */
	private var checkedId: String? = null
	private var editMenuItem: MenuItem? = null

	fun setEditMenuItem(item: MenuItem?) {
		editMenuItem = item
	}

	fun setEditVisible(visible: Boolean) {
		editMenuItem?.isVisible = visible
	}

	/**
	 * Runs after onCreate has built the adapters and read the arguments, so setupAdapter and
	 * addSilentRow see the saved selection.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		listView.setSelector(android.R.color.transparent)
		listView.choiceMode = ListView.CHOICE_MODE_NONE
		listView.onItemLongClickListener = longClickListener
		setupAdapter()
		setListAdapter(mergeAdapter)
		// Both loaders live in the activity's loader manager under the two companion ids, and
		// their results reach onLoadFinished.
		val lm: LoaderManager = requireActivity().supportLoaderManager
		lm.initLoader(vibrateLoaderId, null, this)
		lm.initLoader(customLoaderId, null, this)
	}

	/**
	 * Fixes the order of the merged list: divider, "none" row, then, if custom vibrations are
	 * enabled, a header, the record row, recorded patterns and a divider, then a header, premade
	 * patterns and two dividers.
	 */
	private fun setupAdapter() {
		val adapter = mergeAdapter!!
		adapter.addHeader(RowViews.divider(requireActivity()))
		addSilentRow()
		if( Features.customVibrationsEnabled ) {
			adapter.addView(RowViews.header(requireActivity(),
			getString(R.string.user_custom_vibrations)),
			false)
			addRecordRow()
			adapter.addAdapter(customVibrateAdapter)
			adapter.addHeader(RowViews.divider(requireActivity()))
		}

		adapter.addView(RowViews.header(requireActivity(), getString(R.string.vibration_patterns)), false)
		adapter.addAdapter(vibrateAdapter)
		adapter.addHeader(RowViews.divider(requireActivity()))
		adapter.addHeader(RowViews.divider(requireActivity()))
	}

	/**
	 * Builds the "none" row, whose check shows when vibrateOnSound is false, and keeps it in
	 * silentRow so later taps can flip that check.
	 */
	private fun addSilentRow() {
		val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		Objects.requireNonNull(inflater)
		val soundRow = inflater.inflate(R.layout.row_sound_layout, null)
		val typeIcon = soundRow.findViewById<ImageView>(R.id.img_icon)
		typeIcon.visibility = View.INVISIBLE
		val txtView = soundRow.findViewById<TextView>(R.id.txt)
		txtView.setText(R.string.none)
		val checkedIcon = soundRow.findViewById<ImageView>(R.id.img_check)
		if( vibrateOnSound == false )
			checkedIcon.visibility = View.VISIBLE
		else
			checkedIcon.setVisibility(View.INVISIBLE)
		// onListItemClick recognises this row by this id.
		soundRow.setId(R.id.silent)
		silentRow = soundRow
		mergeAdapter!!.addView(soundRow, true)
	}

	/**
	 * The record_my_own id is what onListItemClick uses to open the recorder.
	 */
	private fun addRecordRow() {
		val row = RowViews.plainRow(requireActivity(), R.string.record_my_own, 0)
		row.setId(R.id.record_my_own)
		RowViews.plainRow(requireActivity(), R.string.record_my_own, 0)
		mergeAdapter!!.addView(row, true)
	}

	/**
	 * Drops the adapter's cursor when its loader resets, so the list never reads a cursor the
	 * loader is closing.
	 */
	override fun onLoaderReset(loader: Loader<Cursor>) {
		Log.i(TAG, "onLoadFinished(): reset")
		val id = loader.id
		if( id == vibrateLoaderId )
			vibrateAdapter!!.swapCursor(null)
		else if( id == customLoaderId )
			customVibrateAdapter!!.swapCursor(null)
	}

	/**
	 * Returns the chosen id, plus 1 or 0 for vibrateOnSound, to the calling activity;
	 * onOptionsItemSelected calls it before finishing.
	 */
	fun returnResult() {
		val data = Intent()
		data.putExtra("vibrate_id", selectedVibrateId)
		data.putExtra("vibrate_on_sound", if( vibrateOnSound ) 1 else 0)
		requireActivity().setResult(Activity.RESULT_OK, data)
	}

	/**
	 * With no arguments the defaults stand: no record id, no selection, vibrateOnSound false and
	 * vibrationType 0.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		mergeAdapter = FolderBinding()
		vibrateAdapter = VibrateAdapter(activity)
		customVibrateAdapter = VibrateAdapter(activity)
		// Only the recorded list shows selection checks, so Tag.checked is true only on its rows.
		customVibrateAdapter!!.enableChecks()
		val bundle = arguments
		if( bundle != null ) {
			recordId = bundle.getString("id")
			selectedVibrateId = bundle.getString("vibrate_id")
			// The flag arrives as an int, where 1 means vibrate and anything else means none.
			vibrateOnSound = bundle.getInt("vibrate_on_sound") == 1
			vibrationType = bundle.getInt("vibration_type", 0)
			vibrateAdapter!!.setCheckedId(selectedVibrateId)
			customVibrateAdapter!!.setCheckedId(selectedVibrateId)
			alertType = bundle.getInt("alert_type")
		}
		setHasOptionsMenu(true)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val id = item.itemId
		return if( id == android.R.id.home ) {
			returnResult()
			requireActivity().finish()
			true
		} else {
			Log.w(TAG, "Unknown command: $id")
			super.onOptionsItemSelected(item)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
																												 savedInstanceState: Bundle?): View? {
		Log.i(TAG, "onCreateView()")
		return inflater.inflate(R.layout.list, null)
	}

	/**
	 * Rows are dispatched by view id: the "none" row, the record row, or else a pattern row, which
	 * is selected and then marks "none" as unchecked.
	 */
	override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
		super.onListItemClick(l, v, position, id)
		when( v.id ) {
			R.id.silent -> onSilentDoubleTap()
			R.id.record_my_own -> openRecordActivity()
			else -> {
				selectVibration(v)
				updateSilentCheck(true)
			}
		}
	}

	private fun openRecordActivity() {
		Toaster.startActivity(requireActivity(), RecordVibrationActivity::class.java)
	}

	/**
	 * Nothing happens when "none" is already checked and neither selection map holds an entry;
	 * otherwise the "none" check is flipped and the premade map is cleared.
	 */
	private fun onSilentDoubleTap() {
		if( !vibrateOnSound && !vibrateAdapter!!.checkedIds.containsValue(1) &&
			!customVibrateAdapter!!.checkedIds.containsValue(1) ) {
			Log.i(TAG, "double tap on silent row")
		} else {
			toggleSilentCheck()
			vibrateAdapter!!.checkedIds.clear()
		}
	}

	/**
	 * Tag.checked tells which adapter's cursor the row belongs to. Example: a recorded row at
	 * position 2 with _id "7" moves the recorded cursor to 2, plays its pattern, sets checkedId
	 * and selectedVibrateId to "7" and saves.
	 */
	private fun selectVibration(v: View) {
		// Resetting to "-1" first clears any check left in the other list, since both share
		// checkedId.
		customVibrateAdapter!!.setCheckedId("-1")
		vibrateAdapter!!.setCheckedId("-1")
		val tag = v.tag as VibrateAdapter.Tag
		val cursor: Cursor = (
			if( tag.checked ) customVibrateAdapter!!.cursor
			else vibrateAdapter!!.cursor)
		cursor.moveToPosition(tag.position)
		val pattern = cursor.getString(cursor.getColumnIndex("pattern"))
		playPattern(pattern)
		val vibrateId = cursor.getString(cursor.getColumnIndex("_id"))
		if( tag.checked ) customVibrateAdapter!!.setCheckedId(vibrateId)
		else vibrateAdapter!!.setCheckedId(vibrateId)
		selectedVibrateId = vibrateId
		saveVibration()
	}

	private fun playPattern(pattern: String) {
		val ctx: Context = requireActivity().applicationContext
		ActivityIntents.playVibration(ctx, pattern, -1)
	}

	/**
	 * true hides the "none" check and sets vibrateOnSound; false shows it and clears the premade
	 * selection. Either way the result is saved, so a pattern tap writes twice: first with the old
	 * flag, then with vibrateOnSound 1.
	 */
	private fun updateSilentCheck(check: Boolean) {
		val checkedIcon: ImageView = silentRow!!.findViewById(R.id.img_check)
		if( !check ) {
			checkedIcon.visibility = View.VISIBLE
			vibrateAdapter!!.setCheckedId("-1")
			vibrateOnSound = false
		} else {
			checkedIcon.visibility = View.INVISIBLE
			vibrateOnSound = true
		}
		saveVibration()
	}

	/**
	 * Same as updateSilentCheck, but the new state is the reverse of the check icon's current
	 * visibility.
	 */
	private fun toggleSilentCheck() {
		val checkedIcon = silentRow!!.findViewById<ImageView>(R.id.img_check)
		if( checkedIcon.visibility != View.VISIBLE ) {
			checkedIcon.visibility = View.VISIBLE
			vibrateAdapter!!.setCheckedId("-1")
			vibrateOnSound = false
		} else {
			checkedIcon.visibility = View.INVISIBLE
			vibrateOnSound = true
		}
		saveVibration()
	}

	/**
	 * Writes the selected id and flag into the alert row for alertType; vibrationType decides
	 * which pair of columns is used.
	 */
	private fun saveVibration() {
		// a record id of "-1" has no row to update
		if( recordId == "-1" ) return
		val uri = AlertUris.forAlertType(alertType)
		val resolver: ContentResolver = requireActivity().getContentResolver()
		val values = ContentValues()
		if( vibrationType == 0 ) {
			values.put("vibrateId", selectedVibrateId)
			values.put("vibrateOnSound",
				  if( vibrateOnSound ) 1 else 0)
		} else {
			values.put("accessoryVibrateId", selectedVibrateId)
			values.put("accessoryIsVibrate",
				  if( vibrateOnSound ) 1 else 0)
		}
		if( uri != null ) {
			val count = resolver.update(uri,
				  values,
				"_id=?",
				  arrayOf(recordId))
			// Only an update of exactly one row counts as success and leads on to giving the
			// vibration to every alert of this type.
			if( count != 1 ) Log.e(TAG, "problem")
			else if( AppConstants.applySoundToAllAlerts ) saveVibrateOnSound()
		}
	}

	/**
	 * Writes the same values to every row of the alert type's table (no selection), storing the
	 * flag as a Boolean rather than 1 or 0; a count of zero is only logged.
	 */
	private fun saveVibrateOnSound() {
		val resolver = requireActivity().contentResolver
		val values = ContentValues()
		if( vibrationType == 0 ) {
			values.put("vibrateId", selectedVibrateId)
			values.put("vibrateOnSound", vibrateOnSound)
		} else {
			values.put("accessoryVibrateId", selectedVibrateId)
			values.put("accessoryIsVibrate", vibrateOnSound)
		}
		val uri = AlertUris.forAlertType(alertType)
		if( uri != null ) {
			val count = resolver.update(uri, values, null, null)
			if( count <= 0 ) {
				Log.i(TAG, "update error: $values")
			}
		}
	}

	/**
	 * Both loaders query the same vibrate table and differ only in the user_created filter; an
	 * unknown id leaves loader null, and the final !! then throws.
	 */
	override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
		Log.i(TAG, "onCreateLoader: Loading")
		var loader: CursorLoader? = null
		if( id == vibrateLoaderId ) {
			loader = CursorLoader(requireActivity(),
				  AlertUris.vibrateTableUri,
				  null,
				  "user_created=0",
				  null,
				  null)
		} else if( id == customLoaderId ) loader = CursorLoader(requireActivity(), AlertUris.vibrateTableUri, null,
			"user_created=1", // distinguished from premade patterns
			  null, null)
		return loader!!
	}

	override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
		Log.i(TAG, "onLoadFinished(): Finishing")
		val id = loader.id
		if( id == vibrateLoaderId ) vibrateAdapter!!.swapCursor(cursor)
		else if( id == customLoaderId ) customVibrateAdapter!!.swapCursor(cursor)
	}

	/**
	 * Long presses select only recorded rows; rows without a Tag, such as the "none", record or
	 * header rows, return false and are not consumed.
	 */
	private inner class LongClickListener: OnItemLongClickListener {
		override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
			val tag = view.tag as? VibrateAdapter.Tag ?: return false
			// Premade rows also have a Tag, but with checked false, so they are consumed here
			// without starting the mode.
			if( tag.checked ) {
				val item = customVibrateAdapter!!.getItem(tag.position)
				(item as Cursor).apply {
					val tagId = getInt(item.getColumnIndex("_id"))
					customVibrateAdapter!!.toggleChecked(tagId.toString())
				}
				if( actionMode == null ) {
					actionMode = Objects.requireNonNull(activity)!!.startActionMode(actionModeCallback)
				}
				// Counts after the toggle, so the first long press gives 1 and a title such as "1
				// selected".
				val count: Int = customVibrateAdapter!!.checkedIds.keys.size
				// editing is only offered for a single selection
				if( count > 1)
					setEditVisible(false)
				else
					setEditVisible(true)
				val text: String = resources.getQuantityString(R.plurals.num_selected, count, count)
				actionMode!!.title = text
			}
			return true
		}
	}

	/**
	 * Binds one pattern row per cursor row and keeps the long-press selection in checkedIds, whose
	 * values are always 1.
	 */
	inner class VibrateAdapter(context: Context?): CursorAdapter(context, null, 0) {
		private val inflater: LayoutInflater
		private var showChecks: Boolean
		/**
		 * Only the recorded adapter's map is written, because toggleChecked always acts on
		 * customVibrateAdapter.
		 */
		val checkedIds: Hashtable<String, Int> = Hashtable()

		init {
			inflater = LayoutInflater.from(context)
			showChecks = false
			// Building either adapter resets the shared checkedId to "", so onCreate sets it from
			// the arguments only after both exist.
			checkedId = ""
		}

		fun setCheckedId(id: String?) {
			checkedId = id
			notifyDataSetChanged()
		}

		fun toggleChecked(id: String) {
			if( !customVibrateAdapter!!.checkedIds.containsKey(id) ) {
				customVibrateAdapter!!.checkedIds[id] = 1
			} else {
				customVibrateAdapter!!.checkedIds.remove(id)
			}
			notifyDataSetChanged()
		}

		fun enableChecks() {
			showChecks = true
		}

		/**
		 * Views are recycled, so every field of the tag, the check icon and the selected state is
		 * set again on each bind.
		 */
		override fun bindView(view: View, context: Context, cursor: Cursor) {
			val tag = Tag()
			tag.position = cursor.position
			tag.checked = showChecks
			view.tag = tag
			val id = cursor.getString(cursor.getColumnIndex("_id"))
			val txt = cursor.getString(cursor.getColumnIndex("name"))
			val txtView = view.findViewById<TextView>(R.id.txt)
			txtView.text = txt
			val checkedIcon = view.findViewById<View>(R.id.img_check) as ImageView
			// The pick check shows only for the shared checkedId and only while vibrateOnSound is
			// true, so choosing "none" hides it in both lists.
			if( checkedId == id && vibrateOnSound == true ) {
				checkedIcon.visibility = View.VISIBLE
			} else checkedIcon.visibility = View.INVISIBLE
			cursor.position
			// Highlights the row when its id is in the recorded selection, even when binding a
			// premade row.
			val `val` = customVibrateAdapter!!.checkedIds.containsKey(id)
			val soundRow = view as SoundRow
			soundRow.setChecked(`val`)
			soundRow.refreshDrawableState()
		}

		override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
			return inflater.inflate(R.layout.row_sound_layout, parent, false)
		}

		inner class Tag {
			var position = 0
			var checked: Boolean = false
		}
	}

	/**
	 * The loader ids derive from the class hash, with the second one higher by 1, giving this
	 * fragment's two loaders distinct ids.
	 */
	companion object {
		private val TAG = ChooseVibrationFragment::class.java.name
		private val vibrateLoaderId = ChooseVibrationFragment::class.java.hashCode()
		private val customLoaderId = ChooseVibrationFragment::class.java.hashCode() + 1
	}
}
