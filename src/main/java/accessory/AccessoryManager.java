package accessory;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import model.Contact;

/**
 * The e-mail addresses of the phone's contacts, kept for the address suggestions of the compose
 * screen. connect() watches the contacts, refresh() reloads them when they changed, release()
 * stops watching. Without the contacts permission the list stays empty.
 */
public final class AccessoryManager {
    private static final String TAG = AccessoryManager.class.getName();

    private Context context;
    private ContentObserver observer;
    private boolean stale = true;
    private final List<Contact> contacts = new ArrayList<>();

    /** Whether connect() has run and the contacts are being watched. */
    public synchronized boolean isReady() {
        return observer != null;
    }

    public synchronized void connect(Context context) {
        this.context = context.getApplicationContext();
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                synchronized (AccessoryManager.this) {
                    stale = true;
                }
            }
        };
        try {
            this.context.getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Email.CONTENT_URI, true, observer);
        } catch (SecurityException e) {
            Log.w(TAG, "Contacts not readable: " + e.getMessage());
        }
        stale = true;
    }

    /** Reloads the contacts' addresses if they changed since the last load. */
    public synchronized void refresh() {
        if (context == null || !stale) {
            return;
        }
        contacts.clear();
        String[] columns = {ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, columns, null, null,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                String address = cursor.getString(1);
                if (TextUtils.isEmpty(address)) {
                    continue;
                }
                String name = cursor.getString(0);
                contacts.add(new Contact(TextUtils.isEmpty(name) ? address : name, address));
            }
            stale = false;
        } catch (SecurityException e) {
            Log.w(TAG, "Contacts not readable: " + e.getMessage());
        }
    }

    /** The addresses loaded by the last refresh(). */
    public synchronized List<Contact> getContacts() {
        return new ArrayList<>(contacts);
    }

    public synchronized void release() {
        if (context != null && observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        observer = null;
    }
}
