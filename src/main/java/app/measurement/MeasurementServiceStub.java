/*
 * Receives binder transactions for the measurement service interface and turns each into a call on
 * an abstract MeasurementService method that a subclass implements. The constructor passes the
 * interface descriptor string to IPmInterfaceStub; dispatchTransaction then switches on the
 * transaction code, reads that method's arguments from the request parcel, calls the method and
 * writes the reply. Each handled case writes the no-exception header to the reply before any
 * result, and codes without a case return false with nothing written.
 */
package app.measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.IPmInterfaceStub;
import ipc.ParcelHelper;
import com.google.android.gms.measurement.internal.AppMetadata;
import com.google.android.gms.measurement.internal.ConditionalUserPropertyParcel;
import com.google.android.gms.measurement.internal.EventParcel;
import com.google.android.gms.measurement.internal.UserAttributeParcel;

import java.util.List;

public abstract class MeasurementServiceStub extends IPmInterfaceStub implements MeasurementService {
   public MeasurementServiceStub() {
      super("com.google.android.gms.measurement.internal.IMeasurementService");
   }

   /**
    * parcel is the request and parcel2 the reply; flags is never read. Eighteen codes are handled,
    * one for each MeasurementService method.
    */
   @Override
   protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel parcel2, int flags) throws RemoteException {
      // Each case reads its arguments in the exact order the caller wrote them. A parcel is read
      // sequentially, so swapping two reads shifts every later value. ParcelHelper.enforceNoDataAvail runs after the last
      // read and before the forwarded call.
      switch (code) {
         // Request layout: an EventParcel, then AppMetadata. Case 2 reads the same shape with a
         // UserAttributeParcel first, so the two differ only in the first parcelable's creator.
         case 1:
            EventParcel eventParcel = (EventParcel) ParcelHelper.readParcelable(parcel, EventParcel.CREATOR);
            AppMetadata eventMetadata = (AppMetadata) ParcelHelper.readParcelable(parcel, AppMetadata.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            // If a forwarded method throws, control leaves dispatchTransaction before writeNoException, so no reply
            // status is written here.
            logEvent(eventParcel, eventMetadata);
            // Void cases write only this header to the reply.
            parcel2.writeNoException();
            break;
         case 2:
            UserAttributeParcel userAttribute = (UserAttributeParcel) ParcelHelper.readParcelable(parcel, UserAttributeParcel.CREATOR);
            AppMetadata attributeMetadata = (AppMetadata) ParcelHelper.readParcelable(parcel, AppMetadata.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            setUserAttribute(userAttribute, attributeMetadata);
            parcel2.writeNoException();
            break;
         case 4:
            AppMetadata initMetadata = (AppMetadata) ParcelHelper.readParcelable(parcel, AppMetadata.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            initialize(initMetadata);
            parcel2.writeNoException();
            break;
         case 5:
            // The two strings follow the EventParcel, so the event name is the third value read,
            // after the parcel and the origin.
            EventParcel originEventParcel = (EventParcel) ParcelHelper.readParcelable(parcel, EventParcel.CREATOR);
            String origin = parcel.readString();
            String event = parcel.readString();
            ParcelHelper.enforceNoDataAvail(parcel);
            logEventWithOrigin(originEventParcel, origin, event);
            parcel2.writeNoException();
            break;
         case 6:
            AppMetadata sessionMetadata = (AppMetadata) ParcelHelper.readParcelable(parcel, AppMetadata.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            startAppSession(sessionMetadata);
            parcel2.writeNoException();
            break;
         case 7:
            AppMetadata propertiesMetadata = (AppMetadata) ParcelHelper.readParcelable(parcel, AppMetadata.CREATOR);
            // The boolean comes after the metadata here, while case 14 reads its boolean before
            // the metadata; each case's order must match its own writer.
            boolean userPropertiesFlag = ParcelHelper.readBoolean(parcel);
            ParcelHelper.enforceNoDataAvail(parcel);
            List userProperties = getUserProperties(propertiesMetadata, userPropertiesFlag);
            parcel2.writeNoException();
            // The list follows the exception header, so the caller has to read that header before
            // it can read the list.
            parcel2.writeTypedList(userProperties);
            break;
         case 9:
            EventParcel processedEventParcel = (EventParcel) ParcelHelper.readParcelable(parcel, EventParcel.CREATOR);
            String appId = parcel.readString();
            ParcelHelper.enforceNoDataAvail(parcel);
            byte[] processedEvent = processEvent(processedEventParcel, appId);
            parcel2.writeNoException();
            // writeByteArray stores a length before the bytes and records a null array as a null
            // marker, so a null result from processEvent still produces a reply.
            parcel2.writeByteArray(processedEvent);
            break;
         case 10:
            // Case 10 starts with a long, the only 8-byte value read in this switch; a request
            // written as timestamp, origin, event, parameters is read back in that same order.
            long timestamp = parcel.readLong();
            String timestampOrigin = parcel.readString();
            String timestampEvent = parcel.readString();
            String parameters = parcel.readString();
            ParcelHelper.enforceNoDataAvail(parcel);
            logEventWithTimestamp(timestamp, timestampOrigin, timestampEvent, parameters);
            parcel2.writeNoException();
            break;
         case 11:
            AppMetadata instanceIdMetadata = (AppMetadata) ParcelHelper.readParcelable(parcel, AppMetadata.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            String appInstanceId = getAppInstanceId(instanceIdMetadata);
            parcel2.writeNoException();
            // writeString accepts null, so a null instance id is sent as a null string rather than
            // failing.
            parcel2.writeString(appInstanceId);
            break;
         case 12:
            ConditionalUserPropertyParcel conditionalProperty = (ConditionalUserPropertyParcel) ParcelHelper.readParcelable(parcel, ConditionalUserPropertyParcel.CREATOR);
            AppMetadata conditionalMetadata = (AppMetadata) ParcelHelper.readParcelable(parcel, AppMetadata.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            setConditionalUserProperty(conditionalProperty, conditionalMetadata);
            parcel2.writeNoException();
            break;
         case 13:
            // Unlike case 12, this case reads no AppMetadata, matching the single parameter of
            // deleteConditionalUserProperty.
            ConditionalUserPropertyParcel deletedProperty = (ConditionalUserPropertyParcel) ParcelHelper.readParcelable(parcel, ConditionalUserPropertyParcel.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            deleteConditionalUserProperty(deletedProperty);
            parcel2.writeNoException();
            break;
         case 14:
            String attributeOrigin = parcel.readString();
            String attributeNamespace = parcel.readString();
            // The order is origin, namespace, boolean, then metadata last; reading the metadata
            // first would parse the string data as a parcelable.
            boolean attributeFlag = ParcelHelper.readBoolean(parcel);
            AppMetadata queryMetadata = (AppMetadata) ParcelHelper.readParcelable(parcel, AppMetadata.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            List userAttributes = queryUserAttributes(attributeOrigin, attributeNamespace, attributeFlag, queryMetadata);
            parcel2.writeNoException();
            parcel2.writeTypedList(userAttributes);
            break;
         case 15:
            // Case 15 reads an app id string ahead of origin and namespace instead of taking
            // AppMetadata, and its boolean is the last value.
            String propertiesAppId = parcel.readString();
            String propertiesOrigin = parcel.readString();
            String propertiesNamespace = parcel.readString();
            boolean propertiesFlag = ParcelHelper.readBoolean(parcel);
            ParcelHelper.enforceNoDataAvail(parcel);
            List queriedProperties = queryUserProperties(propertiesAppId, propertiesOrigin, propertiesNamespace, propertiesFlag);
            parcel2.writeNoException();
            parcel2.writeTypedList(queriedProperties);
            break;
         case 16:
            String conditionalOrigin = parcel.readString();
            String conditionalEvent = parcel.readString();
            // As in case 14, both strings come before the metadata.
            AppMetadata conditionalPropsMetadata = (AppMetadata) ParcelHelper.readParcelable(parcel, AppMetadata.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            List conditionalUserProperties = getConditionalUserProperties(conditionalOrigin, conditionalEvent, conditionalPropsMetadata);
            parcel2.writeNoException();
            parcel2.writeTypedList(conditionalUserProperties);
            break;
         case 17:
            String queryAppId = parcel.readString();
            String queryOrigin = parcel.readString();
            String queryEvent = parcel.readString();
            ParcelHelper.enforceNoDataAvail(parcel);
            List queriedConditionalProperties = queryConditionalUserProperties(queryAppId, queryOrigin, queryEvent);
            parcel2.writeNoException();
            parcel2.writeTypedList(queriedConditionalProperties);
            break;
         case 18:
            AppMetadata launchMetadata = (AppMetadata) ParcelHelper.readParcelable(parcel, AppMetadata.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onAppLaunch(launchMetadata);
            parcel2.writeNoException();
            break;
         case 19:
            // The Bundle is read through the same helper as the typed parcels, using
            // Bundle.CREATOR, and the metadata follows it.
            Bundle bundle = (Bundle) ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            AppMetadata defaultsMetadata = (AppMetadata) ParcelHelper.readParcelable(parcel, AppMetadata.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            setDefaultEventParameters(bundle, defaultsMetadata);
            parcel2.writeNoException();
            break;
         case 20:
            AppMetadata resetMetadata = (AppMetadata) ParcelHelper.readParcelable(parcel, AppMetadata.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            resetAppData(resetMetadata);
            parcel2.writeNoException();
            break;
         // Unhandled codes, including 3 and 8 inside the range 1 to 20, return false without
         // reading the request or writing the reply.
         default:
            return false;
      }
      // Reached only after a handled case, whose reply has already been written.
      return true;
   }
}
