package app.dispatch;

import W2.g_2;

import e3.B_2;
import e3.e0_2;

public abstract class CrashBase extends e0_2 implements B_2 {
    private CrashBase() {
    }

    public CrashBase(g_2 defaultConstructorMarker) {
        this();
    }
}
