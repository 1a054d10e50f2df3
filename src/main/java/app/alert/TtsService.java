package app.alert;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The playback interface of the mail service: MailAppService returns AlertSoundManager's binder
 * from onBind, and the sound, speech and recording screens call it through that binder. The
 * service is not exported and runs in the app's process, so callers get the service itself.
 */
public interface TtsService extends IInterface {
    /** Stops a preview sound or speech started through this interface. */
    void stop() throws RemoteException;

    /** false keeps alerts from playing (e.g. while recording), true lets them play again. */
    void setSoundEnabled(boolean enable) throws RemoteException;

    /**
     * Plays a sound: type 8 a bundled sound, 16 a file, 64 a sound uri. With forceVolume a stream
     * below half volume is raised for the sound. false when the stream can't play.
     */
    boolean playSound(String soundFile, int type, boolean forceVolume, int streamType) throws RemoteException;

    /** Speaks text with the speed, pause and pitch steps (-2..2) of the speech settings. */
    void speak(String text, int speedIndex, int periodPosition, int priority) throws RemoteException;

    /** true while a sound or speech is playing. */
    boolean isSoundPlaying() throws RemoteException;

    /** The service side: the binder hands callers the service itself. */
    abstract class Stub extends Binder implements TtsService {
        private static final String DESCRIPTOR = "app.alert.TtsService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder; null for null. */
        public static TtsService asInterface(IBinder binder) {
            return binder == null ? null : (TtsService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
