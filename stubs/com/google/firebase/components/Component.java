package com.google.firebase.components;

/**
 * Stand-in for Firebase's component registration record (firebase-components, not on Maven
 * Central). Holds only what heartbeat.HeartBeatModule calls: a ready-made instance contributed to
 * the set of components of one interface.
 */
public final class Component<T> {
    private final T instance;
    private final Class<T> providedInterface;

    private Component(T instance, Class<T> providedInterface) {
        this.instance = instance;
        this.providedInterface = providedInterface;
    }

    public static <T> Component<T> intoSet(T value, Class<T> anInterface) {
        return new Component<>(value, anInterface);
    }
}
