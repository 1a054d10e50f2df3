package app.dispatch;

import N2.g_2;

import android.os.Build;

import e3.s_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.Nullable;

public final class PreHandlerExceptionHandler extends N2.a_2 implements s_2 {
  // Holds this instance until the pre-handler lookup has run, then the found method or null.
  @Nullable
  private volatile Object _preHandler;

  private final Method getPreHandler() {
    Object obj = this._preHandler;
    if (obj != this) {
      return (Method) obj;
    }
    Method method = null;
    try {
      Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
      if (Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers())) {
        method = declaredMethod;
      }
    } catch (Throwable th) {
    }
    this._preHandler = method;
    return method;
  }

  @Override
  public void h(g_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
    Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    Thread currentThread;
    int sdkInt = Build.VERSION.SDK_INT;
    if (26 <= sdkInt && sdkInt < 28) {
      Method preHandler = getPreHandler();
      Object invoke = preHandler != null ? preHandler.invoke(null, new Object[0]) : null;
      if (invoke instanceof Thread.UncaughtExceptionHandler) {
        uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) invoke;
      } else {
        uncaughtExceptionHandler = null;
      }
      if (uncaughtExceptionHandler != null) {
        currentThread = Thread.currentThread();
        uncaughtExceptionHandler.uncaughtException(currentThread, exception);
      }
    }
  }

  public PreHandlerExceptionHandler() {
    super(s_2.l);
    this._preHandler = this;
  }
}
