/*
 * Abstract base for a main-thread coroutine dispatcher with delay support, built through a Kotlin
 * default-constructor-marker constructor.
 */
package app.dispatch;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class CrashBase extends MainCoroutineDispatcher implements Delay {
    private CrashBase() {
    }

    public CrashBase(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
