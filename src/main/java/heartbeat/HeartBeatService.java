/*
 * Interface exposing heartbeat info as an untyped Play services Task.
 */
package heartbeat;

public interface HeartBeatService {
  com.google.android.gms.tasks.Task getInfo();
}
