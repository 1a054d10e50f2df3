/*
 * Passes a caller-built Intent straight through as the launch intent. Whatever result code and
 * data come back are wrapped in an ActivityResult without interpretation. The Companion holds no
 * state or methods beyond its constructors.
 */
package contracts;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import androidx.activity.result.contract.ActivityResultContract;

import androidx.activity.result.ActivityResult;

public final class StartActivityForResultContract extends ActivityResultContract {
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

   @Override
   public Intent createIntent(Context context, Object o) {
      return passIntent(context,(Intent) o);
   }

   /**
    * The input intent is returned as is, so its action, extras and flags alone decide which
    * activity starts.
    */
   public Intent passIntent(Context context,  Intent input) {
      Intrinsics.checkNotNullParameter(context, "context");

      Intrinsics.checkNotNullParameter(input, "input");
      return input;
   }

   @Override
   public ActivityResult parseResult(int resultCode, Intent intent) {

      // Every result code is passed on, including a cancelled one, and the intent may be null.
      return new ActivityResult( resultCode,intent);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
