/*
 * A settings screen for the text-to-speech parts of one alert row. onCreate takes the row id,
 * alert type and picker values from the arguments or from saved state, and onCreateView fills the
 * text fields and checkboxes from the arguments. After that, every text edit, row toggle or picker
 * choice writes the whole set of values back to the alert's provider row through updateAlert. The
 * speed, pauses and pitch dialogs report through inner listener classes, which update the shared
 * TtsValues model and then save. onStart binds the service used for the spoken preview and onStop
 * unbinds it, while setResultAndFinish hands the text and checkbox values back to the calling
 * activity.
 */
package app.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.service.mail.MailAppService;

import app.dialog.PauseDurationDialog;
import app.dialog.PitchDialogFragment;
import app.dialog.SpeedDialogFragment;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;
import logging.Logger;
import app.alert.AlertRules;
import app.alerts.provider.AlertUris;
import app.alert.TtsService;
import app.util.Toaster;

public final class TtsSettingsFragment extends Fragment {
    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Receives the pause dialog's result. A choice stores the index in the model, saves the row
     * and relabels the pauses row; a cancel only dismisses, so the model and the row keep their
     * values.
     */
    private final class PausesListener implements PauseDurationDialog.Listener {
        public PausesListener() {
        }

        @Override
        public void onCancelled(DialogFragment pauseDialog) {
            if (pauseDialog != null) {
                pauseDialog.dismiss();
            }

        }

        @Override
        public void onSelected(DialogFragment pauseDialog, int pauseDurIndex) {
            // The model must be set before saveSettings, because buildValues reads the pause value
            // from the model, not from the dialog.
            getModel(TtsSettingsFragment.this).setPauses(pauseDurIndex);
            TtsSettingsFragment.saveSettings(TtsSettingsFragment.this);
            // The preview label is looked up from the value just stored in the model, so the row
            // shows what was saved.
            View layout = getPausesLayout(TtsSettingsFragment.this);
            ((TextView) layout.findViewById(R.id.txt_preview)).setText(AlertRules.TextLengthOptions.INSTANCE.getStringResId(getModel(TtsSettingsFragment.this).getPauses()));
            if (pauseDialog != null) {
                pauseDialog.dismiss();
            }

        }
    }

    /**
     * Same flow as PausesListener for pitch, with the label taken from PriorityOptions.
     */
    private final class PitchListener implements PitchDialogFragment.Listener {
        public PitchListener() {
        }

        @Override
        public void onCancel(DialogFragment pitchDialog) {
            if (pitchDialog != null) {
                pitchDialog.dismiss();
            }

        }

        @Override
        public void onOptionSelected(DialogFragment pitchDialog, int pitch) {
            getModel(TtsSettingsFragment.this).setPitch(pitch);
            TtsSettingsFragment.saveSettings(TtsSettingsFragment.this);
            View layout = getPitchLayout(TtsSettingsFragment.this);
            ((TextView) layout.findViewById(R.id.txt_preview)).setText(AlertRules.PriorityOptions.INSTANCE.getStringResId(getModel(TtsSettingsFragment.this).getPitch()));
            if (pitchDialog != null) {
                pitchDialog.dismiss();
            }

        }
    }

    /**
     * Same flow as PausesListener for speed, with the label taken from SpeedOptions.
     */
    private final class SpeedListener implements SpeedDialogFragment.Listener {
        public SpeedListener() {
        }

        @Override
        public void onCancel(DialogFragment speedDialog) {
            if (speedDialog != null) {
                speedDialog.dismiss();
            }

        }

        @Override
        public void onOptionSelected(DialogFragment speedDialog, int speed) {
            getModel(TtsSettingsFragment.this).setSpeed(speed);
            TtsSettingsFragment.saveSettings(TtsSettingsFragment.this);
            View speedLayout = getSpeedLayout(TtsSettingsFragment.this);
            ((TextView) speedLayout.findViewById(R.id.txt_preview)).setText(AlertRules.SpeedOptions.INSTANCE.getStringResId(getModel(TtsSettingsFragment.this).getSpeed()));
            if (speedDialog != null) {
                speedDialog.dismiss();
            }

        }
    }

    /**
     * Holds the three picker indices that the listeners, buildValues, saveState, previewSpeech and
     * onCreateView all share. They stay 0 until onCreate or loadPickerValues sets them.
     */
    public final class TtsValues {
        private int pauses;
        private int pitch;
        private int speed;

