package app.settings

import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.B_2
import androidx.fragment.app.DialogFragment
import androidx.loader.app.a_2

import app.backup.NotificationUtils
import app.dialog.AppPickerDialog
import app.dialog.FolderPickerDialog
import app.dialog.IconPickerDialog
import app.dialog.IntervalDialog
import app.dialog.TextDialog
import app.prefs.Preferences.Mail.SyncIntervals

import com.pelvofen.mailapplib.R

import org.json.JSONException
import org.json.JSONObject

class AccountSettingsFragment : B_2(), a_2.a_3<Cursor> {
	class AccountConfig : Parcelable {
		var accountId: Int = 0
		var description: String? = null
		var domain: String? = null
		var host: String? = null
		var password: String? = null
		var username: String? = null
		var emailAddress: String? = null
		var inboxFolder: String? = null
		var sendHost: String? = null
		var idleInterval: Int = 0
		var signature: String? = null
		var clientPackageName: String? = null
		var replyTo: String? = null
		var idleFolderIndex: Int = 0
		var idleFolder: String? = null
		var maxFolders: Int = 0
		var accountName: String? = null
		var incomingPort: Int = 0
		var outgoingServer: String? = null
		var outgoingPort: Int = 0
		var protocol: Int = 0
		var maxItems: Int = 0
		var checkInterval: Int = 0
		var syncDays: Int = 0
		var pollInterval: Int = 0
		var messageLimit: Int = 0
		var maxAttachmentSize: Int = 0
		var useSsl: Boolean = false
		var useTls: Boolean = false
		var extraJson: JSONObject = JSONObject()
			private set
		var dirty: Boolean = false
		constructor() {}
		/**
		 * Fields are read in exactly the order writeToParcel writes them, so adding, removing or
		 * reordering a field must be done in both places.
		 */
		constructor(src: Parcel) {
			accountId = src.readInt()
			description = src.readString()
			domain = src.readString()
			host = src.readString()
			password = src.readString()
			username = src.readString()
			emailAddress = src.readString()
			inboxFolder = src.readString()
			sendHost = src.readString()
			idleInterval = src.readInt()
			signature = src.readString()
			clientPackageName = src.readString()
			replyTo = src.readString()
			idleFolderIndex = src.readInt()
			idleFolder = src.readString()
			maxFolders = src.readInt()
			accountName = src.readString()
			incomingPort = src.readInt()
			outgoingServer = src.readString()
			outgoingPort = src.readInt()
			protocol = src.readInt()
			maxItems = src.readInt()
			checkInterval = src.readInt()
			syncDays = src.readInt()
			pollInterval = src.readInt()
			messageLimit = src.readInt()
			maxAttachmentSize = src.readInt()
			// Booleans travel as ints: 1 means true, anything else reads as false.
			useSsl = src.readInt() == 1
			useTls = src.readInt() == 1
			// If the JSON fails to parse, extraJson keeps its empty initial object. The string has
			// still been consumed, so the dirty flag below stays aligned.
			try {
				extraJson = JSONObject(src.readString())
			} catch (e: JSONException) {
				e.printStackTrace()
			}
			dirty = src.readInt() == 1
		}
		override fun writeToParcel(dest: Parcel, flags: Int) {
			dest.writeInt(accountId)
			dest.writeString(description)
			dest.writeString(domain)
			dest.writeString(host)
			dest.writeString(password)
			dest.writeString(username)
			dest.writeString(emailAddress)
			dest.writeString(inboxFolder)
			dest.writeString(sendHost)
			dest.writeInt(idleInterval)
			dest.writeString(signature)
			dest.writeString(clientPackageName)
			dest.writeString(replyTo)
			dest.writeInt(idleFolderIndex)
			dest.writeString(idleFolder)
			dest.writeInt(maxFolders)
			dest.writeString(accountName)
			dest.writeInt(incomingPort)
			dest.writeString(outgoingServer)
			dest.writeInt(outgoingPort)
			dest.writeInt(protocol)
			dest.writeInt(maxItems)
			dest.writeInt(checkInterval)
			dest.writeInt(syncDays)
			dest.writeInt(pollInterval)
			dest.writeInt(messageLimit)
			dest.writeInt(maxAttachmentSize)
			dest.writeInt(if (useSsl) 1 else 0)
			dest.writeInt(if (useTls) 1 else 0)
			// Always writes a non-null string, even for an empty object ("{}").
			dest.writeString(extraJson.toString())
			dest.writeInt(if (dirty) 1 else 0)
		}
		override fun describeContents(): Int {
			return javaClass.hashCode()
		}

