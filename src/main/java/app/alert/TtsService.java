package app.alert;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The playback interface of the mail service: MailAppService returns AlertSoundManager's binder
 * from onBind, and the sound, speech and recording screens call it through that binder. Written
 * the way AIDL writes an interface, so a caller in another process gets a proxy that sends each
 * call as a transaction.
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

    /** The service side: implements the calls and answers the transactions of a proxy. */
    abstract class Stub extends Binder implements TtsService {
        private static final String DESCRIPTOR = "app.alert.TtsService";
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setSoundEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_playSound = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isSoundPlaying = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service itself when bound in the same process, otherwise a proxy; null for null. */
        public static TtsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof TtsService) {
                return (TtsService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_stop || code > TRANSACTION_isSoundPlaying) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_stop:
                    stop();
                    reply.writeNoException();
                    break;
                case TRANSACTION_setSoundEnabled:
                    setSoundEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_playSound: {
                    String soundFile = data.readString();
                    int type = data.readInt();
                    boolean forceVolume = data.readInt() != 0;
                    int streamType = data.readInt();
                    boolean result = playSound(soundFile, type, forceVolume, streamType);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_speak: {
                    String text = data.readString();
                    int speedIndex = data.readInt();
                    int periodPosition = data.readInt();
                    int priority = data.readInt();
                    speak(text, speedIndex, periodPosition, priority);
                    reply.writeNoException();
                    break;
                }
                default: {
                    boolean result = isSoundPlaying();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
            }
            return true;
        }

        /** The caller side in another process: each call becomes a transaction on the binder. */
        private static final class Proxy implements TtsService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void stop() throws RemoteException {
                call(TRANSACTION_stop, Parcel.obtain());
            }

            @Override
            public void setSoundEnabled(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(enable ? 1 : 0);
                send(TRANSACTION_setSoundEnabled, data);
            }

            @Override
            public boolean playSound(String soundFile, int type, boolean forceVolume, int streamType) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(soundFile);
                data.writeInt(type);
                data.writeInt(forceVolume ? 1 : 0);
                data.writeInt(streamType);
                return send(TRANSACTION_playSound, data) != 0;
            }

            @Override
            public void speak(String text, int speedIndex, int periodPosition, int priority) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(text);
                data.writeInt(speedIndex);
                data.writeInt(periodPosition);
                data.writeInt(priority);
                send(TRANSACTION_speak, data);
            }

            @Override
            public boolean isSoundPlaying() throws RemoteException {
                return call(TRANSACTION_isSoundPlaying, Parcel.obtain()) != 0;
            }

            /** A call without arguments. */
            private int call(int code, Parcel data) throws RemoteException {
                data.writeInterfaceToken(DESCRIPTOR);
                return send(code, data);
            }

            /** Sends the transaction and returns the int result, 0 for calls that have none. */
            private int send(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.dataAvail() >= 4 ? reply.readInt() : 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
