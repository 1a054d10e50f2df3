/*
 * Requests a set of runtime permissions through the AndroidX activity-result API. createIntent
 * builds the request intent carrying the permission names. getSynchronousResult lets the launcher
 * skip the request when the input is empty or every permission is already granted. parseResult
 * turns the returned names and grant codes into a map from permission to Boolean. The Object-typed
 * overrides cast to String[] and delegate to the typed methods.
 */
package contracts;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import android.content.Context;
import android.content.Intent;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An [ActivityResultContract] to request permissions.
 *
 * The input is a [String] array of permissions and the output is a [Map] of permission to
 * [Boolean] where `true` indicates the permission was granted and `false` indicates it was not.
 */
public  final class RequestMultiplePermissionsContract extends ActivityResultContract {
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

   public Intent buildRequestIntent(Context context, String [] input) {

      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");

      return Companion.createIntent(input);
   }

   public SynchronousResult checkSelfPermissions(Context context, String[] input) {

      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");

      // With no permissions the result is an immediate empty map, and no request is launched.
      if (input.length == 0) {
         return new SynchronousResult(MapsKt.emptyMap());
      }

      // No synchronous result unless every permission is already granted
      for (String permission : input) {
         // Zero is PackageManager.PERMISSION_GRANTED. Returning null gives no synchronous result,
         // so the launcher goes on to start the request intent.
         if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != 0) {
            return null;
         }
      }

      // The map is sized from the input count but never below 16. LinkedHashMap keeps the input
      // order, and a repeated permission collapses into one entry.
      int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
      Map map = new LinkedHashMap(capacity);
      for (String permission : input) {
         Pair pair = TuplesKt.to(permission, Boolean.TRUE);
         map.put(pair.getFirst(), pair.getSecond());
      }
      return new SynchronousResult(map);
   }

   @Override
   public Map parseResult(int resultCode, Intent intent) {

      // -1 is Activity.RESULT_OK. Any other result code, like a missing intent or a missing extra,
      // yields an empty map.
      if (resultCode != -1) {

         return MapsKt.emptyMap();

      } else if (intent == null) {

         return MapsKt.emptyMap();

      } else {

         String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
         int[] intArrayExtra =intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");

         if (intArrayExtra != null && stringArrayExtra != null) {

            Collection grantState = new ArrayList(intArrayExtra.length);

            for (int result : intArrayExtra) {
               // A grant code of 0 maps to true and any other code to false.
               grantState.add(result == 0);
            }

            // zip pairs names and results by position and stops at the shorter list, and toMap
            // keeps the last value for a repeated name. Example: names [A, B] with codes [0, -1]
            // gives {A=true, B=false}.
            return MapsKt.toMap(CollectionsKt.zip(ArraysKt.toList(stringArrayExtra), grantState));

         } else {

            return MapsKt.emptyMap();
         }
      }
   }

   @Override
   public Intent createIntent(Context context, Object o) {
      return buildRequestIntent( context,(String[]) o);
   }

   @Override
   public SynchronousResult getSynchronousResult(Context context, Object o) {
      return checkSelfPermissions(context,(String[]) o);
   }

   public static final class Companion {
      private Companion() {
      }

      public final Intent createIntent(String[] input) {

         Intrinsics.checkNotNullParameter(input, "input");

         // The names are stored under the same extra key that parseResult reads them back from.
         Intent intent = (new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")).putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);

         Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");

         return intent;
      }

      /**
       * The marker argument is unused; this constructor just delegates to the private one.
       */
      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
