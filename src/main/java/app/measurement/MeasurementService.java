package app.measurement;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.H4;
import com.google.android.gms.measurement.internal.d_2;
import com.google.android.gms.measurement.internal.v_2;
import com.google.android.gms.measurement.internal.y4;

import java.util.List;

/**
 * One method per transaction code in MeasurementServiceStub.d. Parameter order matches the order
 * each argument is read from the parcel.
 */
public interface MeasurementService extends IInterface {

   void setUserAttribute(y4 userAttributeParcel, H4 metadataParcel) throws RemoteException;

   void setDefaultEventParameters(Bundle bundle, H4 metadataParcel) throws RemoteException;

   void logEvent(v_2 eventParcel, H4 metadataParcel) throws RemoteException;

   void logEventWithTimestamp(long timestamp, String origin, String event, String parameters) throws RemoteException;

   /**
    * This declares no RemoteException, unlike most methods here, so implementations cannot throw
    * it. The same holds for getUserProperties and deleteConditionalUserProperty.
    */
   void logEventWithOrigin(v_2 eventParcel, String origin, String event);

   /**
    * The returned byte array is written back as the reply of code 9.
    */
   byte[] processEvent(v_2 eventParcel, String appId) throws RemoteException;

   List getUserProperties(H4 metadataParcel, boolean bl);

   List queryUserAttributes(String origin, String namespace, boolean bl, H4 metadataParcel) throws RemoteException;

   List queryUserProperties(String appId, String origin, String namespace, boolean bl) throws RemoteException;

   void setConditionalUserProperty(d_2 conditionalPropertyParcel, H4 metadataParcel) throws RemoteException;

   void deleteConditionalUserProperty(d_2 conditionalPropertyParcel);

   List getConditionalUserProperties(String origin, String event, H4 metadataParcel) throws RemoteException;

   List queryConditionalUserProperties(String appId, String origin, String event) throws RemoteException;

   String getAppInstanceId(H4 metadataParcel) throws RemoteException;

   void initialize(H4 metadataParcel) throws RemoteException;

   void onAppLaunch(H4 metadataParcel) throws RemoteException;

   void startAppSession(H4 metadataParcel) throws RemoteException;

   void resetAppData(H4 metadataParcel) throws RemoteException;
}