        public TtsValues() {
        }

        public final int getPauses() {
            return this.pauses;
        }
        public final int getPitch() {
            return this.pitch;
        }
        public final int getSpeed() {
            return this.speed;
        }
        public final void setPauses(int i) {
            this.pauses = i;
        }
        public final void setPitch(int i) {
            this.pitch = i;
        }
        public final void setSpeed(int i) {
            this.speed = i;
        }

    }

    /**
     * Attached to every text field, so each change to any field saves the whole row. Only
     * afterTextChanged does any work.
     */
    private final class TextChangeWatcher implements TextWatcher {
        public TextChangeWatcher() {
        }

        @Override // android.text.TextWatcher
        public void afterTextChanged(Editable s) {
            TtsSettingsFragment.saveSettings(TtsSettingsFragment.this);
        }

        @Override // android.text.TextWatcher
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

    public static final Companion Companion = new Companion(null);
    private static final String TAG = TtsSettingsFragment.class.getName();
    /**
     * Provider row id. While it is null or empty, updateAlert writes nothing and loadPickerValues
     * reads nothing.
     */
    private String alertId;
    /**
     * Picks the provider uri through AlertUris.forAlertType. In onCreateView, 0 shows the body
     * controls and 1 renames the subject label.
     */
    private int alertType;
    private EditText afterEdit;
    private EditText beforeEdit;
    private EditText bodyEdit;
    private final TtsValues model = new TtsValues();
    private EditText senderEdit;
    private EditText subjectEdit;
    private TtsService ttsService;
    /**
     * bodySummaryCheck, readBodyCheck and bodyEdit are set only when alertType is 0. For other
     * types they stay null, and buildValues, previewSpeech and setResultAndFinish check for that.
     */
    private CompoundButton bodySummaryCheck;
    private CompoundButton readBodyCheck;
    private CompoundButton readSenderCheck;
    private CompoundButton readSubjectCheck;
    private View speedLayout, pausesLayout, pitchLayout;

    private final TextChangeWatcher textWatcher = new TextChangeWatcher();
    /**
     * Stores the binder as a TtsService when connected and clears it to null on disconnect.
     * previewSpeech and onStop test that null before they use it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            setService(TtsSettingsFragment.this, TtsService.Stub.asInterface(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            setService(TtsSettingsFragment.this, null);
        }
    };
    /**
     * Last picker dialog shown or found. restoreState checks the speed, pauses and pitch tags in
     * that order, so if several are found, the pitch dialog is the one kept.
     */
    private DialogFragment dialog;
    private final SpeedListener speedPicker = new SpeedListener();
    private final PausesListener pausesPicker = new PausesListener();
    private final PitchListener pitchPicker = new PitchListener();

    /**
     * Static bridges such as this let the inner listener classes save, read the model and reach
     * the row views.
     */
    public static final void saveSettings(TtsSettingsFragment fragment) {
        fragment.updateAlert();
    }
    public static final TtsValues getModel(TtsSettingsFragment fragment) {
        return fragment.model;
    }
    public static final View getSpeedLayout(TtsSettingsFragment fragment) {
        return fragment.speedLayout;
    }
    public static final View getPausesLayout(TtsSettingsFragment fragment) {
        return fragment.pausesLayout;
    }
    public static final View getPitchLayout(TtsSettingsFragment fragment) {
        return fragment.pitchLayout;
    }
    public static final void setService(TtsSettingsFragment ttsSettingsFragment, TtsService ttsService) {
        ttsSettingsFragment.ttsService = ttsService;
    }


    /**
     * Skipped while alertId is empty, because no row is known yet. A null uri from forAlertType
     * writes nothing without any message. The "_id=?" selection should touch exactly one row; any
     * other count is only logged.
     */
    private final void updateAlert() {
        if (TextUtils.isEmpty(this.alertId)) {
            Log.i(TAG, "not saving yet");
            return;
        }
        // buildValues reads beforeEdit, readSenderCheck, senderEdit, readSubjectCheck and
        // afterEdit without null checks, so saving relies on onCreateView having set them.
        ContentValues values = buildValues();
        Uri uri = AlertUris.forAlertType(this.alertType);
        ContentResolver contentResolver = requireActivity().getContentResolver();
        if (uri != null && contentResolver.update(uri, values, "_id=?", new String[]{this.alertId}) != 1) {
            Log.i(TAG, "update error: " + values);
        }
    }

