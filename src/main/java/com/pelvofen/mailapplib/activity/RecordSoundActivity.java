/*
 * Records microphone audio to a temporary file, plays it back through a bound TtsService, and
 * saves it under a user-given name in the user sounds directory. On save it returns the display
 * name and path to the caller. onRecord switches recordState between idle and recording, calling
 * startRecording or stopRecording and changing the button images; playback is refused while
 * recording. The service is bound in onResume and unbound in onPause, and the connection sets the
 * service field, so that field can be null. Alert sounds are turned off while recording, and the
 * recording path survives recreation through the saved instance state.
 */
package com.pelvofen.mailapplib.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.alert.TtsService;
import app.backup.ActivityIntents;
import app.main.BaseActivity;
import util.FileUtils;
import logging.Logger;
import app.util.Toaster;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.service.mail.MailAppService;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class RecordSoundActivity extends BaseActivity {

    /**
     * Log tag built from the fully qualified class name.
     */
    private static final String TAG5 = RecordSoundActivity.class.getName();

    /**
     * Absolute path of the temporary file of the latest recording, replaced on each start; null or
     * empty means nothing has been recorded yet.
     */
    private String fileName;
    private ImageView playButton;
    private ImageView recordButton;
    // 1 while idle, 0 while recording
    private int recordState;

    /**
     * Remote interface set by serviceConnection, null until the bind completes and again after a
     * disconnect.
     */
    private TtsService service;

    /**
     * Non-null only from startRecording until the next stopRecording.
     */
    private MediaRecorder recorder;
    /**
     * The message dialog last shown, kept so it can be dismissed before another is shown, on state
     * save or on destroy.
     */
    private Dialog dialog;


    public RecordSoundActivity() {
        this.recordState = 1;
    }

    private void closeActivity() {
        this.finish();
    }

    private void handlePermissionResult(int[] grantResults) {
        // XOR with true negates the test, so this is true only for a non-empty array; an empty
        // result counts as a denial and closes the screen.
        boolean hasGrantResults = grantResults.length == 0 ^ true;

        if (hasGrantResults && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG5, "granted");
        } else {
            Toaster.show(this, this.getString(R.string.permission_denied), Toast.LENGTH_SHORT);
            this.finish();
        }

    }

    /**
     * Checks in order that a sounds directory exists, that something was recorded and that a name
     * was typed; each failure shows a message and leaves the screen open.
     */
    private void saveRecording() {
        Context ctx = this.getApplicationContext();
        // An empty directory path is taken to mean no external storage.
        if (TextUtils.isEmpty(ActivityIntents.StorageHelper.userSoundsDir(ctx))) {
            Toaster.show(this, this.getString(R.string.no_external_storage), Toast.LENGTH_SHORT);
            Logger.warn(TAG5, "No external storage -- cannot record");
        } else {
            String soundName = ((EditText) this.findViewById(R.id.edt_recording_name)).getText().toString();
            if (TextUtils.isEmpty(fileName)) {
                this.showMessageDialog(R.string.dlg_no_recording_title, R.string.dlg_no_recording_msg);

            } else if (TextUtils.isEmpty(soundName)) {
                this.showMessageDialog(R.string.dlg_missing_file_name_title, R.string.dlg_missing_file_name_msg);
            } else {
                Context context = this.getApplicationContext();
                // The typed name is used as the file name unchanged, with no extension added; with
                // directory D and name "door" the path is "D/door".
                String newPath = ActivityIntents.StorageHelper.userSoundsDir(context) + "/" + soundName;
                // A recording still running is ended first, so the whole of it is moved.
                this.stopRecording();
                this.moveRecordingTo(newPath);
                Intent responseIntent = new Intent();
                Bundle extras = new Bundle();
                extras.putString("display_name", soundName);
                extras.putString("path", newPath);
                responseIntent.putExtras(extras);
                // -1 is Activity.RESULT_OK, so the caller reads the extras "display_name" and
                // "path".
                this.setResult(-1, responseIntent);
                this.finish();
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // Restoring the path lets a recording made before recreation still be played or saved.
        fileName = savedInstanceState.getString("mFileName");
    }

    /**
     * MediaRecorder is configured in the order it requires, source, output format, encoder and
     * output file, and only then prepared and started; failures are printed and not reported to
     * the user.
     */
    private void startRecording() {
        Context context = this.getApplicationContext();
        if (TextUtils.isEmpty(ActivityIntents.StorageHelper.userSoundsDir(context))) {
            Toaster.show(this, this.getString(R.string.no_external_storage), Toast.LENGTH_SHORT);
            Logger.warn(TAG5, "No external storage -- cannot record");
        } else {
            recorder = new MediaRecorder();

            try {
                // Alert sounds are off while recording, so none ends up in the recording.
                // stopRecording, the error listener and onPause turn them on again.
                if (service != null) {
                    service.setSoundEnabled(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            recorder.setAudioSource(1);
            recorder.setOutputFormat(1);
            recorder.setAudioEncoder(1);

            try {
                // The temporary file goes in the default temp directory, and its path replaces
                // fileName before recording starts.
                File outputFile = File.createTempFile("temp", ".dat");
                fileName = outputFile.getAbsoluteFile().toString();
                recorder.setOutputFile(fileName);

                // Turns alert sounds back on if the recorder reports an error.
                recorder.setOnErrorListener((rec, what, extra) -> {
                    try {
                        service.setSoundEnabled(true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                });

                recorder.setOnInfoListener(null);

                try {
                    recorder.prepare();
                    recorder.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void saveState(Bundle outState) {
        outState.putString("mFileName", fileName);
    }

    /**
     * Dismisses any earlier dialog first so the field tracks one dialog only; the OK button
     * dismisses the dialog and clears the field.
     */
    private void showMessageDialog(int title, int msg) {
        dismissDialogs();
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(title));
        alertDialog.setMessage(getString(msg));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {

            dialog.dismiss();
            this.dialog = null;
        });

        alertDialog.show();
        dialog = alertDialog;
    }

    /**
     * Safe to call when no recording is running, since the recorder is released only if present;
     * it re-enables alert sounds whenever the service is bound.
     */
    private void stopRecording() {

        if (recorder != null) {
            // Releasing frees the microphone and drops the recorder, so each recording needs a new
            // MediaRecorder.
            recorder.release();
            recorder = null;
        }

        try {
            if (service != null) {
                service.setSoundEnabled(true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates missing parent directories first; if that fails nothing is moved and no message is
     * shown. An IOException from the move shows a generic error toast.
     */
    private void moveRecordingTo(String path) {
        File inFile = new File(fileName);
        File outFile = new File(path);


        try {
            File parent = outFile.getParentFile();
            boolean isOK = parent.exists() ? true : parent.mkdirs();
            if (isOK) {
                FileUtils.INSTANCE.move(inFile, outFile);
                // Removes the temporary file if the move left it in place; a failed delete is only
                // logged.
                if (inFile.exists() && !inFile.delete()) {
                    Log.e(TAG5, "cannot delete temp file");
                }
            }
        } catch (IOException e) {
            Toaster.INSTANCE.showError(this);
        }

    }

    /**
     * Exceptions from dismissing, for example when the dialog's window is gone, are printed and
     * ignored; the field itself is not cleared here.
     */
    private void dismissDialogs() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_sound);
        this.playButton = this.findViewById(R.id.img_play);
        this.recordButton = this.findViewById(R.id.img_record);
        this.getWindow().setSoftInputMode(5);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.record);
        if (savedInstanceState != null) {
            this.restoreState(savedInstanceState);
        }

        // The permission is requested as soon as the screen opens, with request code 128, and
        // onRequestPermissionsResult matches on that code.
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            String[] perms = new String[]{Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(this, perms, 128);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.activity_record, menu);
        return true;
    }

    public void onDestroy() {
        this.dismissDialogs();
        // A recording still running when the screen goes frees the microphone.
        this.stopRecording();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem mi) {
        int id = mi.getItemId();
        // The up arrow closes the screen without setting a result.
        if (id == android.R.id.home) {
            this.closeActivity();
            return true;
        } else if (id == R.id.menu_save) {
            this.saveRecording();
            return true;
        } else {
            return super.onOptionsItemSelected(mi);
        }
    }

    /**
     * Stops playback, unbinds, then re-enables alert sounds; the separate try blocks let sounds be
     * re-enabled even if stopping or unbinding throws.
     */
    public void onPause() {
        super.onPause();

        try {
            if (service != null && service.isSoundPlaying()) {
                service.stop();
            }

            if (service != null) {
                this.unbindService(this.serviceConnection);
            }
        } catch (Exception e) {
            Log.e(TAG5, e.toString());
        }

        try {
            if (service != null) {
                service.setSoundEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Plays the last recording through the service, but not while recordState is 0.
     */
    public final void onPlay(@NotNull View view) {
        String tag = TAG5;
        String message = "onPlay(): called: " + view.getId();
        Log.i(tag, message);
        if (this.recordState == 0) {
            tag = TAG5;
            message = "onPlay(): play disabled: recording";
            Log.i(tag, message);
        } else if (this.service == null || TextUtils.isEmpty(this.fileName)) {
            // Nothing recorded yet, or the service is not bound yet: nothing to play.
            Log.i(TAG5, "onPlay(): nothing to play");
        } else {
            try {
                service.playSound(this.fileName, 16, true, 3);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * From idle (1) it checks the permission, starts recording, shows the disabled play and stop
     * images, and stores 0; otherwise it stops, restores the play and record images, and stores 1.
     */
    public final void onRecord(@NotNull View view) {
        String tag = TAG5;
        String message = "onRecord(): called: " + view.getId();
        Log.i(tag, message);
        int state = this.recordState;
        byte newState = 1;
        if (state == 1) {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            // The early return below skips the final assignment, so a denied permission leaves
            // recordState at idle.
            newState = 0;
            // 0 is PackageManager.PERMISSION_GRANTED.
            if (permission != 0) {
                Toaster.show(this, this.getString(R.string.permission_denied), Toast.LENGTH_SHORT);
                return;
            }

            this.startRecording();
            ImageView button = this.playButton;
            button.setImageResource(R.drawable.play_disabled);
            button = this.recordButton;
            button.setImageResource(R.drawable.stop);
        } else {
            this.stopRecording();
            ImageView button = this.playButton;
            button.setImageResource(R.drawable.play);
            button = this.recordButton;
            button.setImageResource(R.drawable.record);
        }

        this.recordState = newState;
    }

    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        switch (requestCode) {
            // Only the request made in onCreate uses 128; any other code is logged and ignored.
            case 128:
                handlePermissionResult(grantResults);
                break;
            default:
                String tag = TAG5;
                String message = "unexpected result";
                Log.d(tag, message);
        }
    }

    /**
     * Binds on every resume to pair with the unbind in onPause; the service field is filled later
     * by the connection callback, so it is still unset right after this call.
     */
    public void onResume() {
        super.onResume();

        try {
            Intent intent = new Intent(this, MailAppService.class);
            boolean val = this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            if (!val) {
                Log.e(TAG5, "Cannot bind to service");
            }
        } catch (Exception e) {
            Log.e(TAG5, "Cannot bind to service");
        }

    }

    /**
     * Dismissing the dialog before saving keeps it from leaking across recreation; the recording
     * path is saved under the key restoreState reads.
     */
    public void onSaveInstanceState(@NotNull Bundle outState) {
        this.dismissDialogs();
        this.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(@NotNull Menu menu) {
        // Leaves the inflated menu unchanged and always shows it.
        return true;
    }

    private final ServiceConnection serviceConnection;

    {
        // Instance initializer; asInterface wraps the returned binder as a TtsService so its
        // methods can be called from the activity.
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(@NotNull ComponentName className, @NotNull IBinder service) {
                RecordSoundActivity.this.service = TtsService.Stub.asInterface(service);
            }

            public void onServiceDisconnected(@NotNull ComponentName className) {
                RecordSoundActivity.this.service = null;
            }
        };
    }

    public static final RecordSoundActivity.Companion Companion = new RecordSoundActivity.Companion();

    /**
     * Holds nothing; its private constructor leaves the static field above as its only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
