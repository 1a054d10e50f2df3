/*
 * Displays one stored email notification and lets the user reply, reply to all or forward it. The
 * arguments give the notification and account ids. initLoaders starts a cursor loader for the
 * notification row and, when an account id is known, one for the account row. handleLoadFinished
 * fills the views from whichever loader finishes, and starts the account loader itself if the id
 * had to be read from the notification. Subject and body are decrypted before display, and a
 * background task fetches the sender's contact photo. Menu actions go either to
 * EmailComposeActivity, when the simple composer is available, enabled and the account is not
 * Exchange, or to an external compose intent; reply-all first loads its recipients on a background
 * task.
 */
package app.settings;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.alerts.provider.AlertUris;

import app.backup.ActivityIntents;

import app.alert.AlertManager;
import app.backup.Features;

import crypto.Crypto;

import logging.Logger;

import app.prefs.PrefsProvider;

import app.util.Toaster;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.EmailComposeActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Shows one stored email notification (sender, photo, subject, date and body) and
 * offers reply, reply-all and forward, either through {@link EmailComposeActivity}
 * or through the user's own email app.
 */
public final class SimpleEmailViewerFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    public static final Companion companion = new Companion(null);
    private static final String TAG = SimpleEmailViewerFragment.class.getName();
    /**
     * Loader ids come from the class name's hash, with the account loader one above it, so the two
     * differ in the activity's support LoaderManager that these calls use; the sum may wrap past
     * Integer.MAX_VALUE but still differs from the first id.
     */
    private static final int notificationLoaderId = SimpleEmailViewerFragment.class.getName().hashCode();
    private static final int accountLoaderId = SimpleEmailViewerFragment.class.getName().hashCode() + 1;
    /**
     * Both ids default to -1 when the argument is missing; accountId may later be taken from the
     * notification row.
     */
    private int notificationInfoId;
    private int accountId;
    /**
     * Set once initLoaders has run, so the second call from onActivityCreated does nothing.
     */
    private boolean loaderInitialized;
    private WebView bodyWebView;
    private ImageView senderPhotoView;
    private CheckBox useAppReplyCheckBox;
    /**
     * The notification row, set only when the notification loader returns at least one row; reply,
     * forward and the photo task read its current row, so they need that load to have finished
     * first.
     */
    private Cursor emailCursor;
    /**
     * The account row from the account loader; it decides the Exchange check, the app package for
     * Open and the address excluded from reply-all.
     */
    private Cursor accountCursor;
    private final PrettyTime prettyTime = new PrettyTime();
    /**
     * Assigned in initLoaders; onCreateView, useSimpleComposer and the checkbox listener read it,
     * so initLoaders must have run from onCreate before the view is built.
     */
    private SharedPreferences preferences;
    private View rootView;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Reply and forward finish the activity right after starting the compose screen. Reply-all
     * does not, because its RecipientsLoadTask finishes the activity once recipients are loaded
     * and the reply is started.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Up navigation simply closes the host activity.
        if (id == android.R.id.home) {
            this.finishActivity();
            return true;
        } else if (id == R.id.menu_reply) {
            this.replyToSender();
            this.requireActivity().finish();
            return true;
        } else if (id == R.id.menu_reply_all) {
            this.replyAllEmail();
            return true;
        } else if (id == R.id.menu_forward) {
            this.forwardEmail();
            this.requireActivity().finish();
            return true;

        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Left empty, so the inflated menu is shown unchanged.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.i(TAG, "onLoadFinished(): reset");
    }

    /**
     * Each loader queries a single row by _id: the notification table with notificationInfoId, or
     * the account table with accountId, both read when the loader is created; any other id yields
     * null.
     */
    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        Log.i(TAG, "onCreateLoader: Loading");
        Loader cursorLoader = null;
        if (i == notificationLoaderId) {
            cursorLoader = new CursorLoader(this.requireActivity(), AlertUris.INSTANCE.getNotificationTableUri(), null, "_id=?", new String[]{Integer.toString(notificationInfoId)}, null);
        } else if (i == accountLoaderId) {
            cursorLoader = new CursorLoader(this.requireActivity(), AlertUris.INSTANCE.getAccountTableUri(), null, "_id=?", new String[]{Integer.toString(accountId)}, null);
        }
        return cursorLoader;
    }

    /**
     * The repeated initLoaders call does nothing if onCreate already ran it with an attached
     * activity. Setting the title needs the host to be an AppCompatActivity with a support action
     * bar.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.initLoaders(this.getActivity());
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.simple_email_viewer);
    }

    /**
     * Dispatches on the loader id. For the notification, an empty result shows a placeholder page
     * and returns before emailCursor is set; otherwise the cursor is kept at its first row, the
     * views are filled and the Close and Open-app buttons are wired. For the account, the cursor
     * is kept and the use-app checkbox is hidden for Exchange.
     */
    public void handleLoadFinished(Loader loader, Cursor cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        int id = loader.getId();
        if (id == notificationLoaderId && cursor != null) {
            if (cursor.getCount() == 0) {
                Logger.warn(TAG, "Notification Cursor is empty");
                WebView webView = bodyWebView;
                webView.loadData("No data", "text/html", "UTF-8");
                return;
            }
            emailCursor = cursor;
            cursor.moveToFirst();
            // An id of zero or less is replaced by the row's accountId column, and the account
            // loader is started with it.
            if (accountId <= 0) {
                Cursor cursor2 = emailCursor;
                Cursor cursor3 = emailCursor;
                accountId = cursor2.getInt(cursor3.getColumnIndex("accountId"));
                LoaderManager supportLoaderManager = requireActivity().getSupportLoaderManager();
                supportLoaderManager.initLoader(accountLoaderId, null, this);
            }
            // The photo task reads emailCursor, so it starts only after the cursor is stored and
            // positioned.
            new ContactPhotoTask().execute(new Void[0]);
            Cursor senderCursor = emailCursor;
            Cursor senderCursor2 = emailCursor;
            String senderAndAddress = senderCursor.getString(senderCursor2.getColumnIndex("senderName"));
            View senderRoot = rootView;
            TextView txt_sender = senderRoot.findViewById(R.id.txt_sender);
            txt_sender.setText(senderAndAddress);
            Cursor subjectCursor = emailCursor;
            Cursor subjectCursor2 = emailCursor;
            // The data4 column holds the encrypted subject; if decryption fails, only the stack
            // trace is printed and the subject view keeps its layout text.
            String encryptedSubject = subjectCursor.getString(subjectCursor2.getColumnIndex("data4"));
            try {
                FragmentActivity requireActivity = requireActivity();
                String subject = Crypto.INSTANCE.decrypt(requireActivity, AlertManager.TEXT_KEY, encryptedSubject);
                View view = rootView;
                TextView txt_subject = view.findViewById(R.id.txt_subject);
                txt_subject.setText(subject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Cursor dateCursor = emailCursor;
            Cursor dateCursor2 = emailCursor;
            // The date column holds epoch milliseconds as text; a value one hour before now is
            // shown by PrettyTime as a relative phrase such as "1 hour ago".
            String dateString = dateCursor.getString(dateCursor2.getColumnIndex("date"));
            Date date = new Date(Long.parseLong(dateString));
            View dateRoot = rootView;
            TextView txt_date = dateRoot.findViewById(R.id.txt_date);
            txt_date.setText(prettyTime.format(date));
            Cursor bodyCursor = emailCursor;
            Cursor bodyCursor2 = emailCursor;
            // The body is decrypted and rendered as HTML in the WebView; on failure the WebView
            // keeps what it showed before.
            String encryptedBody = bodyCursor.getString(bodyCursor2.getColumnIndex("body"));
            try {
                FragmentActivity requireActivity = requireActivity();
                String body = Crypto.INSTANCE.decrypt(requireActivity, AlertManager.TEXT_KEY, encryptedBody);
                WebView webView = bodyWebView;
                webView.loadData(body, "text/html", "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            View view = rootView;
            Button close = view.findViewById(R.id.btn_close);
            final SimpleEmailViewerFragment fragment = this;
            close.setOnClickListener((view1) -> {
                onCloseClicked(fragment, view1);
            });
            view = rootView;
            Button open = view.findViewById(R.id.btn_open_app);
            open.setOnClickListener((view1) -> {
                onOpenAppClicked(fragment, view1);
            });
        } else if (id == accountLoaderId) {
            this.accountCursor = cursor;
            // The checkbox stays visible when the account cursor is null or empty, because
            // isExchangeAccount returns false then.
            View view2 = useAppReplyCheckBox;
            if (!isNotExchangeAccount()) {
                view2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The loader callbacks are used without type arguments, so the cursor arrives as Object and is
     * cast here.
     */
    @Override
    public void onLoadFinished(Loader loader, Object obj) {
        handleLoadFinished(loader, (Cursor) obj);
    }

    /**
     * The arguments are read before initLoaders, because the account loader is started there only
     * when accountId is above -1.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.notificationInfoId = this.requireArguments().getInt("notification_info_id", -1);
        this.accountId = this.requireArguments().getInt("account_id", -1);
        this.setHasOptionsMenu(true);
        this.initLoaders(this.getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.fragment_email_viewer, menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log.i(TAG, "onCreateView()");
        // Inflates without a parent, then caches the photo, WebView and checkbox views for later
        // loader callbacks.
        this.rootView = layoutInflater.inflate(R.layout.fragment_email_viewer, null);
        this.senderPhotoView = (rootView != null ? (ImageView) rootView.findViewById(R.id.img_icon) : null);
        this.bodyWebView = (rootView != null ? (WebView) rootView.findViewById(R.id.wbv) : null);
        this.useAppReplyCheckBox = (rootView != null ? (CheckBox) rootView.findViewById(R.id.chk_use_app_reply_forward) : null);
        // When the simple composer exists, the checkbox shows the stored use_simple_composer flag
        // (default true). The listener is attached before setChecked, so a stored true fires it
        // once and writes the same value back. Otherwise the checkbox is hidden.
        if (Features.simpleComposerAvailable) {
            boolean simpleComposer = preferences.getBoolean("use_simple_composer", true);
            CheckBox checkBox = useAppReplyCheckBox;
            if (checkBox != null) {
                final SimpleEmailViewerFragment fragment = this;
                checkBox.setOnCheckedChangeListener((button, isChecked) -> {
                    onSimpleComposerToggled(fragment, button, isChecked);
                });
            }
            CheckBox checkbox = useAppReplyCheckBox;
            if (checkbox != null) {
                checkbox.setChecked(simpleComposer);
            }
        } else {
            CheckBox checkBox2 = useAppReplyCheckBox;
            if (checkBox2 != null) {
                checkBox2.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        senderPhotoView.setImageBitmap(null);
    }


    /** Prefixes every line of the text with '>', so "a\nb" becomes ">a\n>b" (as the composer quotes). */
    private final String quoteText(String originalText) {
        String str = ">" + originalText;
        return str.replace("\n", "\n>");
    }

    private final boolean isNotExchangeAccount() {
        return !isExchangeAccount();
    }

    /**
     * Counts the recipients in both arrays, treating a null array as zero, to pick the composer
     * command: one recipient gives cmd 0 and any other count gives cmd 1. For example,
     * replyToSender passes one To and a null Cc, so cmd 0; reply-all with the sender plus one Cc
     * gives 2, so cmd 1. Without the simple composer, it opens an external compose intent with a
     * "Re: " subject and an empty body.
     */
    private final void replyToEmail(String[] toAddresses, String[] ccAddresses) {
        Logger.event(TAG, "Email Viewer: reply");
        int recipientCount = 0;
        recipientCount += toAddresses != null ? toAddresses.length : 0;
        recipientCount += ccAddresses != null ? ccAddresses.length : 0;
        if (this.useSimpleComposer()) {
            Bundle bundle = new Bundle();
            bundle.putInt("cmd", recipientCount == 1 ? 0 : 1);
            bundle.putInt("notification_info_id", this.notificationInfoId);
            bundle.putInt("accountId", this.accountId);
            bundle.putStringArray("to", toAddresses);
            bundle.putStringArray("cc", ccAddresses);
            FragmentActivity requireActivity = requireActivity();
            Toaster.startActivity(requireActivity, EmailComposeActivity.class, bundle);
            return;
        }
        try {
            Cursor cursor2 = emailCursor;
            Cursor cursor3 = emailCursor;
            String subject = cursor2.getString(cursor3.getColumnIndex("data4"));
            // Empty or null subjects skip decryption and are appended as they are.
            if (!TextUtils.isEmpty(subject)) {
                subject = Crypto.INSTANCE.decrypt(requireActivity(), AlertManager.TEXT_KEY, subject);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Re: ");
            sb.append(subject);
            String str = sb.toString();
            ActivityIntents.Companion.composeEmailToRecipients(requireActivity(), toAddresses, ccAddresses, str, "");
        } catch (Exception e) {
            Logger.error(TAG, "Unable to open reply compose intent: " + e.getMessage());
        }
    }

    /**
     * A null or empty cursor yields an empty list, never null. Otherwise moveToPosition(-1)
     * rewinds the cursor so that moveToNext visits every row, and each row whose addressType
     * equals the given value adds its address.
     */
    private final List<String> getAddressesOfType(Cursor cursor, int addressType) {
        ArrayList result = new ArrayList();
        if ((cursor == null) || cursor.getCount() == 0) {
            return result;
        }
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex("addressType")) == addressType) {
                result.add(cursor.getString(cursor.getColumnIndex("address")));
            }
        }
        return result;
    }

    private final void finishActivity() {
        requireActivity().finish();
    }

    /**
     * The simple composer gets cmd 2 with no recipients. The external path decrypts the data4
     * subject and the data3 text, prefixes "Fwd: " to the subject, quotes the text and leaves the
     * recipient empty.
     */
    private final void forwardEmail() {
        Logger.event(TAG, "Email Viewer: forward");
        if (useSimpleComposer()) {
            Bundle bundle = new Bundle();
            bundle.putInt("cmd", 2);
            bundle.putInt("notification_info_id", this.notificationInfoId);
            bundle.putInt("accountId", this.accountId);
            FragmentActivity requireActivity = requireActivity();
            Toaster.startActivity(requireActivity, EmailComposeActivity.class, bundle);
            return;
        }
        try {
            Cursor cursor2 = emailCursor;
            Cursor cursor3 = emailCursor;
            String subject = cursor2.getString(cursor3.getColumnIndex("data4"));
            if (!TextUtils.isEmpty(subject)) {
                subject = Crypto.INSTANCE.decrypt(requireActivity(), AlertManager.TEXT_KEY, subject);
            }
            Cursor cursor4 = emailCursor;
            Cursor cursor5 = emailCursor;
            String body = cursor4.getString(cursor5.getColumnIndex("data3"));
            if (!TextUtils.isEmpty(body)) {
                body = Crypto.INSTANCE.decrypt(requireActivity(), AlertManager.TEXT_KEY, body);
            }
            String str = "Fwd: " + subject;
            FragmentActivity requireActivity4 = requireActivity();
            String quoteText = quoteText(body);
            ActivityIntents.Companion.composeEmail(requireActivity4, "", str, quoteText);
        } catch (Exception e) {
            Logger.error(TAG, "Unable to open forward compose intent: " + e.getMessage());
        }
    }

    /**
     * Replies only to the row's replyTo column, so replyToEmail gets exactly one recipient and
     * picks cmd 0.
     */
    private final void replyToSender() {
        String[] toAddresses = new String[1];
        Cursor cursor = emailCursor;
        Cursor cursor2 = emailCursor;
        toAddresses[0] = cursor.getString(cursor2.getColumnIndex("replyTo"));
        replyToEmail(toAddresses, (String[]) null);
    }

    /**
     * Recipients are fetched off the main thread; the task's completion step starts the reply and
     * finishes the activity.
     */
    private final void replyAllEmail() {
        RecipientsLoadTask task = new RecipientsLoadTask(this.notificationInfoId);
        task.execute(new Void[0]);
    }

    /**
     * Runs only while loaderInitialized is false and an activity is available; with a null
     * activity the flag stays false, so a later call can retry. Besides registering the loaders
     * with this fragment as callbacks, it loads the default preferences.
     */
    private final void initLoaders(final Activity activity) {
        if (loaderInitialized == false && activity != null) {
            preferences = (PrefsProvider.getDefaultSharedPreferences(this.getActivity()));
            LoaderManager manager = this.requireActivity().getSupportLoaderManager();
            manager.initLoader(notificationLoaderId, null, this);
            if (accountId > -1) {
                manager.initLoader(accountLoaderId, null, this);
            }
            loaderInitialized = true;
        }
    }

    /**
     * Returns false when the account cursor is missing or empty, or when its serverType column
     * cannot be read; otherwise true only when the first row's serverType is 3.
     */
    private final boolean isExchangeAccount() {
        boolean hasExchange = false;
        if (accountCursor == null) return false;
        hasExchange = accountCursor.getCount() != 0;
        if (hasExchange == false) {
            return false;
        }
        accountCursor.moveToFirst();
        try {
            Cursor cursor2 = accountCursor;
            Cursor cursor3 = accountCursor;
            int serverType = cursor2.getInt(cursor3.getColumnIndex("serverType"));
            hasExchange = serverType == 3;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return hasExchange;
    }

    /**
     * True only if the feature flag is on, the account is not Exchange and use_simple_composer is
     * set (default true). Before the account cursor loads, isExchangeAccount returns false, so the
     * preference alone decides.
     */
    private final boolean useSimpleComposer() {
        if (!Features.simpleComposerAvailable) {
            return false;
        } else if (this.isNotExchangeAccount()) {
            SharedPreferences sharedPreferences = preferences;
            return sharedPreferences.getBoolean("use_simple_composer", true);
        } else {
            return false;
        }
    }

    /**
     * Stores the checkbox state with apply, which writes in the background; useSimpleComposer
     * reads it on the next reply or forward.
     */
    private static final void onSimpleComposerToggled(SimpleEmailViewerFragment this$0, CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences sharedPreferences = this$0.preferences;
        sharedPreferences.edit().putBoolean("use_simple_composer", isChecked).apply();
    }

    private static final void onCloseClicked(SimpleEmailViewerFragment this$0, View close) {
        Logger.event(TAG, "Email Viewer: Closing email viewer");
        this$0.requireActivity().finish();
    }

    /**
     * Uses secondaryClientPackageName only when the account cursor has exactly one row; otherwise
     * the literal "None" goes to openEmailApp along with the account and notification ids.
     */
    private static final void onOpenAppClicked(SimpleEmailViewerFragment this$0, View open2) {
        Logger.event(TAG, "Email Viewer: Opening user's main email app");
        String packageName = "None";
        if (this$0.accountCursor != null) {
            Cursor cursor2 = this$0.accountCursor;
            if (cursor2.getCount() == 1) {
                Cursor cursor3 = this$0.accountCursor;
                cursor3.moveToFirst();
                Cursor cursor4 = this$0.accountCursor;
                Cursor cursor5 = this$0.accountCursor;
                packageName = cursor4.getString(cursor5.getColumnIndex("secondaryClientPackageName"));
            }
        }
        FragmentActivity requireActivity = this$0.requireActivity();
        int accountId = this$0.accountId;
        ActivityIntents.Companion.openEmailApp(requireActivity, accountId, packageName, this$0.notificationInfoId, true);
    }

    /**
     * The background step finds the sender's contact photo URI from the replyTo address and
     * decodes the image. The main-thread step shows that photo or a default contact icon. Results
     * pass through the photoUri and photo fields, not through the Void return value.
     */
    private final class ContactPhotoTask extends AsyncTask {
        private Uri photoUri;
        private Bitmap photo;

        protected Void loadContactPhoto(Void... args) {
            try {
                Cursor cursor2 = emailCursor;
                // A closed cursor is skipped, which leaves photoUri null and ends in the default
                // icon.
                if (!cursor2.isClosed()) {
                    Cursor cursor3 = emailCursor;
                    Cursor cursor4 = emailCursor;
                    String senderEmail = cursor3.getString(cursor4.getColumnIndex("replyTo"));
                    FragmentActivity activity = SimpleEmailViewerFragment.this.getActivity();
                    this.photoUri = ActivityIntents.Companion.getContactPhotoUri(activity, senderEmail);
                }
            } catch (Exception e) {
                e.printStackTrace();
                String tag = TAG;
                Logger.error(tag, "Error: " + e.getMessage());
            }
            try {
                InputStream inputStream = null;
                if (photoUri != null) {
                    Context context = SimpleEmailViewerFragment.this.getActivity();
                    ContentResolver contentResolver = context.getContentResolver();
                    inputStream = contentResolver.openInputStream(photoUri);
                }
                // With no URI or no stream, the background step ends early and photo stays null.
                if (inputStream == null) {
                    return null;
                }
                // The finally block closes the stream even when decoding throws; undecodable data
                // gives a null bitmap and therefore the default icon.
                try {
                    this.photo = BitmapFactory.decodeStream(inputStream);
                } finally {
                    inputStream.close();
                }
            } catch (Exception e) {
                String tag = TAG;
                Logger.error(tag, "Could not decode contact photo: " + e.getMessage());
            }
            return null;
        }

        protected void showContactPhoto(Void arg) {
            Activity activity2 = SimpleEmailViewerFragment.this.getActivity();
            // Skips the view update when the activity is gone or finishing, since the task may
            // outlive it.
            if (activity2 != null && !activity2.isFinishing()) {
                try {
                    if (photo != null) {
                        senderPhotoView.setImageBitmap(photo);
                    } else {
                        senderPhotoView.setImageResource(R.drawable.ic_contact);
                        Logger.info(TAG, "No contact photo available");
                    }
                } catch (Exception e2) {
                    String tag = TAG;
                    Logger.error(tag, "Error retrieving sender photo: " + e2.getMessage());
                }
            }
        }

        @Override
        public Object doInBackground(Object[] objectArray) {
            Void[] params = (Void[]) objectArray;
            return loadContactPhoto(params);
        }

        @Override
        public void onPostExecute(Object object) {
            Void result = (Void) object;
            showContactPhoto(result);
        }
    }

    /**
     * Loads the notification's To and Cc addresses in the background. Then, on the main thread, it
     * removes the account's own address, adds the sender and calls replyToEmail.
     */
    private final class RecipientsLoadTask extends AsyncTask {
        private List toAddresses;
        private List ccAddresses;
        private final int notificationId;

        public RecipientsLoadTask(int notificationId) {
            this.notificationId = notificationId;
        }

        protected Void loadRecipients(Void... args) {
            Context context = SimpleEmailViewerFragment.this.getActivity();
            // Rows of the email table for this notification carry an address and a type; type 2
            // rows form To and type 4 rows form Cc. With no rows, both lists stay null.
            Cursor recipientCursor = context.getContentResolver().query(AlertUris.INSTANCE.getEmailTableUri(), null, "notificationId=?", new String[]{String.valueOf(notificationId)}, null);
            // The cursor is closed on both the normal path and the exception path; an error while
            // closing during a failure is attached to it as suppressed.
            try {
                if (recipientCursor != null && recipientCursor.getCount() > 0) {
                    toAddresses = getAddressesOfType(recipientCursor, 2);
                    ccAddresses = getAddressesOfType(recipientCursor, 4);
                }
            } catch (Throwable t) {
                if (recipientCursor != null) {
                    try {
                        recipientCursor.close();
                    } catch (Throwable closeError) {
                        t.addSuppressed(closeError);
                    }
                }
                throw t;
            }
            if (recipientCursor != null) {
                recipientCursor.close();
            }
            return null;
        }

        protected void replyAndFinish(Void arg) {
            Activity activity2 = SimpleEmailViewerFragment.this.getActivity();
            if (activity2 != null && !activity2.isFinishing()) {
                // accountCursor must already be loaded, because getRecipientName reads its first
                // row.
                accountCursor.moveToFirst();
                String recipient = getRecipientName();
                // Filtering happens before the sender is appended, so the sender is always in To,
                // even when it matches the account's own address.
                toAddresses = filterAddresses(toAddresses, recipient);
                ccAddresses = filterAddresses(ccAddresses, recipient);
                Cursor cursor2 = emailCursor;
                Cursor cursor3 = emailCursor;
                String senderEmail = cursor2.getString(cursor3.getColumnIndex("replyTo"));
                if (toAddresses == null) {
                    toAddresses = new ArrayList();
                }
                toAddresses.add(senderEmail);
                String[] toBuffer = new String[toAddresses.size()];
                String[] to = toAddresses != null ? (String[]) toAddresses.toArray(new String[0]) : null;
                String[] ccBuffer = new String[ccAddresses != null ? ccAddresses.size() : 0];
                String[] cc = ccAddresses != null ? (String[]) ccAddresses.toArray(new String[0]) : null;
                replyToEmail(to, cc);
                Activity activity = SimpleEmailViewerFragment.this.getActivity();
                activity.finish();
            }
        }

        /**
         * Uses the decrypted emailAddress column and falls back to the decrypted userName when the
         * address is empty. An empty userName is returned as it is, and any decryption failure
         * returns "", which leaves the address lists unfiltered.
         */
        private final String getRecipientName() {
            String accountEmail = accountCursor.getString(accountCursor.getColumnIndex("emailAddress"));
            String recipient;
            if (!TextUtils.isEmpty(accountEmail)) {
                try {
                    FragmentActivity requireActivity = SimpleEmailViewerFragment.this.requireActivity();
                    recipient = Crypto.INSTANCE.decrypt(requireActivity, "ENCRYPTION_KEY_PLACEHOLDER", accountEmail);
                } catch (Exception e) {
                    return "";
                }
            } else {
                String userName = accountCursor.getString(accountCursor.getColumnIndex("userName"));
                recipient = userName;
                if (!TextUtils.isEmpty(userName)) {
                    try {
                        recipient = Crypto.INSTANCE.decrypt(SimpleEmailViewerFragment.this.requireActivity(), "ENCRYPTION_KEY_PLACEHOLDER", userName);
                    } catch (Exception e) {
                        return "";
                    }
                }
            }
            return recipient;
        }

        /**
         * Removes the account's own address from the list, treating googlemail as gmail.
         * Without an '@' the address is matched as a substring.
         */
        private final List filterAddresses(List addresses, String excludeAddress) {
            // A null list stays null, and an empty exclude address leaves the list untouched.
            // Otherwise the list passed in is changed in place and returned.
            if (addresses == null) {
                return null;
            }
            if (TextUtils.isEmpty(excludeAddress)) {
                return addresses;
            }
            String recipientAddress = excludeAddress.toLowerCase();
            if (recipientAddress.contains("googlemail")) {
                recipientAddress = recipientAddress.replace("googlemail", "gmail");
            }
            boolean isPartialMatch;
            if (recipientAddress.contains("@")) {
                isPartialMatch = false;
            } else {
                isPartialMatch = true;
            }
            Iterator iter = addresses.iterator();
            while (iter.hasNext()) {
                String addr = ((String) iter.next()).toLowerCase();
                if (addr.contains("googlemail")) {
                    addr = addr.replace("googlemail", "gmail");
                }
                if (isPartialMatch && addr.contains(recipientAddress)) {
                    iter.remove();
                } else if (addr.equals(recipientAddress)) {
                    iter.remove();
                }
            }
            return addresses;
        }

        @Override
        public Object doInBackground(Object[] objectArray) {
            Void[] params = (Void[]) objectArray;
            return loadRecipients(params);
        }

        @Override
        public void onPostExecute(Object object) {
            Void result = (Void) object;
            replyAndFinish(result);
        }
    }
}
