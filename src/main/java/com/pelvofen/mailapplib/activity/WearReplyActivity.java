/*
 * Receives a reply typed on a wearable notification and forwards it as a broadcast, without
 * showing any layout. onCreate reads the notification and info ids from the extras and takes the
 * reply text from the RemoteInput results. It lets ActivityIntents reformat the text, then sends
 * an explicit intent with command id 100 to CommandReceiver and finishes.
 */
package com.pelvofen.mailapplib.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.RemoteInput;

import app.backup.ActivityIntents;

import com.pelvofen.mailapplib.receiver.CommandReceiver;

import app.main.BaseActivity;

import logging.Logger;

import commands.PendingIntentActions;

public final class WearReplyActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int infoId;
		int notificationId;
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Both ids default to -1 when the extras lack them.
				notificationId = extras.getInt("notification_id", -1);
				Logger.info(getLogTag(),
					"WearReplyActivity: info id: " + notificationId);
				infoId = extras.getInt("notification_info_id", -1);
				Logger.info(getLogTag(),
					"WearReplyActivity: info id: " + infoId);
			} else {
				Logger.info(getLogTag(),
					"WearReplyActivity: no extras");
				return;
			}
		} else {
			Logger.info(getLogTag(),
				"WearReplyActivity: no intent");
			return;
		}

		String replyText = getReplyText(intent);
		if (replyText != null) {
			Context applicationContext = getApplicationContext();
			String formatted = ActivityIntents.Companion.formatReplyText(applicationContext, replyText);
			// Keep the original reply when no formatted text is returned
			if (formatted != null) {
				replyText = formatted;
			}
		}
		// With no reply text no broadcast is sent, but the activity still finishes.
		if (replyText != null) {
			sendReplyBroadcast(notificationId, infoId, replyText);
		}
		finish();
	}

	private String getReplyText(Intent intent) {
		// Returns null when there are no RemoteInput results, no "extra_reply" key, or a null
		// value under that key.
		Bundle extras = RemoteInput.getResultsFromIntent(intent);
		if (extras != null && extras.containsKey("extra_reply")) {
			CharSequence s = extras.getCharSequence("extra_reply");
			if (s != null) {
				return s.toString();
			}
		}
		return null;
	}

	private void sendReplyBroadcast(int notificationId, int infoId,
																	String replyText) {
		Log.i(getLogTag(),
			"wear: cmd received on watch");
		Context applicationContext = getApplicationContext();
		String intentActionStr = PendingIntentActions.INSTANCE.getCommandAction(applicationContext);
		Intent commandIntent = new Intent(intentActionStr);
		Context applicationContext1 = getApplicationContext();
		// Setting the component makes the broadcast explicit, so it is delivered to
		// CommandReceiver.
		commandIntent.setComponent(new ComponentName(applicationContext1,
			CommandReceiver.class));
		Context applicationContext2 = getApplicationContext();
		String action = PendingIntentActions.INSTANCE.getCommandAction(applicationContext2);
		commandIntent.setAction(action);
		commandIntent.putExtra("notification_id", notificationId);
		commandIntent.putExtra("notification_info_id", infoId);
		commandIntent.putExtra("string_data", replyText);
		commandIntent.putExtra("cmd_id", 100);
		sendBroadcast(commandIntent);
	}
}