    /** Reads speed, pauses and pitch of the alert row into the model. */
    private void loadPickerValues() {
        Uri uri = AlertUris.forAlertType(this.alertType);
        if (TextUtils.isEmpty(this.alertId) || uri == null) {
            return;
        }
        // The projection order fixes the column indexes: 0 is speed, 1 is pauses and 2 is pitch.
        // If no row matches, the model keeps the zeros set from the arguments. try-with-resources
        // closes the cursor.
        try (Cursor cursor = requireActivity().getContentResolver().query(uri,
                new String[]{"ttsSpeed", "ttsPauses", "ttsPitch"}, "_id=?", new String[]{this.alertId}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                this.model.setSpeed(cursor.getInt(0));
                this.model.setPauses(cursor.getInt(1));
                this.model.setPitch(cursor.getInt(2));
            }
        }
    }

    /**
     * setResultAndFinish stores the text and checkbox values as the activity result before the
     * activity is finished.
     */
    private final void finishFromHome() {
        setResultAndFinish();
        requireActivity().finish();
    }

    /**
     * Builds the sample utterance in this order: before text, then one block for each checked
     * part, then after text. Each block goes through trimIndent, so it becomes the prefix text and
     * a sample string on separate lines with a trailing newline. For example, before text "New"
     * with sender prefix "From" gives "NewFrom", a newline, the sender sample and a newline. No
     * separator is added after the before text.
     */
    private final void previewSpeech() {
        try {
            String text = this.beforeEdit.getText().toString();
            if (this.readSenderCheck.isChecked()) {
                text = text + StringsKt.trimIndent("\n                    " + this.senderEdit.getText() + "\n                    "
                        + getString(R.string.john_smith) + "\n                    \n                    ");
            }
            if (this.readSubjectCheck.isChecked()) {
                text = text + StringsKt.trimIndent("\n                    " + this.subjectEdit.getText() + "\n                    "
                        + getString(R.string.hello) + "\n                    \n                    ");
            }
            // The body part exists only for alertType 0, so both views are checked for null first.
            if (this.readBodyCheck != null && this.bodyEdit != null) {
                if (this.readBodyCheck.isChecked()) {
                    text = text + StringsKt.trimIndent("\n                    " + this.bodyEdit.getText() + "\n                    "
                            + getString(R.string.hi_john_full) + "\n                    \n                    ");
                }
            }
            String utterance = text + this.afterEdit.getText();
            TtsService ttsService = this.ttsService;
            if (ttsService != null) {
                // The raw model indices are sent as they are. When no service is connected,
                // nothing is spoken and no message is shown.
                ttsService.speak(utterance, this.model.getSpeed(), this.model.getPauses(), this.model.getPitch());
            }
        } catch (RemoteException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the keys written by saveState. It then looks for picker dialogs under the tags the
     * show methods use, and gives any it finds this fragment's listener objects so that a choice
     * still updates this model.
     */
    private final void restoreState(Bundle bundle) {
        this.alertId = bundle.getString("mId");
        this.alertType = bundle.getInt("mAlertType");
        this.model.setSpeed(bundle.getInt("mSpeed"));
        this.model.setPauses(bundle.getInt("mPauses"));
        this.model.setPitch(bundle.getInt("mPitch"));
        FragmentManager supportFragmentManager = requireActivity().getSupportFragmentManager();
        Fragment fragment = supportFragmentManager.findFragmentByTag("tag_speed");
        if (fragment != null) {
            this.dialog = (DialogFragment) fragment;
            ((SpeedDialogFragment) this.dialog).attachListener(this.speedPicker);
        }
        Fragment fragment2 = supportFragmentManager.findFragmentByTag("tag_pauses");
        if (fragment2 != null) {
            this.dialog = (DialogFragment) fragment2;
            ((PauseDurationDialog) this.dialog).setListener(this.pausesPicker);
        }
        Fragment fragment3 = supportFragmentManager.findFragmentByTag("tag_pitch");
        if (fragment3 != null) {
            this.dialog = (DialogFragment) fragment3;
            ((PitchDialogFragment) this.dialog).attachListener(this.pitchPicker);
        }
    }

    /**
     * Collects every column the screen edits. The body columns are added only when their views
     * exist, so rows of other alert types get no body values from here.
     */
    private final ContentValues buildValues() {
        ContentValues contentValues = new ContentValues();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        contentValues.put("ttsSpeed", Integer.valueOf(this.model.getSpeed()));
        contentValues.put("ttsPauses", Integer.valueOf(this.model.getPauses()));
        contentValues.put("ttsPitch", Integer.valueOf(this.model.getPitch()));
        EditText text = this.beforeEdit;
        contentValues.put("ttsBefore", text.getText().toString());
        CompoundButton checkbox = this.readSenderCheck;
        contentValues.put("ttsReadSender", Integer.valueOf(checkbox.isChecked() ? 1 : 0));
        EditText senderEdit = this.senderEdit;
        contentValues.put("ttsPreSender", senderEdit.getText().toString());
        CompoundButton chkReadSubject = this.readSubjectCheck;
        contentValues.put("ttsReadSubject", Integer.valueOf(chkReadSubject.isChecked() ? 1 : 0));
        EditText subjectEdit = this.subjectEdit;
        contentValues.put("ttsPreSubjecct", subjectEdit.getText().toString());
        CompoundButton readBodyCheck = this.readBodyCheck;
        if (readBodyCheck != null) {
            contentValues.put("ttsReadBody", Integer.valueOf(readBodyCheck.isChecked() ? 1 : 0));
        }
        EditText bodyEdit = this.bodyEdit;
        if (bodyEdit != null) {
            contentValues.put("ttsPreBody", bodyEdit.getText().toString());
        }
        CompoundButton bodySummaryCheck = this.bodySummaryCheck;
        if (bodySummaryCheck != null) {
            // A checked body summary is stored as 256 and an unchecked one as -1. onCreateView
            // reads any value other than -1 as checked, so a stored 0 shows as checked.
            contentValues.put("ttsBodyN", Integer.valueOf(bodySummaryCheck.isChecked() ? 256 : -1));
        }
        EditText afterEdit = this.afterEdit;
        contentValues.put("ttsAfter", afterEdit.getText().toString());
        intent.putExtras(bundle);
        return contentValues;
    }

    /**
     * Clicking the whole row flips its checkbox and saves at once. Because the checkbox changes
     * before updateAlert, the new state is what gets written.
     */
    private static final void toggleReadSender(TtsSettingsFragment fragment, View view) {
        fragment.readSenderCheck.setChecked(!fragment.readSenderCheck.isChecked());
        fragment.updateAlert();
    }

    private static final void toggleReadSubject(TtsSettingsFragment fragment, View view) {
        fragment.readSubjectCheck.setChecked(!fragment.readSubjectCheck.isChecked());
        fragment.updateAlert();
    }

    private static final void toggleReadBody(TtsSettingsFragment fragment, View view) {
        fragment.readBodyCheck.setChecked(!fragment.readBodyCheck.isChecked());
        fragment.updateAlert();
    }

    /**
     * Shows a long toast describing the new summary state before saving.
     */
    private static final void toggleBodySummary(TtsSettingsFragment fragment, View view) {
        boolean checked = !fragment.bodySummaryCheck.isChecked();
        fragment.bodySummaryCheck.setChecked(checked);
        if (checked) {
            Toaster.show(fragment.getActivity(), fragment.getString(R.string.body_summary_on), Toast.LENGTH_LONG);
        } else {
            Toaster.show(fragment.getActivity(), fragment.getString(R.string.body_summary_off), Toast.LENGTH_LONG);
        }
        fragment.updateAlert();
    }

    private final void showPausesDialog() {
        showPausesPicker();
    }

    private final void showPitchDialog() {
        showPitchPicker();
    }

    private final void showSpeedDialog() {
        showSpeedPicker();
    }

    /**
     * Stores only the id, type and picker values. The text fields and checkboxes are not written
     * to this bundle.
     */
    private final void saveState(Bundle bundle) {
        bundle.putString("mId", this.alertId);
        bundle.putInt("mAlertType", this.alertType);
        bundle.putInt("mSpeed", this.model.getSpeed());
        bundle.putInt("mPauses", this.model.getPauses());
        bundle.putInt("mPitch", this.model.getPitch());
    }

    /**
     * The id set here is what onRowClick uses to choose a dialog. The hint and preview views are
     * made visible, and the preview shows the current label.
     */
    private final void bindRow(View view, int id, String label, String hint, String preview) {
        view.setId(id);
        ((TextView) view.findViewById(R.id.txt)).setText(label);
        TextView hintView = (TextView) view.findViewById(R.id.txt_hint);
        hintView.setText(hint);
        hintView.setVisibility(View.VISIBLE);
        TextView previewView = (TextView) view.findViewById(R.id.txt_preview);
        previewView.setText(preview);
        previewView.setVisibility(View.VISIBLE);
        view.setOnClickListener(view2 -> onRowClick(this, view2));
    }
    /**
     * Picks the dialog from the row id set by bindRow. Any other id is only logged as a warning.
     */
    private static final void onRowClick(TtsSettingsFragment fragment, View view) {
        int ixd = view.getId();
        if (ixd == R.id.speed) {
            fragment.showSpeedDialog();
        } else if (ixd == R.id.pauses) {
            fragment.showPausesDialog();
        } else if (ixd == R.id.pitch) {
            fragment.showPitchDialog();
        } else {
            Logger.warn(TAG, "unhandled row: " + ixd);
        }
    }

    /**
     * The new dialog replaces this.dialog and is shown under "tag_pauses", the tag restoreState
     * searches for. A null dialog is skipped, and any exception from show is only logged.
     */
    private final void showPausesPicker() {
        FragmentTransaction beginTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        this.dialog = PauseDurationDialog.factory.create(this.pausesPicker);
        if (this.dialog != null) {
            try {
                dialog.show(beginTransaction, "tag_pauses");
            } catch (Exception exception) {
                Log.e(TAG, exception.toString());
            }
        }
    }

    /**
     * Same flow as showPausesPicker, using the tag "tag_pitch".
     */
    private final void showPitchPicker() {
        FragmentTransaction beginTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        this.dialog = PitchDialogFragment.FACTORY.create(this.pitchPicker);
        if (this.dialog != null) {
            try {
                dialog.show(beginTransaction, "tag_pitch");
            } catch (Exception exception) {
                Log.e(TAG, exception.toString());
            }
        }
    }

    /**
     * Same flow as showPausesPicker, using the tag "tag_speed".
     */
    private final void showSpeedPicker() {
        FragmentTransaction beginTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        this.dialog = SpeedDialogFragment.FACTORY.create(this.speedPicker);
        if (this.dialog != null) {
            try {
                dialog.show(beginTransaction, "tag_speed");
            } catch (Exception exception) {
                Log.e(TAG, exception.toString());
            }
        }
    }

    /**
     * Item id 16908332 returns the result and closes the screen, and menu_preview speaks the
     * sample. Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 16908332) {
            finishFromHome();
            return true;
        }
        if (itemId != R.id.menu_preview) {
            return super.onOptionsItemSelected(item);
        }
        previewSpeech();
        return true;
    }

    /**
     * Any speech is stopped before unbinding. A null ttsService means no connection was delivered,
     * and only the speech stop is skipped then.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (this.ttsService != null) {
                if (ttsService.isSoundPlaying()) {
                    TtsService ttsService = this.ttsService;
                    ttsService.stop();
                }
            }

        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
        try {
            // Unbinding is tried even if binding failed in onStart. Any exception is logged, so
            // onStop always completes.
            requireActivity().unbindService(this.serviceConnection);
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }

    }

    /**
     * Binds with BIND_AUTO_CREATE. ttsService is set later, only when serviceConnection receives
     * the connection. A false return and an exception both log the same message.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (requireActivity().bindService(new Intent(getActivity(), MailAppService.class), this.serviceConnection, Context.BIND_AUTO_CREATE)) {
                return;
            } else {
                Log.e(TAG, "Cannot bind to service");
            }

        } catch (Exception exception) {
                Log.e(TAG, "Cannot bind to service");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /**
     * The extras use the same keys that onCreateView reads from the arguments, so a caller can
     * pass them back unchanged. Speed, pauses and pitch are not included; they reach the row only
     * through updateAlert. The body keys are present only when the body views exist.
     */
    public final void setResultAndFinish() {
        Intent localIntent = new Intent();
        Bundle extras = new Bundle();

        EditText beforeEdit = this.beforeEdit;
        extras.putString("tts_before", beforeEdit.getText().toString());
        CompoundButton readSenderCheck = this.readSenderCheck;
        extras.putInt("tts_read_sender", readSenderCheck.isChecked() ? 1 : 0);
        EditText senderEdit = this.senderEdit;
        extras.putString("tts_pre_sender", senderEdit.getText().toString());
        CompoundButton readSubjectCheck = this.readSubjectCheck;
        extras.putInt("tts_read_subject", readSubjectCheck.isChecked() ? 1 : 0);
        EditText subjectEdit = this.subjectEdit;
        extras.putString("tts_pre_subjecct", subjectEdit.getText().toString());
        CompoundButton readBodyCheck = this.readBodyCheck;
        if (readBodyCheck != null) {
            extras.putInt("tts_read_body", readBodyCheck.isChecked() ? 1 : 0);
        }

        EditText bodyEdit = this.bodyEdit;
        if (bodyEdit != null) {
            extras.putString("tts_pre_body", bodyEdit.getText().toString());
        }

        CompoundButton bodySummaryCheck = this.bodySummaryCheck;
        if (bodySummaryCheck != null) {
            extras.putInt("tts_body_n", bodySummaryCheck.isChecked() ? 256 : -1);
        }

        EditText afterEdit = this.afterEdit;
        extras.putString("tts_after", afterEdit.getText().toString());
        localIntent.putExtras(extras);
        requireActivity().setResult(Activity.RESULT_OK, localIntent);
        requireActivity().finish();
    }

    /**
     * A fresh fragment takes its values from the arguments, while a recreated one uses
     * restoreState. With no arguments and no saved state, alertId stays null and nothing is saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toaster.show(getActivity(), "onCreate", Toast.LENGTH_SHORT);
        setHasOptionsMenu(true);
        if (savedInstanceState == null) {
            Bundle presetArgs = getArguments();
            if (presetArgs != null) {
                this.alertId = presetArgs.getString("id");
                this.alertType = presetArgs.getInt("alert_type", 0);
                // Missing picker keys default to 0, and the check below then reloads the values
                // from the row.
                this.model.setSpeed(presetArgs.getInt("tts_speed", 0));
                this.model.setPauses(presetArgs.getInt("tts_pauses", 0));
                this.model.setPitch(presetArgs.getInt("tts_pitch", 0));
                // The sound screen does not send the picker values, so they are read from the row;
                // otherwise the first edit would write 0 over them.
                if (!presetArgs.containsKey("tts_speed")) {
                    loadPickerValues();
                }
            }

        } else {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_tts, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The three picker rows are labelled from the model, so onCreate must already have filled it.
     * The text and checkbox initial values come straight from the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        FragmentActivity activity = getActivity();
        Toaster.show(activity, "onCreateView", Toast.LENGTH_SHORT);

        Log.i(TAG, "onCreateView()");

        Bundle presetArgs = getArguments();

        View fragmentView = layoutInflater.inflate(R.layout.fragment_tts, null);
        this.speedLayout = fragmentView.findViewById(R.id.lyt_speed);
        bindRow(
                this.speedLayout,
                R.id.speed,
                getString(R.string.tts_speed),
                getString(R.string.hint_tts_speed),
                getString(AlertRules.SpeedOptions.INSTANCE.getStringResId(this.model.getSpeed())));

        this.pausesLayout = fragmentView.findViewById(R.id.lyt_pauses);
        bindRow(
                this.pausesLayout,
                R.id.pauses,
                getString(R.string.tts_pauses),
                getString(R.string.hint_tts_pauses),
                getString(AlertRules.TextLengthOptions.INSTANCE.getStringResId(this.model.getPauses())));

        this.pitchLayout = fragmentView.findViewById(R.id.lyt_pitch);
        bindRow(
                this.pitchLayout,
                R.id.pitch,
                getString(R.string.tts_pitch),
                getString(R.string.hint_tts_pitch),
                getString(AlertRules.PriorityOptions.INSTANCE.getStringResId(this.model.getPitch())));

        // Each field gets its text before the watcher is attached, so filling it here does not
        // trigger a save.
        String beforeText = presetArgs.getString("tts_before");
        this.beforeEdit = fragmentView.findViewById(R.id.edt_before);
        if (this.beforeEdit != null) {
            EditText textEdit = this.beforeEdit;
            textEdit.setText(beforeText);
        }

        final EditText beforeEdit = this.beforeEdit;
        if (beforeEdit != null) {
            beforeEdit.addTextChangedListener(this.textWatcher);
        }

        // A missing key reads as 0, which leaves the checkbox unchecked; only 1 checks it.
        int recRead = presetArgs.getInt("tts_read_sender");
        View readSenderLayout = fragmentView.findViewById(R.id.lyt_read_sender);
        this.readSenderCheck = fragmentView.findViewById(R.id.chk_read_sender);
        if (this.readSenderCheck != null) {
            CompoundButton switchButton = this.readSenderCheck;
            switchButton.setChecked(recRead == 1);
        }

        readSenderLayout.setOnClickListener(v -> toggleReadSender(this, v));
        String senderText = presetArgs.getString("tts_pre_sender");
        this.senderEdit = fragmentView.findViewById(R.id.edt_from);
        if (this.senderEdit != null) {
            TextView textView17 = this.senderEdit;
            textView17.setText(senderText);
        }

        final EditText sender = this.senderEdit;
        if (sender != null) {
            sender.addTextChangedListener(this.textWatcher);
        }

        TextView readSubjectTitle = fragmentView.findViewById(R.id.txt_read_subject);
        // Alert type 1 gives the subject row the read_text title instead.
        if (this.alertType == 1) {
            readSubjectTitle.setText(getString(R.string.read_text));
        }

        int readSubject = presetArgs.getInt("tts_read_subject");
        View readSubjectLayout = fragmentView.findViewById(R.id.lyt_read_subject);
        this.readSubjectCheck = fragmentView.findViewById(R.id.chk_read_subject);
        final CompoundButton sc = this.readSubjectCheck;

        if (sc != null) {
            sc.setChecked(readSubject == 1);
        }

        readSubjectLayout.setOnClickListener(v -> toggleReadSubject(this, v));
        String subjectText = presetArgs.getString("tts_pre_subjecct");
        this.subjectEdit = fragmentView.findViewById(R.id.edt_subject);
        if (this.subjectEdit != null) {
            TextView textView21 = this.subjectEdit;
            textView21.setText(subjectText);
        }

        final EditText subject = this.subjectEdit;
        if (subject != null) {
            subject.addTextChangedListener(this.textWatcher);
        }

        View readBodyLayout = fragmentView.findViewById(R.id.lyt_read_body);
        // Only alertType 0 wires the body checkbox, body text and summary controls. Other types
        // hide those three layouts and leave the fields null.
        if (this.alertType == 0) {
            int readBody = presetArgs.getInt("tts_read_body");
            this.readBodyCheck = fragmentView.findViewById(R.id.chk_read_body);
            CompoundButton readBodyCb = this.readBodyCheck;
            if (readBodyCb != null) {
                readBodyCb.setChecked(readBody == 1);
            }

            readBodyLayout.setOnClickListener(v -> toggleReadBody(this, v));

            View bodySummaryLayout = fragmentView.findViewById(R.id.lyt_body_summary);
            this.bodySummaryCheck = fragmentView.findViewById(R.id.chk_body_summary);
            String bodyText = presetArgs.getString("tts_pre_body");
            this.bodyEdit = fragmentView.findViewById(R.id.edt_body);
            if (this.bodyEdit != null) {
                TextView textView25 = this.bodyEdit;
                textView25.setText(bodyText);
            }

            final EditText bodyEdit = this.bodyEdit;
            if (bodyEdit != null) {
                bodyEdit.addTextChangedListener(this.textWatcher);
            }

            int bodySummary = presetArgs.getInt("tts_body_n");
            CompoundButton bodySummarySwitch = this.bodySummaryCheck;
            if (bodySummarySwitch != null) {
                // Any value other than -1 checks the switch. For example, 256 is checked, -1 is
                // unchecked, and a missing key reads as 0, which is checked.
                bodySummarySwitch.setChecked(bodySummary != -1);
            }

            bodySummaryLayout.setOnClickListener(v -> toggleBodySummary(this, v));
        } else {
            readBodyLayout.setVisibility(View.GONE);
            fragmentView.findViewById(R.id.lyt_body).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.lyt_body_summary).setVisibility(View.GONE);
        }

        String afterText = presetArgs.getString("tts_after");
        this.afterEdit = fragmentView.findViewById(R.id.edt_after);
        if (this.afterEdit != null) {
            TextView textView30 = this.afterEdit;
            textView30.setText(afterText);
        }

        final EditText after = this.afterEdit;
        if (after != null) {
            after.addTextChangedListener(this.textWatcher);
        }

        return fragmentView;
    }
}
