package heartbeat;

import L1.d_2;

public abstract class HeartBeatModule {
  public static d_2 create() {
    return d_2.i(new h_2() {
    }, h_2.class);
  }
}
