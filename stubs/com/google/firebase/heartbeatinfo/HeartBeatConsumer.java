package com.google.firebase.heartbeatinfo;

/**
 * Stand-in for Firebase's heart-beat consumer marker (firebase-common, not on Maven Central): a
 * library registers an instance so that heart beats are recorded for it. It has no members.
 */
public interface HeartBeatConsumer {
}
