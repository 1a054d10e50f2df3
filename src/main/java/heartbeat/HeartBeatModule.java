/*
 * Registers an empty anonymous HeartBeatConsumer with the Firebase component set for
 * HeartBeatConsumer.
 */
package heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;

public abstract class HeartBeatModule {
  public static Component<HeartBeatConsumer> create() {
    return Component.intoSet(new HeartBeatConsumer() {
    }, HeartBeatConsumer.class);
  }
}
