/*
 * Declares the operations that MeasurementServiceStub.dispatchTransaction calls after decoding a
 * transaction, one method for each code it handles. Extending IInterface means an implementation
 * also has to supply asBinder.
 */
package app.measurement;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.AppMetadata;
import com.google.android.gms.measurement.internal.ConditionalUserPropertyParcel;
import com.google.android.gms.measurement.internal.EventParcel;
import com.google.android.gms.measurement.internal.UserAttributeParcel;

import java.util.List;

/**
 * One method per transaction code in MeasurementServiceStub.dispatchTransaction. Parameter order matches the order
 * each argument is read from the parcel.
 */
public interface MeasurementService extends IInterface {

   void setUserAttribute(UserAttributeParcel userAttributeParcel, AppMetadata metadataParcel) throws RemoteException;

   void setDefaultEventParameters(Bundle bundle, AppMetadata metadataParcel) throws RemoteException;

   void logEvent(EventParcel eventParcel, AppMetadata metadataParcel) throws RemoteException;

   /**
    * Code 10: the arguments arrive as one long followed by three strings.
    */
   void logEventWithTimestamp(long timestamp, String origin, String event, String parameters) throws RemoteException;

   /**
    * Code 5. This method, getUserProperties and deleteConditionalUserProperty do not declare
    * RemoteException, so their implementations cannot throw it.
    */
   void logEventWithOrigin(EventParcel eventParcel, String origin, String event);

   /**
    * Code 9: the returned array is written to the reply after the no-exception header.
    */
   byte[] processEvent(EventParcel eventParcel, String appId) throws RemoteException;

   /**
    * Code 7: the list is written with writeTypedList, so its elements must be Parcelable.
    */
   List getUserProperties(AppMetadata metadataParcel, boolean bl);

   List queryUserAttributes(String origin, String namespace, boolean bl, AppMetadata metadataParcel) throws RemoteException;

   List queryUserProperties(String appId, String origin, String namespace, boolean bl) throws RemoteException;

   void setConditionalUserProperty(ConditionalUserPropertyParcel conditionalPropertyParcel, AppMetadata metadataParcel) throws RemoteException;

   void deleteConditionalUserProperty(ConditionalUserPropertyParcel conditionalPropertyParcel);

   List getConditionalUserProperties(String origin, String event, AppMetadata metadataParcel) throws RemoteException;

   List queryConditionalUserProperties(String appId, String origin, String event) throws RemoteException;

   String getAppInstanceId(AppMetadata metadataParcel) throws RemoteException;

   void initialize(AppMetadata metadataParcel) throws RemoteException;

   void onAppLaunch(AppMetadata metadataParcel) throws RemoteException;

   void startAppSession(AppMetadata metadataParcel) throws RemoteException;

   void resetAppData(AppMetadata metadataParcel) throws RemoteException;
}