		companion object {
			private val CREATOR: Parcelable.Creator<AccountConfig> = object : Parcelable.Creator<AccountConfig> {
				override fun createFromParcel(parcel: Parcel): AccountConfig {
					return AccountConfig(parcel)
				}

				override fun newArray(size: Int): Array<AccountConfig?> {
					return arrayOfNulls(size)
				}
			}
		}
	}

	private inner class CheckIntervalListener : IntervalDialog.IntervalListener {
		override fun onIntervalChosen(dialog: DialogFragment?, interval: Int) {
			// Only a changed interval marks the model dirty and refreshes the form. Choosing the
			// same value just closes the dialog.
			if (interval != accountModel!!.idleInterval) {
				accountModel!!.dirty = true
				accountModel!!.idleInterval = interval
				this@AccountSettingsFragment.refresh()
				val displayValue = SyncIntervals.getIntervalLabel(requireContext(), interval)
				val row = formBuilder!!.findRow(R.id.check_interval)
				row?.findViewById<TextView?>(R.id.txt_preview)?.setText(displayValue)
				checkIdleWarning()
			}
			if (dialog != null) {
				dialog.W1()
			}
			// Cleared on every path so that a later dialog can be shown.
			this@AccountSettingsFragment.dialogFragment = null
		}

		private fun checkIdleWarning() {
			// From API 26 on, an interval of -1 shows the general warning and returns. Because of
			// that, the protocol 4 warning below is only reached on older releases.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (accountModel!!.idleInterval == -1) {
					this@AccountSettingsFragment.showDialogStrings(R.string.warning, R.string.imap_idle_warning)
					return
				}
			}
			// protocol 4 gets its own warning when the interval is -1
			if (accountModel!!.protocol == 4 && accountModel!!.idleInterval == -1) {
				this@AccountSettingsFragment.showDialogStrings(R.string.warning, R.string.yahoo_idle_warning)
			}
		}

		override fun onConfirmed(dialog: DialogFragment?) {
			if (dialog != null) {
				dialog.W1()
			}
			this@AccountSettingsFragment.dialogFragment = null
		}
	}

	private inner class ClientListener : AppPickerDialog.Listener {
		override fun onAppSelected(dialog: DialogFragment?, packageName: String) {
			if (! TextUtils.equals(packageName, accountModel!!.clientPackageName)) {
				accountModel!!.dirty = true
				accountModel!!.clientPackageName = packageName
				// The row lookup is skipped when the form has not been built yet. The model is
				// still updated.
				val row = if (formBuilder != null) formBuilder!!.findRow(R.id.client_package_name) else null
				row?.findViewById<TextView?>(R.id.txt_preview)?.setText(getDisplayName(accountModel!!.clientPackageName))
			}
			// Signature items become visible only for the exact package string "Email Viewer". Any
			// other value, including empty, hides them.
			val showSig = (! TextUtils.isEmpty(packageName)
			&& packageName == "Email Viewer")
			// Visibility is reapplied even when the selection did not change.
			if (listAdapter != null) {
				listAdapter!!.setItemsVisible(showSig, true)
			}
			// This closes the stored dialogFragment, not the dialog parameter, so it must be set
			// whenever this listener can fire.
			dialogFragment!!.W1()
			dialogFragment = null
		}

		override fun onCancel(dialog: DialogFragment?) {
			dialogFragment!!.W1()
			dialogFragment = null
		}
	}

	private inner class DescriptionListener : TextDialog.TextListener {
		override fun onTextConfirmed(dialog: DialogFragment?, text: String) {
			if (! TextUtils.equals(text, accountModel!!.description)) {
				accountModel!!.dirty = true
				accountModel!!.description = text
				val row : View? = formBuilder!!.findRow(R.id.description)
				row?.findViewById<TextView?>(R.id.txt_preview)?.setText(accountModel!!.description)
			}
			// A failed dismiss is only logged, and dialogFragment is still cleared afterwards.
			try {
				dialog?.W1()
			} catch (e1: Exception) {
				e1.printStackTrace()
			}
			dialogFragment = null
		}

		override fun onCancelled(dialog: DialogFragment?) {
			try {
				dialog?.W1()
			} catch (e: Exception) {
				e.printStackTrace()
			}
			dialogFragment = null
		}
	}

	private inner class DialogFolderListener : FolderPickerDialog.FolderPickerListener {
		override fun onFolderChosen(dialog: DialogFragment?, index: Int, path: String) {
			// A change is detected by path alone. The index is only stored together with a new
			// path.
			if (! TextUtils.equals(path, accountModel!!.idleFolder)) {
				accountModel!!.dirty = true
				accountModel!!.idleFolderIndex = index
				accountModel!!.idleFolder = path
				val row : View? = formBuilder!!.findRow(R.id.idle_folder)
				row?.findViewById<TextView?>(R.id.txt_preview)?.setText(accountModel!!.idleFolder)
			}
			dialog?.W1()
			dialogFragment = null
		}

		override fun onCancelled(dialog: DialogFragment?) {
			dialog?.W1()
			dialogFragment = null
		}
	}

	private inner class DomainListener : TextDialog.TextListener {
		override fun onTextConfirmed(dialog: DialogFragment?, text: String) {
			if (! TextUtils.equals(text, accountModel!!.domain)) {
				accountModel!!.dirty = true
				accountModel!!.domain = text
				val row : View? = formBuilder!!.findRow(R.id.domain)
				row?.findViewById<TextView?>(R.id.txt_preview)?.setText(accountModel!!.domain)
			}
			try {
				dialog?.W1()
			} catch (e1: Exception) {
				e1.printStackTrace()
			}
			dialogFragment = null
		}

		override fun onCancelled(dialog: DialogFragment?) {
			try {
				dialog?.W1()
			} catch (e: Exception) {
				e.printStackTrace()
			}
			dialogFragment = null
		}
	}

	private inner class EmailAddressListener : TextDialog.TextListener {
		override fun onTextConfirmed(dialog: DialogFragment?, text: String) {
			if (! TextUtils.equals(text, accountModel!!.emailAddress)) {
				accountModel!!.dirty = true
				accountModel!!.emailAddress = text
				val row : View? = formBuilder!!.findRow(R.id.email_address)
				row?.findViewById<TextView?>(R.id.txt_preview)?.setText(accountModel!!.emailAddress)
			}
			dialog?.W1()
			dialogFragment = null
		}

		override fun onCancelled(dialog: DialogFragment?) {
			dialog?.W1()
			dialogFragment = null
		}
	}

    private inner class HostListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, text: String) {
            if (! TextUtils.equals(text, accountModel!!.host)) {
                accountModel!!.dirty = true
                accountModel!!.host = text
                val row: View? = formBuilder!!.findRow(R.id.host)
                row?.findViewById<TextView?>(R.id.txt_preview)?.setText(accountModel!!.host)
            }
            dialog?.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

	inner class IconDialogListener : IconPickerDialog.IconSelectionListener {
		override fun onIconSelected(dialog: DialogFragment?, iconIndex: Int) {
			// The chosen icon index is stored in maxAttachmentSize. It is also used right away to
			// update the header image.
			accountModel!!.maxAttachmentSize = iconIndex
			val iconRes = NotificationUtils.getIconResource(iconIndex)
			headerView!!.findViewById<ImageView>(R.id.img_icon).setImageResource(iconRes)
			dialogFragment!!.W1()
			dialogFragment = null
		}
	}

	inner class FolderCursorAdapter(context: Context?) : android.widget.CursorAdapter(context, null, 0) {
		private val inflater: LayoutInflater
		init {
			inflater = LayoutInflater.from(context)
		}

		/**
		 * Copies each row's scanned flag into the account's JSON, keyed by the row id.
		 */
		fun cacheScannedState() {
			val cursor = this.cursor
			// Rewinds to before the first row so the loop covers every row, wherever binding last
			// left the cursor.
			cursor.moveToPosition(-1)
			while (cursor.moveToNext()) {
				val id =
					cursor.getString(cursor.getColumnIndexOrThrow("_id"))
				val scanned = cursor.getInt(cursor.getColumnIndexOrThrow("scanned"))
				try {
					// Keys are the row ids as strings, and an existing entry for the same id is
					// overwritten. bindView reads these same keys back.
					accountModel!!.extraJson.put(id, scanned)
				} catch (e: JSONException) {
					e.printStackTrace()
				}
			}
		}

		override fun newView(context: Context, c: Cursor, parent: ViewGroup): View {
			// Not attached here, because the list adds the returned row itself.
			return inflater.inflate(R.layout.row_checkbox, parent, false)
		}

		override fun bindView(row: View, context: Context, c: Cursor) {
			val name = c.getString(c.getColumnIndexOrThrow("name"))
			(row.findViewById<TextView?>(R.id.txt)).setText(name)
			val rowId = c.getString(c.getColumnIndexOrThrow("_id"))
			var scanned = 0
			try {
				// A row whose id has no entry in extraJson keeps scanned = 0 and shows unchecked.
				scanned = accountModel!!.extraJson.getInt(rowId)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
			(row.findViewById<CompoundButton>(R.id.chk)).setChecked(scanned == 1)
			// Every row gets the same view id. The cursor position in the tag is what tells rows
			// apart.
			row.tag = Integer.valueOf(c.position)
			row.id = R.id.folder
		}
	}
	companion object {

	}
}
