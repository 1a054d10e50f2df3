package heartbeat;

public interface HeartBeatService {
  n1.i_2 getInfo();
}
