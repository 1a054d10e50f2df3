/*
 * Registers for PebbleKit data-log entries of one watch app, chosen by the UUID passed to the base
 * receiver.
 */
package pebble;

import com.getpebble.android.kit.PebbleKit;

import java.util.UUID;

public final class LogReceiver extends PebbleKit.PebbleDataLogReceiver {
    LogReceiver(UUID uuid) {
        super(uuid);
    }
}
