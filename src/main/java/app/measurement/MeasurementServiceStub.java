package app.measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.Q_2;
import com.google.android.gms.internal.measurement.S_2;
import com.google.android.gms.measurement.internal.H4;
import com.google.android.gms.measurement.internal.d_2;
import com.google.android.gms.measurement.internal.v_2;
import com.google.android.gms.measurement.internal.y4;

import java.util.List;

/**
 * Unpacks incoming transactions by code and forwards their arguments to the MeasurementService
 * methods.
 */
public abstract class MeasurementServiceStub extends Q_2 implements MeasurementService {
   public MeasurementServiceStub() {
      // Interface descriptor passed to the base class; both sides of the interface must use this
      // exact string.
      super("com.google.android.gms.measurement.internal.IMeasurementService");
   }

   @Override
   protected final boolean d(int code, Parcel parcel, Parcel parcel2, int flags) throws RemoteException {
      // Each case reads its arguments in the exact order the caller wrote them. A parcel is read
      // sequentially, so swapping two reads shifts every later value. S_2.c runs after the last
      // read and before the forwarded call.
      switch (code) {
         case 1:
            v_2 eventParcel = (v_2) S_2.a(parcel, v_2.CREATOR);
            H4 eventMetadata = (H4) S_2.a(parcel, H4.CREATOR);
            S_2.c(parcel);
            // If a forwarded method throws, control leaves d before writeNoException, so no reply
            // status is written here.
            logEvent(eventParcel, eventMetadata);
            // writeNoException comes before any result so the reply starts with the status.
            // Results follow it, as in cases 7, 9, 11 and 14 to 17.
            parcel2.writeNoException();
            break;
         case 2:
            y4 userAttribute = (y4) S_2.a(parcel, y4.CREATOR);
            H4 attributeMetadata = (H4) S_2.a(parcel, H4.CREATOR);
            S_2.c(parcel);
            setUserAttribute(userAttribute, attributeMetadata);
            parcel2.writeNoException();
            break;
         case 4:
            H4 initMetadata = (H4) S_2.a(parcel, H4.CREATOR);
            S_2.c(parcel);
            initialize(initMetadata);
            parcel2.writeNoException();
            break;
         case 5:
            v_2 originEventParcel = (v_2) S_2.a(parcel, v_2.CREATOR);
            // The origin and event strings follow the event parcel; this call carries no metadata
            // parcel.
            String origin = parcel.readString();
            String event = parcel.readString();
            S_2.c(parcel);
            logEventWithOrigin(originEventParcel, origin, event);
            parcel2.writeNoException();
            break;
         case 6:
            H4 sessionMetadata = (H4) S_2.a(parcel, H4.CREATOR);
            S_2.c(parcel);
            startAppSession(sessionMetadata);
            parcel2.writeNoException();
            break;
         case 7:
            H4 propertiesMetadata = (H4) S_2.a(parcel, H4.CREATOR);
            boolean userPropertiesFlag = S_2.g(parcel);
            S_2.c(parcel);
            List userProperties = getUserProperties(propertiesMetadata, userPropertiesFlag);
            parcel2.writeNoException();
            parcel2.writeTypedList(userProperties);
            break;
         case 9:
            v_2 processedEventParcel = (v_2) S_2.a(parcel, v_2.CREATOR);
            String appId = parcel.readString();
            S_2.c(parcel);
            byte[] processedEvent = processEvent(processedEventParcel, appId);
            parcel2.writeNoException();
            parcel2.writeByteArray(processedEvent);
            break;
         case 10:
            // The long is read first, then the origin, event and parameters strings; this call has
            // no parcel objects.
            long timestamp = parcel.readLong();
            String timestampOrigin = parcel.readString();
            String timestampEvent = parcel.readString();
            String parameters = parcel.readString();
            S_2.c(parcel);
            logEventWithTimestamp(timestamp, timestampOrigin, timestampEvent, parameters);
            parcel2.writeNoException();
            break;
         case 11:
            H4 instanceIdMetadata = (H4) S_2.a(parcel, H4.CREATOR);
            S_2.c(parcel);
            String appInstanceId = getAppInstanceId(instanceIdMetadata);
            parcel2.writeNoException();
            parcel2.writeString(appInstanceId);
            break;
         case 12:
            d_2 conditionalProperty = (d_2) S_2.a(parcel, d_2.CREATOR);
            H4 conditionalMetadata = (H4) S_2.a(parcel, H4.CREATOR);
            S_2.c(parcel);
            setConditionalUserProperty(conditionalProperty, conditionalMetadata);
            parcel2.writeNoException();
            break;
         case 13:
            d_2 deletedProperty = (d_2) S_2.a(parcel, d_2.CREATOR);
            S_2.c(parcel);
            deleteConditionalUserProperty(deletedProperty);
            parcel2.writeNoException();
            break;
         case 14:
            String attributeOrigin = parcel.readString();
            String attributeNamespace = parcel.readString();
            boolean attributeFlag = S_2.g(parcel);
            // Here the metadata comes last, after the two strings and the flag, unlike cases 1, 2
            // and 7.
            H4 queryMetadata = (H4) S_2.a(parcel, H4.CREATOR);
            S_2.c(parcel);
            List userAttributes = queryUserAttributes(attributeOrigin, attributeNamespace, attributeFlag, queryMetadata);
            parcel2.writeNoException();
            parcel2.writeTypedList(userAttributes);
            break;
         case 15:
            String propertiesAppId = parcel.readString();
            String propertiesOrigin = parcel.readString();
            String propertiesNamespace = parcel.readString();
            boolean propertiesFlag = S_2.g(parcel);
            S_2.c(parcel);
            List queriedProperties = queryUserProperties(propertiesAppId, propertiesOrigin, propertiesNamespace, propertiesFlag);
            parcel2.writeNoException();
            parcel2.writeTypedList(queriedProperties);
            break;
         case 16:
            String conditionalOrigin = parcel.readString();
            String conditionalEvent = parcel.readString();
            H4 conditionalPropsMetadata = (H4) S_2.a(parcel, H4.CREATOR);
            S_2.c(parcel);
            List conditionalUserProperties = getConditionalUserProperties(conditionalOrigin, conditionalEvent, conditionalPropsMetadata);
            parcel2.writeNoException();
            parcel2.writeTypedList(conditionalUserProperties);
            break;
         case 17:
            String queryAppId = parcel.readString();
            String queryOrigin = parcel.readString();
            String queryEvent = parcel.readString();
            S_2.c(parcel);
            List queriedConditionalProperties = queryConditionalUserProperties(queryAppId, queryOrigin, queryEvent);
            parcel2.writeNoException();
            parcel2.writeTypedList(queriedConditionalProperties);
            break;
         case 18:
            H4 launchMetadata = (H4) S_2.a(parcel, H4.CREATOR);
            S_2.c(parcel);
            onAppLaunch(launchMetadata);
            parcel2.writeNoException();
            break;
         case 19:
            Bundle bundle = (Bundle) S_2.a(parcel, Bundle.CREATOR);
            H4 defaultsMetadata = (H4) S_2.a(parcel, H4.CREATOR);
            S_2.c(parcel);
            setDefaultEventParameters(bundle, defaultsMetadata);
            parcel2.writeNoException();
            break;
         case 20:
            H4 resetMetadata = (H4) S_2.a(parcel, H4.CREATOR);
            S_2.c(parcel);
            resetAppData(resetMetadata);
            parcel2.writeNoException();
            break;
         default:
            // Codes 3 and 8, and any code not listed, are not handled and return false; every
            // handled code returns true.
            return false;
      }
      return true;
   }
}
