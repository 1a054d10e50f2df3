/*
 * Builds a sectioned list of alert sound choices in a FolderBinding, lets the user preview, pick,
 * record, import or delete sounds, and writes the choice both to the alert's content provider row
 * and to the calling activity's result. onCreate fills the shared SoundModel from the arguments or
 * the saved state and creates sectionAdapter. onActivityCreated then adds the silent and
 * text-to-speech rows and starts LoadSoundsTask, which appends user, asset and device sections in
 * the background and afterwards runs LoadRingtonesTask. A tap goes through onSoundClicked to
 * selectSound, which previews through the bound TtsService, moves the check mark and saves. model
 * and currentSound are the shared state, and syncCurrentSound copies currentSound into model
 * before each save or result.
 */
package app.settings

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.ListFragment
import app.alert.TtsService
import app.backup.ActivityIntents
import app.backup.AppConstants
import app.backup.Features
import app.alerts.provider.AlertUris
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.ChooseSoundActivity
import com.pelvofen.mailapplib.activity.RecordSoundActivity
import com.pelvofen.mailapplib.activity.TtsActivity
import com.pelvofen.mailapplib.customviews.SoundRow
import com.pelvofen.mailapplib.service.mail.MailAppService
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Hashtable
import org.apache.commons.io.FilenameUtils
import logging.Logger
import app.adapter.FolderBinding
import app.util.Toaster

/**
 * Lets the user choose the sound played for an alert: silent, text to speech,
 * user sounds, bundled asset sounds and device notification sounds.
 */

class ChooseSoundFragment : ListFragment() {

