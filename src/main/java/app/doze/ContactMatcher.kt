/*
 * Every public check hands a cursor reader to lookupNumber or lookupEmail. Those return null at
 * once for a null or empty key, and otherwise build the content URI, the projection and any
 * selection, then call query. query runs the reader inside use, so the cursor is closed
 * afterwards, and turns a SecurityException or any other exception into a logged null. The Boolean
 * checks map that null to false, while findContactName passes it on.
 */
package app.doze

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.text.TextUtils
import logging.Logger

/**
 * Looks senders up in the device contacts: by phone number (PhoneLookup) or by e-mail address
 * (the e-mail data rows). Without READ_CONTACTS every lookup finds nothing.
 */
object ContactMatcher {
    private val TAG = ContactMatcher::class.java.name

    /**
     * Contacts column holding 1 for a starred contact; both projections request it so that
     * hasStarredRow can read it from either lookup.
     */
    private const val STARRED = "starred"

    /** The display name of the contact with this number, or null. */
    @JvmStatic
    fun findContactName(context: Context, number: String?): String? {
        // Only the first row is read, so when several contacts share the number the name comes
        // from whichever row the provider lists first.
        return lookupNumber(context, number) { c ->
            if (c.moveToFirst()) c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)) else null
        }
    }

    @JvmStatic
    fun matchesContactByNumber(context: Context, number: String?): Boolean {
        // Any returned row counts as a match, whatever the contact's starred state.
        return lookupNumber(context, number) { c -> c.count > 0 } ?: false
    }

    @JvmStatic
    fun matchesStarredByNumber(context: Context, number: String?): Boolean {
        return lookupNumber(context, number) { c -> hasStarredRow(c) } ?: false
    }

    @JvmStatic
    fun matchesContactByEmail(context: Context, email: String?): Boolean {
        return lookupEmail(context, email) { c -> c.count > 0 } ?: false
    }

    @JvmStatic
    fun matchesStarredByEmail(context: Context, email: String?): Boolean {
        return lookupEmail(context, email) { c -> hasStarredRow(c) } ?: false
    }

    /**
     * Scanning starts from the cursor's current position, which on a fresh cursor is before the
     * first row, so every row is checked; the first row with starred equal to 1 ends the scan.
     */
    private fun hasStarredRow(c: Cursor): Boolean {
        val column = c.getColumnIndexOrThrow(STARRED)
        while (c.moveToNext()) {
            if (c.getInt(column) == 1) {
                return true
            }
        }
        return false
    }

    private fun <T> lookupNumber(context: Context, number: String?, read: (Cursor) -> T): T? {
        if (TextUtils.isEmpty(number)) {
            return null
        }
        // The number is URI-encoded into the path so that characters such as a plus sign or spaces
        // do not break the lookup URI.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, STARRED)
        return query(context, uri, projection, null, null, read)
    }

    private fun <T> lookupEmail(context: Context, email: String?, read: (Cursor) -> T): T? {
        if (TextUtils.isEmpty(email)) {
            return null
        }
        val projection = arrayOf(ContactsContract.CommonDataKinds.Email.CONTACT_ID, STARRED)
        // The address is trimmed and compared whole while ignoring case, so surrounding spaces and
        // letter case do not stop a match, but part of an address never matches.
        return query(context, ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
            ContactsContract.CommonDataKinds.Email.ADDRESS + "=? COLLATE NOCASE", arrayOf(email!!.trim()), read)
    }

    private fun <T> query(context: Context, uri: Uri, projection: Array<String>, selection: String?,
                          args: Array<String>?, read: (Cursor) -> T): T? {
        return try {
            // A null cursor from the resolver skips the reader and gives null.
            context.contentResolver.query(uri, projection, selection, args, null)?.use(read)
        } catch (e: SecurityException) {
            Logger.warn(TAG, "no permission to read the contacts")
            null
        } catch (e: Exception) {
            Logger.error(TAG, "contact lookup failed: " + e.message)
            null
        }
    }
}
