/*
 * A coroutine exception handler that, only on Android API levels 26 and 27, hands each exception
 * to the platform's uncaught-exception pre-handler. It finds that handler through a reflective
 * static method on Thread. The lookup runs on first use and its result is cached in _preHandler.
 * That field starts out holding the instance itself, which marks the lookup as not yet done. On
 * other API levels handleException does nothing.
 */
package app.dispatch;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import android.os.Build;

import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.Nullable;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
  // Holds this instance until the pre-handler lookup has run, then the found method or null.
  @Nullable
  private volatile Object _preHandler;

  /**
   * Returns the cached lookup result when one exists; a stored null means the lookup already ran
   * and found nothing usable, so it is not repeated.
   */
  private final Method getPreHandler() {
    Object obj = this._preHandler;
    if (obj != this) {
      return (Method) obj;
    }
    Method method = null;
    try {
      Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
      // The method is kept only if it is both public and static, because it is later invoked with
      // a null receiver; any throwable during the lookup leaves the result null.
      if (Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers())) {
        method = declaredMethod;
      }
    } catch (Throwable th) {
    }
    // Caching the outcome, including null, replaces the self-reference marker so later calls skip
    // reflection.
    this._preHandler = method;
    return method;
  }

  @Override
  public void handleException(CoroutineContext context, Throwable exception) {
    Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    Thread currentThread;
    int sdkInt = Build.VERSION.SDK_INT;
    // The range is 26 inclusive to 28 exclusive: for example 27 goes through the pre-handler,
    // while 25 or 28 skip straight to returning.
    if (26 <= sdkInt && sdkInt < 28) {
      Method preHandler = getPreHandler();
      Object invoke;
      try {
        // The static method takes no arguments; with no method found, invoke stays null and no
        // handler runs.
        invoke = preHandler != null ? preHandler.invoke(null, new Object[0]) : null;
      } catch (IllegalAccessException | InvocationTargetException e) {
        // Access or invocation failures are rethrown unchecked instead of being swallowed like
        // lookup failures.
        throw new RuntimeException(e);
      }
      // Only a returned Thread.UncaughtExceptionHandler is used; null or any other type is
      // ignored.
      if (invoke instanceof Thread.UncaughtExceptionHandler) {
        uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) invoke;
      } else {
        uncaughtExceptionHandler = null;
      }
      if (uncaughtExceptionHandler != null) {
        currentThread = Thread.currentThread();
        // The handler is given the thread that is running this callback, not a thread taken from
        // the coroutine context.
        uncaughtExceptionHandler.uncaughtException(currentThread, exception);
      }
    }
  }

  public PreHandlerExceptionHandler() {
    super(CoroutineExceptionHandler.Key);
    // Storing this marks the lookup as pending; getPreHandler replaces it on its first call.
    this._preHandler = this;
  }
}