    companion object {
        /**
         * The tag comes from the activity class, so this fragment's log lines appear under the
         * activity's name.
         */
        private val TAG = ChooseSoundActivity::class.java.name

        /**
         * Projects only the DATA column and returns the first row's value, or null when the cursor
         * is null or has no rows. `use` closes the cursor even on the early return from inside the
         * lambda. A null context or uri throws because of the `!!`.
         */
        private fun queryDataColumn(
            context: Context?, uri: Uri?,
            whereClause: String?, args: Array<String>?
        ): String? {
            val projection = arrayOf(MediaStore.MediaColumns.DATA)
            return context!!.contentResolver.query(uri!!, projection, whereClause, args, null)
                .use { cursor ->
                    if (cursor != null && cursor.moveToFirst()) {
                        // getColumnIndexOrThrow throws IllegalArgumentException when the provider
                        // has no DATA column. The import branch of onActivityResult catches that
                        // type and shows its warning dialog.
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                    }
                    null
                }
        }

        /**
         * Turns a picked Uri into a filesystem path, or null. A primary external-storage document
         * "primary:Music/a.mp3" becomes the external storage directory plus "/Music/a.mp3", and
         * any other volume gives null. A downloads document id is parsed as a number and looked up
         * in public downloads. A media document "audio:42" queries the audio table for _id 42.
         * Other content Uris are queried directly, and file Uris return their own path.
         */
        private fun getPathFromUri(context: Context?, uri: Uri): String? {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    // Expects a document id of the form volume:relative-path. The first part names
                    // the volume and the second is the path under it.
                    val parts = DocumentsContract.getDocumentId(uri).split(":").toTypedArray()
                    return if (parts[0].equals("primary", ignoreCase = true)) {
                        Environment.getExternalStorageDirectory().toString() + "/" + parts[1]
                    } else null
                } else if (isDownloadsDocument(uri)) {
                    val id = DocumentsContract.getDocumentId(uri)
                    // Long.valueOf throws NumberFormatException for a non-numeric id. That is a
                    // subclass of IllegalArgumentException, so the caller's catch covers it.
                    val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        java.lang.Long.valueOf(id)
                    )
                    return queryDataColumn(context, contentUri, null, null)
                } else if (isMediaDocument(uri)) {
                    val parts = DocumentsContract.getDocumentId(uri).split(":").toTypedArray()
                    // The id prefix chooses the external content table to search. An unrecognised
                    // prefix returns null from the whole function, not just from the `when`.
                    val contentUri: Uri? = when (parts[0]) {
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        else -> return null
                    }
                    // Selects the single media row whose _id is the part after the colon.
                    return queryDataColumn(context, contentUri, "_id=?", arrayOf(parts[1]))
                }
            } else if (uri.getScheme().equals("content", ignoreCase = true)) {
                return queryDataColumn(context, uri, null, null)
            } else if (uri.getScheme().equals("file", ignoreCase = true)) {
                // A file Uri already carries the path, so no query is needed.
                return uri.getPath()
            }
            return null
        }

        /**
         * Together with the two checks below, this identifies a document by the authority of the
         * system provider that issued it.
         */
        private fun isExternalStorageDocument(uri: Uri): Boolean =
            "com.android.externalstorage.documents" == uri.authority

        private fun isDownloadsDocument(uri: Uri): Boolean =
            "com.android.providers.downloads.documents" == uri.authority

        private fun isMediaDocument(uri: Uri): Boolean =
            "com.android.providers.media.documents" == uri.authority
    }

    /**
     * Carries the alert's sound settings between the fragment arguments, the saved state, the
     * text-to-speech editor's reply, the provider update and the result bundle. The Parcel
     * constructor reads fields in exactly the order writeToParcel writes them. A new field must be
     * added at the same position in both, or every later field is read misaligned.
     */
    class SoundModel : Parcelable {
        var id: String? = null
        var alertType : Int = 0
        var soundType         : Int = 0
        var displayName       : String? = null
        var soundPath         : String? = null
        var offerOverrideSilent: Boolean = false
        // TTS
        var ttsBefore         : String? = null
        var ttsReadSender     : Int = 0
        var ttsPreSender      : String? = null
        var ttsReadSubject    : Int = 0
        var ttsPreSubject     : String? = null
        var ttsReadBody       : Int = 0
        var ttsPreBody        : String? = null
        var ttsBodyCount      : Int = 0
        var ttsAfter          : String? = null
        // Vibrate
        var vibrateId         : String? = null
        var vibrateOnSound       : Boolean = false

        constructor()

        constructor(src: Parcel) {
            id                     = src.readString()
            alertType             = src.readInt()
            soundType             = src.readInt()
            displayName           = src.readString()
            soundPath             = src.readString()
            // Booleans travel through the Parcel as the ints 1 and 0.
            offerOverrideSilent   = src.readInt() == 1
            ttsBefore             = src.readString()
            ttsReadSender         = src.readInt()
            ttsPreSender          = src.readString()
            ttsReadSubject        = src.readInt()
            ttsPreSubject         = src.readString()
            ttsReadBody           = src.readInt()
            ttsPreBody            = src.readString()
            ttsBodyCount          = src.readInt()
            ttsAfter              = src.readString()
            vibrateId             = src.readString()
            vibrateOnSound           = src.readInt() == 1
        }

        override fun describeContents(): Int = this::class.java.hashCode()

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(id)
            dest.writeInt(alertType)
            dest.writeInt(soundType)
            dest.writeString(displayName)
            dest.writeString(soundPath)
            dest.writeInt(if (offerOverrideSilent) 1 else 0)
            dest.writeString(ttsBefore)
            dest.writeInt(ttsReadSender)
            dest.writeString(ttsPreSender)
            dest.writeInt(ttsReadSubject)
            dest.writeString(ttsPreSubject)
            dest.writeInt(ttsReadBody)
            dest.writeString(ttsPreBody)
            dest.writeInt(ttsBodyCount)
            dest.writeString(ttsAfter)
            dest.writeString(vibrateId)
            dest.writeInt(if (vibrateOnSound) 1 else 0)
        }

        /**
         * A companion object named CREATOR becomes the static CREATOR field that Android looks up
         * when unparcelling a SoundModel.
         */
        companion object CREATOR : Parcelable.Creator<SoundModel> {
            override fun createFromParcel(src: Parcel): SoundModel = SoundModel(src)
            override fun newArray(size: Int): Array<SoundModel?> = arrayOfNulls(size)
        }
    }

    /**
     * Starts empty and is either filled from the arguments in onCreate or replaced by the
     * parcelled copy in restoreState. It is nullable because getParcelable can return null.
     */
    private var model: SoundModel? = SoundModel()

    /**
     * Kept so that onDestroy can cancel the loader.
     */
    private var loadSoundsTask: LoadSoundsTask? = null
    /**
     * Kept so that a new import can cancel a copy that is still running. CopyFileTask resets it to
     * null when it finishes.
     */
    private var copyTask: AsyncTask<*, *, *>? = null
    /**
     * Non-null while the multi-select delete mode is open, so later long presses reuse the open
     * mode instead of starting another.
     */
    private var actionMode: ActionMode? = null
    /**
     * Every section's headers and adapters are appended to this one adapter, first by
     * setupSoundLists and then by LoadSoundsTask.
     */
    private var sectionAdapter: FolderBinding? = null

    /*  currentSound : the selected sound, returned via the result intent.
     *  defaultSound : the asset entry named like the default sound; selected again when the current user sound is deleted.
     */
        private var currentSound: Sound? = null
    /**
     * Set by loadAssetFolderSounds when an asset's display name equals
     * AppConstants.DEFAULT_SOUND_NAME. It stays null if no asset has that name.
     */
    private var defaultSound: Sound? = null

    // Sound category holders
    private val userSounds   = ArrayList<Sound>()
    private var userSoundAdapter: SoundAdapter? = null

    private val deviceSounds = ArrayList<Sound>()
    private var deviceSoundAdapter: SoundAdapter? = null
    /**
     * Kept so that showRingtones can reveal the device header once the ringtones have loaded.
     */
    private var deviceSoundsHeader: View? = null

    // Playback service
    private var soundService: TtsService? = null
    /**
     * soundService is set only after the bind in onResume connects and is cleared on disconnect.
     * Preview calls made before that fail on `!!` and are caught in selectSound and
     * playTtsExample.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            soundService = TtsService.Stub.asInterface(service)
        }
        override fun onServiceDisconnected(className: ComponentName) {
            soundService = null
        }
    }

    // Request codes
    private val recordRequestCode   = 0xC001
    private val ttsRequestCode      = 0xC002
    private val importRequestCode   = 0xC003
    private val vibrateRequestCode  = 0xC004

    // ── Sound data classes ────────────────────────────────────────────────────
    class Sound() : Parcelable {
        var isOpensTts: Boolean = false
        var name : String? = null
        var category : Int = 0
        var path        : String? = null
        var kind        : Int = 0
        var isSelected  : Boolean = false

        constructor(src: Parcel) : this() {
            kind       = src.readInt()
            isOpensTts = src.readInt() == 1
            name       = src.readString()
            category   = src.readInt()
            path       = src.readString()
            isSelected = src.readInt() == 1
        }

        /**
         * Each builder mutates this instance and returns it, so a chain such as
         * Sound().withKind(0).withName(n) configures a single object.
         */
        fun withSelected(selected: Boolean): Sound { isSelected = selected;  return this }
        fun withOpensTts(): Sound                         { isOpensTts = true;        return this }
        fun withName(name: String?): Sound                   { this.name = name;      return this }
        fun withPath(path: String?): Sound                   { this.path = path;      return this }
        fun withCategory(category: Int): Sound             { this.category = category; return this }
        fun withKind(kind: Int): Sound                   { this.kind = kind;      return this }

        override fun describeContents(): Int = this::class.java.hashCode()

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(kind)
            dest.writeInt(if (isOpensTts) 1 else 0)
            dest.writeString(name)
            dest.writeInt(category)
            dest.writeString(path)
            dest.writeInt(if (isSelected) 1 else 0)
        }

        companion object CREATOR : Parcelable.Creator<Sound> {
            override fun createFromParcel(src: Parcel): Sound = Sound(src)
            override fun newArray(size: Int): Array<Sound?> = arrayOfNulls(size)
        }
    }

    // ── SoundAdapter ──────────────────────────────────────────────────────────
    inner class SoundAdapter(context: Context?, array: ArrayList<Sound>)
        : ArrayAdapter<Sound>(context!!, 0, array) {

        /**
         * Keys are the hash codes of the names of rows marked for deletion; the value is always 1.
         * Rows with equal names share one mark, and findSoundByHash resolves a key to the first
         * user sound with that name.
         */
        val checkedIds = Hashtable<Int, Int>()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row view when one is given, and otherwise inflates
            // row_sound_layout.
            val view = convertView ?: run {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                inflater.inflate(R.layout.row_sound_layout, parent, false)
            }!!
            // With no item at this position the view is returned without being filled.
            val row  = getItem(position) ?: return view
            val img  = view.findViewById<ImageView>(R.id.img_icon)
            // The icon is chosen from the row's category, so for example asset rows (8) and device
            // rows (64) get their own icons.
            img.setImageResource(AlertUris.AlertTypeIcons.iconFor(row.category))

            val txt = view.findViewById<TextView>(R.id.txt)
            txt.text = row.name

            val check = view.findViewById<ImageView>(R.id.img_check)
            // INVISIBLE rather than GONE keeps the check's space, so the row text does not shift
            // when the selection moves.
            if (row.isSelected) check.visibility = View.VISIBLE
            else check.visibility = View.INVISIBLE

            // The tag holds the Sound, which is how onSoundClicked and the long-press listener
            // recover the row from the clicked view.
            view.tag = row
            val checked = checkedIds.containsKey(row.name.hashCode())
            // The root of row_sound_layout must be a SoundRow, or this cast throws. setChecked
            // draws the delete mark from checkedIds.
            val soundRow = view as SoundRow
            soundRow.setChecked(checked)
            soundRow.refreshDrawableState()
            return view
        }

        /**
         * The key is a name hash (see SoundLongClickListener). Calling this twice with the same
         * key marks the row and then unmarks it, and each call redraws the list.
         */
        fun toggleChecked(i: Int) {
            if (!checkedIds.containsKey(i)) checkedIds[i] = 1
            else checkedIds.remove(i)
            notifyDataSetChanged()
        }
    }

    // ── LoadSoundsTask ────────────────────────────────────────────────────────
    private inner class LoadSoundsTask : AsyncTask<Void, Void, Void?>() {

        /**
         * Created along with the task in onActivityCreated, which runs on the main thread, so
         * posts from doInBackground run on the main looper.
         */
        private val handler = Handler()

        override fun doInBackground(vararg params: Void?): Void? {
            if (Features.showUserSounds) setupUserSection()
            if (Features.showAssetSounds) loadAssetSounds()
            if (Features.showDeviceSounds) setupDeviceSection()
            // This post is queued after the folder fills that loadAssetSounds posted earlier, so
            // those fills run before the list receives the adapter.
            handler.post { applySectionAdapter(this@ChooseSoundFragment) }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // Ringtones load only after the sections exist, so deviceSoundAdapter is already set
            // when showRingtones fills it, provided the device section is enabled.
            LoadRingtonesTask().execute()
        }

        // ── Asset sounds ----------------------------------------

        private fun loadAssetSounds() {
            val am = activity!!.assets
            try {
                // Lists the subfolders of the Alerts asset folder. Each subfolder becomes one
                // titled section.
                val dirs = am.list("Alerts")
                // The swap happens before the sections are created, so headers, adapters and sound
                // loads all use the reordered folder list.
                reorderFolders(dirs)
                val views = ArrayList<View>()
                // Adds one hidden header and one empty adapter per folder, so index i in views and
                // adapters corresponds to dirs[i].
                val adapters = createFolderAdapters(dirs, views)
                var idx = 0
                for (dir in dirs!!) {
                    val sounds = loadAssetFolderSounds(dir)
                    // Copying the counter into a val gives each posted lambda its own index.
                    // Capturing the shared var would let every lambda see its final value.
                    val i = idx; idx++
                    handler.post { showFolderSounds(views, i, adapters, sounds) }
                }
            } catch (e: IOException) { e.printStackTrace() }
        }

        /**
         * Runs on the main thread. It reveals folder i's header and appends its sounds to folder
         * i's adapter.
         */
        private fun showFolderSounds(headers: java.util.ArrayList<View>,
                                     i: Int,
                                     adapters: List<SoundAdapter>,
                                     soundList: java.util.ArrayList<Sound>) {
            headers[i].visibility = View.VISIBLE
            val adapter = adapters[i]
            for (sound in soundList) adapter.add(sound)
        }

        /**
         * Adds a divider, the device header, an adapter over deviceSounds and a closing divider.
         * The adapter starts empty and is filled later by LoadRingtonesTask.
         */
        private fun setupDeviceSection() {
            sectionAdapter!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
            deviceSoundsHeader = ActivityIntents.RowViews.header(activity!!, R.string.device_sounds)
            sectionAdapter!!.addHeader(deviceSoundsHeader)
            deviceSoundAdapter = SoundAdapter(activity, deviceSounds)
            sectionAdapter!!.addAdapter(deviceSoundAdapter)
            sectionAdapter!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
        }

        private fun setupUserSection() {
            // Both action rows get category -1 and a path holding the record_my_own text.
            // onSoundClicked dispatches on kind before any code reads their path, and the
            // long-press listener ignores their category.
            val recordSound = Sound().withKind(1).withName(getString(R.string.record_my_own)).withPath(
                getString(R.string.record_my_own)
            ).withSelected(false).withCategory(-1)
            userSounds.add(recordSound)
            val addSound = Sound().withKind(2).withName(getString(R.string.add_my_own)).withPath(
                getString(R.string.record_my_own)
            ).withSelected(false).withCategory(-1)
            userSounds.add(addSound)
            // File sounds are appended after the two action rows, so the action rows lead the
            // section.
            loadUserSounds(userSounds)
            sectionAdapter!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
            sectionAdapter!!.addHeader(ActivityIntents.RowViews.header(activity!!, R.string.user_custom_sounds))
            userSoundAdapter = SoundAdapter(activity, userSounds)
            sectionAdapter!!.addAdapter(userSoundAdapter)
            val deleteRow = ActivityIntents.RowViews.footer(activity!!, R.string.user_custom_sounds_delete)
            sectionAdapter!!.addHeader(deleteRow)
            sectionAdapter!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
        }

        // Swaps the first and the sixth folder
        private fun reorderFolders(folders: Array<String>?) {
            // With fewer than six folders, reading index 5 throws before anything is written, so
            // the caught exception leaves the order unchanged.
            try {
                val firstFolder = folders!![5]
                val nextFolder = folders[0]
                folders[0] = firstFolder
                folders[5] = nextFolder
            }catch(ex:Exception){
                ex.printStackTrace()
            }
        }

        // create adapter per folder. group items on separator view
        private fun createFolderAdapters(dirs: Array<String>?, views: java.util.ArrayList<View>): List<SoundAdapter> {
            val adapters:MutableList<SoundAdapter> = ArrayList(dirs!!.size)
            for (dir in dirs) {
                val view: View = ActivityIntents.RowViews.header(activity!!, dir)
                views.add(view)
                sectionAdapter!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
                sectionAdapter!!.addHeader(view)
                // Each header stays hidden until showFolderSounds posts that folder's sounds.
                view.visibility = View.INVISIBLE
                val adapter = SoundAdapter(activity, ArrayList<Sound>())
                sectionAdapter!!.addAdapter(adapter)
                adapters.add(adapter)
            }
            return adapters
        }

        // set the adapter into the list view
        private fun applySectionAdapter(fragment: ChooseSoundFragment) {
            // Installs the fully built FolderBinding as the ListFragment's adapter.
            fragment.setListAdapter(fragment.sectionAdapter)
        }

        private fun loadAssetFolderSounds(folder: String):
                ArrayList<Sound> {
            val am = activity!!.assets
            val list = ArrayList<Sound>()
            try {
                val path = "Alerts/$folder"
                var files = am.list(path)!!
                for (file in files) {
                    Log.d(TAG, "folder name: $file")
                    val removeExtension: String = FilenameUtils.removeExtension(file)
                    val name: String = SoundNameFormatter.format(removeExtension)
                    val sound: Sound = Sound().withKind(0).withName(name).withPath(
                        "$path/$file"
                    ).withSelected(false).withCategory(8)
                    if (sound.name.equals(model!!.displayName)) {
                        sound.isSelected = true
                        currentSound = sound
                    }
                    if (sound.name.equals(AppConstants.DEFAULT_SOUND_NAME)) defaultSound = sound
                    list.add(sound)
                }
            } catch (e: IOException) {
                // When a folder cannot be listed, the sounds already built are still returned,
                // which may be an empty list.
                Log.e(TAG, e.toString())
            }
            return list
        }

        /**
         * Appends one kind-0, category-16 Sound per file in the user sounds folder and checks the
         * file whose formatted name equals model.displayName. Unlike asset names, the file name is
         * passed to SoundNameFormatter with its extension.
         */
        private fun loadUserSounds(list: ArrayList<Sound>) {
            val context: Context = activity!!.applicationContext
            val dir = ActivityIntents.StorageHelper.userSoundsDir(context)
            // Without a user sounds folder the section keeps only the record and add rows.
            if (TextUtils.isEmpty(dir)) {
                Logger.warn(TAG, "No external storage -- Removing user sound options")
                return
            }
            // listFiles returns null when the path is not a readable directory, and then no file
            // rows are added.
            val files = File(dir).listFiles() ?: return
            for (file in files) {
                val sound: Sound = Sound().withKind(0).withName(
                    SoundNameFormatter.format(file.name)
                ).withPath(
                    file.absolutePath
                ).withSelected(false).withCategory(16)
                if (sound.name.equals(model!!.displayName)) {
                    sound.isSelected = true
                    currentSound = sound
                }
                list.add(sound)
            }
        }
    }

    // ── LoadRingtonesTask ─────────────────────────────────────────────────────
    private inner class LoadRingtonesTask : AsyncTask<Void, Void, Void?>() {

        private val ringtones = ArrayList<Sound>()

        override fun doInBackground(vararg params: Void?): Void? = loadRingtones()

        override fun onPostExecute(result: Void?) { showRingtones(result) }

        private fun loadRingtones(): Void? {
            val manager = RingtoneManager(activity)
            manager.setType(RingtoneManager.TYPE_NOTIFICATION)
            // A failure to open the cursor leaves the list empty, as a device with no notification
            // sounds does.
            val cursor: Cursor?   = try { manager.getCursor() }
            catch (ex: Exception) { ex.printStackTrace()
                null
            }
            if ((cursor == null) || (cursor.getCount() == 0)) {
                Logger.warn(TAG, "device has no alert and ringtone sounds")
                return null
            }
            while (cursor.moveToNext()) {
                val sound: Sound        = Sound()
                sound.name       = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
                val position = cursor.position
                // getRingtoneUri moves the manager's cursor, so the position is saved first and
                // restored afterwards to keep moveToNext on the right row.
                val uriString: String = manager.getRingtoneUri(position).toString()
                sound.path        = uriString
                cursor.moveToPosition(position)
                sound.isSelected = false
                sound.isOpensTts = false
                // 0x40 is 64, the category that selectSound previews as a device sound. kind stays
                // 0 by default, so a tap selects the row.
                sound.category    = 0x40
                ringtones.add(sound)
                if (sound.name.equals(model!!.displayName)) {
                    sound.isSelected = true
                    currentSound = sound
                }
            }
            return null
        }

        private fun showRingtones(aVoid: Void?)
        {
            super.onPostExecute(aVoid)
            // The header is revealed even when no ringtones were found. If the device section is
            // disabled, deviceSoundAdapter is null and the method stops here.
            deviceSoundsHeader?.setVisibility(View.VISIBLE)
            val adapter: SoundAdapter =deviceSoundAdapter ?: return
            adapter.clear()
            for (sound in ringtones) adapter.add(sound)
        }
    }

    // ── Long-press listener ───────────────────────────────────────────────────
    private inner class SoundLongClickListener : AdapterView.OnItemLongClickListener {
        override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
            val sound = view.tag as Sound
            if (sound.category == 0x10) {
                userSoundAdapter!!.toggleChecked(sound.name.hashCode())
                // The first marked row opens the action mode, and later long presses reuse it
                // while actionMode is set.
                if (actionMode == null) actionMode = activity!!.startActionMode(actionModeCallback)
                val count = userSoundAdapter!!.checkedIds.keys.size
                // The title shows the current number of marked rows, for example "2 selected"
                // after two long presses on different rows.
                val title = resources.getQuantityString(R.plurals.num_selected, count, count)
                actionMode!!.title = title
            } else {
                Log.i(TAG, "Only custom sound can be long pressed")
            }
            return true
        }
    }

    // ── Delete multi-select action mode ──────────────────────────────────────
    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Inflates the menu that contains menu_delete.
            mode.menuInflater.inflate(R.menu.context_history, menu)
            return true
        }
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Redraws the rows so the delete marks show. Returning false reports the menu as
            // unchanged.
            sectionAdapter!!.notifyDataSetChanged()
            return false
        }
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return if (item.itemId == R.id.menu_delete) {
                Log.i(TAG, "delete")
                deleteSelected()
                true
            } else {
                // Any item other than delete closes the mode without deleting.
                mode.finish()
                false
            }
        }
        override fun onDestroyActionMode(mode: ActionMode) {
            // Clearing the marks and redrawing means reopening the mode starts with nothing
            // selected.
            if (actionMode === mode) actionMode = null
            userSoundAdapter!!.checkedIds.clear()
            sectionAdapter!!.notifyDataSetChanged()
            Log.i(TAG, "destroyed")
        }

        // For each mark, finds the first user sound with that name hash and deletes its file. If
        // deleting the current selection succeeds, selection moves to defaultSound and saveSound
        // rewrites the alert row. The sound then leaves userSounds, which the adapter shares. The
        // toast appears once after the loop, and finishing the mode clears the marks.
        private fun deleteSelected()
        {
            val keys: Set<Int> = userSoundAdapter!!.checkedIds.keys
            if (keys.size == 0) {
                Log.i(TAG, "nothing selected to delete")
                return
            }
            for (key in keys) {
                val sound = findSoundByHash(key)?:continue
                val file = File(sound.path)
                if (file.delete()) {
                    if (sound === currentSound) {
                        currentSound = defaultSound
                        currentSound?.isSelected = true
                        // The alert row must not keep pointing at the deleted file.
                        saveSound()
                    }
                    userSounds.remove(sound)
                    userSoundAdapter!!.notifyDataSetChanged()
                } else {
                    Log.i(TAG, "delete failed")
                }
            }
            Toaster.show(activity, getString(R.string.deleted), Toast.LENGTH_SHORT)
            actionMode!!.finish()
        }
    }

    /**
     * Linear search over userSounds by name hash. A null name hashes to 0 through Kotlin's
     * nullable hashCode.
     */
    private fun findSoundByHash(hash: Int): Sound? {
        for (sound in userSounds) { if (sound?.name.hashCode() == hash) return sound }
        return null
    }

    /**
     * The fragment uses the plain list layout, and the rows come from sectionAdapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.list, container, false)
    }

    /**
     * The host must be an AppCompatActivity with a support action bar, or the `!!` throws. The
     * silent and text-to-speech rows are added before LoadSoundsTask starts, so they come first in
     * sectionAdapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        val actionBar = (getActivity() as AppCompatActivity?)!!.getSupportActionBar()!!
        actionBar.setTitle(R.string.select_sound)

        // A transparent selector hides the press highlight; the selection is shown by each row's
        // check icon instead.
        getListView().setSelector(android.R.color.transparent)
        getListView().onItemLongClickListener = SoundLongClickListener()

        setupSoundLists()

        loadSoundsTask = LoadSoundsTask()
        loadSoundsTask!!.execute()
    }

    /**
     * On a fresh start, reads the arguments into model: an empty "name" becomes
     * DEFAULT_SOUND_NAME, an empty "path" becomes DEFAULT_SOUND_PATH, and a missing "type" becomes
     * DEFAULT_SOUND_TYPE. After recreation, model and currentSound come from the saved bundle
     * instead. sectionAdapter is created here because onActivityCreated, which runs later, fills
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val bundle = getArguments()
            if (bundle != null) {
                model!!.id = bundle.getString("id")
                model!!.alertType = bundle.getInt("alert_type")
                model!!.displayName = bundle.getString("name")
                if (TextUtils.isEmpty(model!!.displayName)) {
                    model!!.displayName = AppConstants.DEFAULT_SOUND_NAME
                }
                model!!.soundType = bundle.getInt("type", AppConstants.DEFAULT_SOUND_TYPE)
                model!!.soundPath = bundle.getString("path")
                if (TextUtils.isEmpty(model!!.soundPath)) {
                    model!!.soundPath = AppConstants.DEFAULT_SOUND_PATH
                }
                model!!.offerOverrideSilent = bundle.getBoolean("offer_override_silent", false)
                try {
                    model!!.ttsBefore = bundle.getString("tts_before")
                    model!!.ttsReadSender = bundle.getInt("tts_read_sender")
                    model!!.ttsPreSender = bundle.getString("tts_pre_sender")
                    model!!.ttsReadSubject = bundle.getInt("tts_read_subject")
                    model!!.ttsPreSubject = bundle.getString("tts_pre_subject")
                    model!!.ttsReadBody = bundle.getInt("tts_read_body")
                    model!!.ttsPreBody = bundle.getString("tts_pre_body")
                    model!!.ttsBodyCount = bundle.getInt("tts_body_n")
                    model!!.ttsAfter = bundle.getString("tts_after")
                }catch(ex:Exception){
                    ex.printStackTrace()
                }
                model!!.vibrateId = bundle.getString("vibrate_id")
                // The caller passes vibrate_on_sound as the int 1 or 0.
                val t = bundle.getInt("vibrate_on_sound")==1
                model!!.vibrateOnSound = t
            }
        } else {
            restoreState(savedInstanceState)
        }

        sectionAdapter = FolderBinding()
        setHasOptionsMenu(true)
        requestPhoneStatePermission()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // finishWithResult sets the result before the activity finishes, so the Up button
            // returns the choice to the caller.
            finishWithResult()
            requireActivity().finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Binds on every resume, and onPause unbinds. soundService becomes usable only once
        // onServiceConnected fires.
        try {
            val binding = requireActivity().bindService(
                Intent(activity, MailAppService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE)
            if (!binding) Log.e(TAG, "Cannot bind to service")
        } catch (ex : Exception) {
            Log.e(TAG, "Cannot bind to service")
        }
    }

    override fun onPause() {
        super.onPause()
        try {
                // Unbinds only when the connection delivered a service, and stops any preview
                // still playing first.
                if (soundService != null) {
                    if (soundService!!.isSoundPlaying) soundService!!.stop()
                    requireActivity().unbindService(serviceConnection)
                }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only model and currentSound are saved. The lists and adapters are rebuilt by
        // onActivityCreated and the loaders.
        saveState(outState)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // The clicked row's Sound is read from the view's tag inside onSoundClicked.
        onSoundClicked(v)
        Log.i(TAG, "clicked")
    }

    override fun onDestroy() {
        if (loadSoundsTask != null && !loadSoundsTask!!.isCancelled) {
            // cancel(true) may interrupt the loader's background thread if it is still running.
            try { loadSoundsTask!!.cancel(true) }
            catch (e: Exception) { e.printStackTrace() }
        }
        super.onDestroy()
    }

    /**
     * grantResults is empty when the permission request was interrupted. That case, like a denial,
     * shows the disabled toast.
     */
    private fun handleStoragePermission(grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickSoundFile()
        } else {
            Toaster.show(activity, getString(R.string.disabled), Toast.LENGTH_SHORT)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        when (requestCode)
        {
            // 128 and 129 match the codes used in requestPhoneStatePermission and
            // pickSoundFileWithPermission.
            128 -> Log.d(TAG, "RC_PERMISSION_READ_PHONE_STATE: no action required")
            129 -> handleStoragePermission(grantResults)
            else -> Logger.warn(TAG, "Unknown request code: $requestCode")
        }
    }

    private fun setupSoundLists() {
        // Opens the list with a divider, then the silent row and, when enabled, the text-to-speech
        // rows.
        sectionAdapter!!.addHeader(ActivityIntents.RowViews.divider(requireActivity()))
        buildAlertOptions()
        if (Features.showTtsOptions) buildTtsOptions()
    }

    /** Adds the "Silent" row to [sectionAdapter]. */
    private fun buildAlertOptions()
    {
        // The silent row is checked and becomes currentSound when model.soundType is 2, the
        // category that syncCurrentSound stores when this row is chosen.
        val options = ArrayList<Sound>()
        val sound : Sound =  if (model!!.soundType == 2) {
            Sound().withKind(0).withName(getString(R.string.silent)).withPath(
                getString(R.string.silent)
            ).withSelected(true).withCategory(2)
                .also { currentSound = it }
        } else {
            Sound().withKind(0).withName(getString(R.string.silent)).withPath(
                getString(R.string.silent)
            ).withSelected(false).withCategory(2)
        }
        options.add(sound)
        sectionAdapter!!.addAdapter(SoundAdapter(activity, options))
    }

    /** Adds the "Text to speech" rows to [sectionAdapter]. */
    private fun buildTtsOptions()
    {
        // The main text-to-speech row is checked when model.soundType is 0x20 (32).
        val options = ArrayList<Sound>()
        sectionAdapter!!.addHeader(ActivityIntents.RowViews.divider(requireActivity()))
        val sound : Sound =  if (model!!.soundType == 0x20) {
            Sound().withKind(0).withName(getString(R.string.text_to_speech)).withPath(
                getString(R.string.text_to_speech)
            ).withSelected(true).withCategory(0x20)
                .also { currentSound = it }
        } else {
            Sound().withKind(0).withName(getString(R.string.text_to_speech)).withPath(
                getString(R.string.text_to_speech)
            ).withSelected(false).withCategory(0x20)
        }
        options.add(sound)
        // The configure row is added only for alert types 0 and 1. Its isOpensTts flag makes a tap
        // open TtsActivity instead of selecting it.
        if((model!!.alertType==0)||(model!!.alertType==1)){
            options.add(Sound().withOpensTts().withName(
                getString(R.string.configure_text_to_speech)).withPath(
                getString(R.string.configure_text_to_speech)
            ).withSelected(false).withCategory(0x20))
        }
        sectionAdapter!!.addAdapter(SoundAdapter(activity, options))
    }

    // ════════════════════════════════════════════════════════════════════════
    // SOUND SELECTION — user taps a row
    // ════════════════════════════════════════════
    private fun onSoundClicked(v: View) {
        // Dispatch order: kind 1 records, kind 2 imports after the storage permission, isOpensTts
        // opens the speech editor, and anything else becomes the selection. For example, the add
        // row has kind 2, so it never reaches selectSound.
        val sound: Sound = v.tag as Sound
        if (sound.kind == 1) startRecording()
        else if (sound.kind == 2) {
            pickSoundFileWithPermission()
        } else if (sound.isOpensTts) {
            startTtsActivity()
        } else {
            selectSound(sound)
        }
    }

    /** Plays a preview of the sound, marks it selected and saves it
     *  to the alert record. */
    private fun selectSound(sound: Sound)
    {
            // Asset (8), user (16) and device (64) sounds are previewed from their path with the
            // same playSound arguments. Text to speech (32) speaks a sample, and silent (2) only
            // logs. A failed preview, including an unbound service, is caught, so the selection
            // still goes ahead.
            try {
                when (sound.category) {
                    8  -> soundService!!.playSound(sound.path, sound.category, true, 3)
                    16 -> soundService!!.playSound(sound.path, sound.category, true, 3)
                    64 -> soundService!!.playSound(sound.path, sound.category, true, 3)
                    32 -> {
                        playTtsExample()
                    }
                    else                 -> Log.i(TAG, "silent option chosen")
                }
            } catch (ex : Exception) {
                ex.printStackTrace()
            }
            // Clears the previous row's check so only the new row is shown checked after the
            // redraw.
            if (currentSound != null)
            {
                currentSound!!.isSelected = false
            }
            sound.isSelected = true
            currentSound = sound
            sectionAdapter!!.notifyDataSetChanged()

            syncCurrentSound()
            // For example, tapping an asset with path "Alerts/Bells/Chime.mp3" sets
            // model.soundType to 8 and stores its name and path. The alert row is then updated, as
            // long as model.id is not empty.
            saveSound()
    }

    private fun playTtsExample()
    {
        try {
            // Alert types 0 and 1 choose between two sample phrases depending on whether
            // ttsReadSubject is 1. Types 2 and 3 have fixed samples, and other types speak
            // nothing.
            if (model!!.alertType == 0) //Email
            {
                if (model!!.ttsReadSubject == 1) soundService!!.speak(getString(R.string.message_from_john_smith_subject),0,0,0)
                else soundService!!.speak(getString(R.string.message_from_john_smith),0,0,0)
            }
            else if (model!!.alertType == 1) //Text
            {
                if (model!!.ttsReadSubject == 1) soundService!!.speak(getString(R.string.message_from_john_smith_text),0,0,0)
                else soundService!!.speak(getString(R.string.message_from_john_smith),0,0,0)
            }
            else if (model!!.alertType == 2) soundService!!.speak(getString(R.string.battery_example),0,0,0)
            else if (model!!.alertType == 3) soundService!!.speak(getString(R.string.data_example),0,0,0)
        } catch (ex : Exception) {
            ex.printStackTrace()
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // RESULT HANDLING
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Returns the chosen sound to the calling activity and finishes it.
     */
        fun finishWithResult()
    {
        // Only with a current sound is RESULT_OK set with the extras. Otherwise the activity
        // finishes with its existing result, which by default is RESULT_CANCELED.
        if (currentSound != null)
        {
            syncCurrentSound()
            val extras: Bundle = buildResultBundle()
            val intent = Intent()
            intent.putExtras(extras)
            requireActivity().setResult(Activity.RESULT_OK, intent)
        }
        requireActivity().finish()
    }

    /**
     * The keys match the argument keys that onCreate reads ("type", "name", "path", the tts_ keys
     * and the vibrate keys), so the caller reads the result under the same names it passed in.
     */
    private fun buildResultBundle(): Bundle
    {
        val extras = Bundle()
        extras.putInt("type", model!!.soundType)
        extras.putString("name", model!!.displayName)
        extras.putString("path", model!!.soundPath)
        extras.putString("tts_before", model!!.ttsBefore)
        extras.putInt("tts_read_sender", model!!.ttsReadSender)
        extras.putString("tts_pre_sender", model!!.ttsPreSender)
        extras.putInt("tts_read_subject", model!!.ttsReadSubject)
        extras.putString("tts_pre_subject", model!!.ttsPreSubject)
        extras.putInt("tts_read_body", model!!.ttsReadBody)
        extras.putString("tts_pre_body", model!!.ttsPreBody)
        extras.putInt("tts_body_n", model!!.ttsBodyCount)
        extras.putString("tts_after", model!!.ttsAfter)
        extras.putString("vibrate_id", model!!.vibrateId)
        extras.putInt("vibrate_on_sound", if (model!!.vibrateOnSound) 1 else 0)
        // The caller's override-silent settings are not edited here and go back as they came.
        val args = arguments
        if (args != null) {
            extras.putBoolean("override_silent", args.getBoolean("override_silent", false))
            extras.putInt("override_volume", args.getInt("override_volume", 0))
        }
        return extras
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each branch checks the returned data, not resultCode, so a cancelled activity that
        // returns no data is simply ignored.
        if (requestCode == recordRequestCode) {
            // Add the recorded sound to the user sounds
            if (data == null) {
                Log.e(TAG, "null data")
                return
            }
            val extras = data.extras
            if (extras == null) {
                Log.e(TAG, "null args")
                return
            }
            if (userSoundAdapter == null) return
            // A recording is added as a category-16 user sound, so it can be previewed and
            // long-pressed. It is not selected automatically.
            val sound = Sound()
            sound.name = extras.getString("display_name")
            sound.path = extras.getString("path")
            sound.category = 0x10
            userSoundAdapter!!.add(sound)
            userSoundAdapter!!.notifyDataSetChanged()

        } else if (requestCode == ttsRequestCode) {
            // The speech editor's reply replaces every TTS setting and is saved at once, unless
            // model.id is empty.
            if (data == null) return
            val args = data.extras!!
            model!!.ttsBefore = args.getString("tts_before")
            model!!.ttsReadSender = args.getInt("tts_read_sender")
            model!!.ttsPreSender = args.getString("tts_pre_sender")
            model!!.ttsReadSubject = args.getInt("tts_read_subject")
            model!!.ttsPreSubject = args.getString("tts_pre_subjecct")
            model!!.ttsReadBody = args.getInt("tts_read_body")
            model!!.ttsPreBody = args.getString("tts_pre_body")
            model!!.ttsBodyCount = args.getInt("tts_body_n")
            model!!.ttsAfter = args.getString("tts_after")
            saveSound()
        } else if (requestCode == importRequestCode) {
            if (data == null) return
            val doc = data.data
            var sourcePath: String? = null
            if (doc != null) {
                try {
                    // IllegalArgumentException from the path lookup, including
                    // NumberFormatException from a downloads id, leads to the warning dialog and
                    // stops the import.
                    sourcePath = getPathFromUri(activity, doc)
                } catch (e: IllegalArgumentException) {
                    ActivityIntents.Companion.showWarning(
                            requireActivity(),
                            "Incorrect File Explorer",
                            "The File explorer is not sharing file location correctly.\n\nPlease try the Google 'Files' app instead.\n\nElse the files can be added manually to: Android/data/com.hermes.enotify/files/UserSounds")
                    e.printStackTrace()
                    return
                }
                if (!TextUtils.isEmpty(sourcePath)) {
                    // Starting a new import cancels a copy that is still running, so at most one
                    // CopyFileTask is tracked.
                    if (copyTask != null) {
                        if (!copyTask!!.isCancelled) copyTask!!.cancel(true)
                    }
                    copyTask = CopyFileTask(sourcePath!!).execute()
                } else {
                    Toaster.showError(requireActivity())
                }
            } else {
                Toaster.showError(requireActivity())
            }
        } else if (requestCode == vibrateRequestCode) {
            if (data == null) return
            // Vibration settings only update model. They reach the provider on the next saveSound
            // and reach the caller through the result bundle.
            model!!.vibrateId = data.getStringExtra("vibrate_id")
            val audible = data.getIntExtra("vibrate_on_sound", 0)
            model!!.vibrateOnSound = (audible == 1)
        }
    }

    /**
     * Runs only when Features.phoneStatePermission is on. An ungranted permission is requested
     * with code 128, through the rationale helper when Android says a rationale should be shown.
     * The answer is only logged.
     */
    private fun requestPhoneStatePermission() {
        if (Features.phoneStatePermission) {
            val permission = Manifest.permission.READ_PHONE_STATE
            val rc = ContextCompat.checkSelfPermission(requireActivity(), permission)
            if (rc == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "phone state granted")
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)) {
                ActivityIntents.Companion.requestPermission(requireActivity(), permission, getString(R.string.permission_read_phone_state), 128)
            } else {
                requestPermissions(arrayOf(permission), 128)
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // STATE PERSISTENCE
    // ════════════════════════════════════════════════════════════════════════

    private fun saveState(outState: Bundle) {
        // The keys "model" and "curr_sound" must match those read in restoreState.
        outState.putParcelable("model", model)
        outState.putParcelable("curr_sound", currentSound)
    }

    private fun restoreState(savedInstanceState: Bundle) {
        // The restored currentSound is a new object. The loaders can still replace it when a
        // loaded row's name matches model.displayName.
        model = savedInstanceState.getParcelable("model")
        currentSound = savedInstanceState.getParcelable("curr_sound")
    }

    // ════════════════════════════════════════════════════════════════════════
    // HELPERS
    // ════════════════════════════════════════════════════════════════════════

    private fun syncCurrentSound() {
        // Copies the current row into model: category becomes soundType, name becomes displayName
        // and path becomes soundPath. With no current sound, model keeps its previous values.
        if (model == null) return
        val sound = currentSound
        if (sound != null) {
            model!!.soundType = sound.category
            model!!.displayName = sound.name
            model!!.soundPath = sound.path
        } else {
            Log.e(TAG, "Current sound should not be null")
        }
    }

    private fun saveSound() {
        // An empty id means there is no row to update. The choice still reaches the caller through
        // finishWithResult.
        if (TextUtils.isEmpty(model!!.id)) {
            Log.i(TAG, "not saving yet")
            return
        }

        syncCurrentSound()
        val values: ContentValues = buildContentValues()
        val uri = AlertUris.forAlertType(model!!.alertType)
        var rows = 0
        // Updates only the row whose _id is model.id in the table for this alert type. Anything
        // other than exactly one updated row is logged as an error.
        if (uri != null) rows = requireActivity().contentResolver.update(uri, values, "_id=?", arrayOf(model!!.id))
        if (rows != 1) Log.i(TAG, "update error: $values")
        else
        {
            // When AppConstants.applySoundToAllAlerts is set, the same sound columns are also
            // copied to every row of this alert type.
            if (AppConstants.applySoundToAllAlerts) {
                // getAsString converts the stored Int soundType to its decimal text, for example 8
                // to "8".
                val soundType:String = values.getAsString("soundType")
                val displayName:String = values.getAsString("displayName")
                val soundFile:String = values.getAsString("soundFile")
                updateSoundRecord(soundType, displayName, soundFile)
            }
        }
    }

    /**
     * A null where clause updates every row at the alert type's Uri. A count of zero or less is
     * logged.
     */
    private fun updateSoundRecord(soundType:String, displayName:String, soundFile:String)
    {
        val resolver = requireActivity().contentResolver
        val values = ContentValues()
        values.put("soundType", soundType)
        values.put("displayName", displayName)
        values.put("soundFile", soundFile)
        val uri = AlertUris.forAlertType(model!!.alertType)
        if (uri != null && resolver.update(uri, values, null, null) <= 0) Log.i(TAG, "update error: $values")
    }

    private fun buildContentValues(): ContentValues {
        val values = ContentValues()
        values.put("soundType", model!!.soundType)
        values.put("displayName", model!!.displayName)
        values.put("soundFile", model!!.soundPath)
        // TTS columns are written only for alert types 0 and 1, the same types that get the
        // configure row.
        if ((model!!.alertType == 0) || (model!!.alertType == 1))
        {
            values.put("ttsBefore", model!!.ttsBefore)
            values.put("ttsReadSender", model!!.ttsReadSender)
            values.put("ttsPreSender", model!!.ttsPreSender)
            values.put("ttsReadSubject", model!!.ttsReadSubject)
            values.put("ttsPreSubjecct", model!!.ttsPreSubject)
            values.put("ttsReadBody", model!!.ttsReadBody)
            values.put("ttsPreBody", model!!.ttsPreBody)
            values.put("ttsBodyN", model!!.ttsBodyCount)
            values.put("ttsAfter", model!!.ttsAfter)
        }
        values.put("vibrateId", model!!.vibrateId)
        // Vibrate-on-sound is stored as 1 or 0, matching the int that onCreate reads from the
        // arguments.
        values.put("vibrateOnSound", if (model!!.vibrateOnSound) 1 else 0)
        return values
    }

    /**
     * Passes the alert id, alert type and current TTS settings to TtsActivity. Its reply comes
     * back in the ttsRequestCode branch of onActivityResult.
     */
    private fun startTtsActivity() {
        val extras = Bundle()
        val intent = Intent()
        intent.setComponent(
            ComponentName(
                requireActivity().getApplicationContext(),
                TtsActivity::class.java
            )
        )
        extras.putString("id", model!!.id)
        extras.putInt("alert_type", model!!.alertType)
        extras.putString("tts_before", model!!.ttsBefore)
        extras.putInt("tts_read_sender", model!!.ttsReadSender)
        extras.putString("tts_pre_sender", model!!.ttsPreSender)
        extras.putInt("tts_read_subject", model!!.ttsReadSubject)
        extras.putString("tts_pre_subjecct", model!!.ttsPreSubject)
        extras.putInt("tts_read_body", model!!.ttsReadBody)
        extras.putString("tts_pre_body", model!!.ttsPreBody)
        extras.putInt("tts_body_n", model!!.ttsBodyCount)
        extras.putString("tts_after", model!!.ttsAfter)
        intent.putExtras(extras)
        startActivityForResult(intent, ttsRequestCode)
    }

    private fun startRecording() {
        val intent = Intent()
        intent.setComponent(
            ComponentName(
                requireActivity().getApplicationContext(),
                RecordSoundActivity::class.java
            )
        )
        val context: Context = requireActivity().getApplicationContext()
        // Without a user sounds folder a recording has nowhere to go, so the user is told and
        // nothing is launched.
        if (TextUtils.isEmpty(ActivityIntents.StorageHelper.userSoundsDir(context))) {
            Toaster.show(activity, getString(R.string.no_external_storage), Toast.LENGTH_SHORT)
            Logger.warn(TAG, "No external storage -- cannot record")
            return
        }
        try {
            // A failed launch shows the generic problem toast instead of crashing.
            startActivityForResult(intent, recordRequestCode)
        } catch (ex: Exception) {
            Toast.makeText(activity, getString(R.string.generic_problem), Toast.LENGTH_SHORT).show()
            Log.e(TAG, ex.toString())
        }
    }

    private fun pickSoundFile() {
        try {
            // Accepts any MIME type and lets the user choose the picker app. The result arrives
            // under importRequestCode.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.setType("*/*")
            val intent2 = Intent.createChooser(
                intent, "Import: " + AppConstants.TRANSFER_FILE + ".ent"
            )
            startActivityForResult(intent2, importRequestCode)
        } catch (ex: ActivityNotFoundException) {
            // no app can pick a file
        }
    }

    /**
     * With the storage permission granted, the picker opens at once. Otherwise code 129 is
     * requested, and handleStoragePermission opens the picker if it is granted.
     */
    private fun pickSoundFileWithPermission() {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val rc = ContextCompat.checkSelfPermission(requireActivity(), permission)
        if (rc == PackageManager.PERMISSION_GRANTED) {
            pickSoundFile()
        } else {
            requestPermissions(arrayOf(permission), 129)
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // ASYNC TASKS
    // ════════════════════════════════════════════════════════════════════════

    inner class CopyFileTask(private val sourcePath: String) : AsyncTask<Void, Void, Void?>() {

        private var progressDialog: ProgressDialog? = null
        /** The copy in the user sounds folder, set once the copy succeeded. */
        private var copyPath: String? = null

        /**
         * Runs on the main thread before the copy. Any dialog this task still holds is dismissed
         * before a new one is shown.
         */
        override fun onPreExecute() {
            if (progressDialog != null) {
                try { progressDialog!!.dismiss() } catch (e: Exception) { e.printStackTrace() }
            }
            super.onPreExecute()
            progressDialog = ProgressDialog(activity)
            progressDialog!!.setTitle(R.string.copying_file)
            progressDialog!!.setMessage(activity!!.getString(R.string.copying_file))
            // Not cancelable, so the user cannot dismiss the dialog while the copy runs.
            // onPostExecute dismisses it.
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        override fun doInBackground(vararg params: Void?): Void? {
            try {
                val source: File = File(sourcePath)
                val dir: String = ActivityIntents.StorageHelper.userSoundsDir(activity!!)
                // A file of the same name already in the folder is overwritten, because
                // FileOutputStream truncates an existing file.
                val destination: File = File(dir + "/" + source.name)
                try {
                    copyFile(source, destination)
                    // Set only after copyFile returns without throwing.
                    copyPath = destination.absolutePath
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } catch (ex: Exception) {
                Logger.error(TAG, "problem reading user sounds: " + ex.message)
            }
            return null
        }

        /**
         * Copies in 1024-byte chunks until read returns -1. A 2500-byte file is written as 1024,
         * 1024 and 452 bytes. `use` closes both streams even when a read or write throws.
         */
        @Throws(IOException::class)
        fun copyFile(src: File, dst: File) {
            FileInputStream(src).use { input ->
                FileOutputStream(dst).use { output ->
                    val buf = ByteArray(1024)
                    var len: Int
                    while (input.read(buf).also { len = it } > 0) {
                        output.write(buf, 0, len)
                    }
                }
            }
        }

        /**
         * Runs on the main thread. It dismisses the dialog, then either shows the failure toast or
         * appends the copy as a category-16 row. For "/sdcard/Music/Bell.mp3", the row's path is
         * the user sounds folder plus "/Bell.mp3" and its name is "Bell" passed through
         * SoundNameFormatter.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            try {
                if (progressDialog != null) {
                    try { progressDialog!!.dismiss(); progressDialog = null } catch (e: Exception) { e.printStackTrace() }
                }
                if (copyPath == null) {
                    Toaster.show(activity, getString(R.string.copy_failed), Toast.LENGTH_SHORT)
                } else if (userSoundAdapter != null) {
                    val sourceFile = File(sourcePath)
                    val displayName: String = SoundNameFormatter.format(
                        FilenameUtils.removeExtension(sourceFile.name)
                    )
                    val sound = Sound()
                    sound.name       = displayName
                    sound.path        = copyPath
                    sound.category    = 0x10
                    userSoundAdapter!!.add(sound)
                    userSoundAdapter!!.notifyDataSetChanged()
                }
            } catch (e: Exception) { e.printStackTrace() }
            // Clearing the reference means the next import does not try to cancel a task that has
            // already finished.
            copyTask = null
        }
    }
}
