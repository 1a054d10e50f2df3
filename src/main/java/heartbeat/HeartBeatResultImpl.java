/*
 * Immutable value holding a user agent and a list of used dates; the constructor rejects null for
 * either with NullPointerException. Equality accepts any HeartBeatResult whose two fields are
 * equal, not only this class. hashCode combines both fields with the multiplier 1000003.
 */
package heartbeat;

import java.util.List;

final class HeartBeatResultImpl extends HeartBeatResult {
  private final String userAgent;
  private final List<String> usedDates;

  HeartBeatResultImpl(String userAgent, List<String> usedDates) {
    if (userAgent == null) {
      throw new NullPointerException("Null userAgent");
    }
    this.userAgent = userAgent;
    if (usedDates == null) {
      throw new NullPointerException("Null usedDates");
    }
    // The list is stored as given, so later changes made through the caller's reference show up in
    // this object.
    this.usedDates = usedDates;
  }

  @Override
  public List<String> getUsedDates() {
    return this.usedDates;
  }

  @Override
  public String getUserAgent() {
    return this.userAgent;
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // Comparison goes through the public getters, so other HeartBeatResult subclasses can compare
    // equal.
    if (!(obj instanceof HeartBeatResult)) {
      return false;
    }
    HeartBeatResult heartBeatResult = (HeartBeatResult) obj;
    if (!this.userAgent.equals(heartBeatResult.getUserAgent()) || !this.usedDates.equals(heartBeatResult.getUsedDates())) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    // The user-agent hash is XORed with 1000003, multiplied by 1000003 with int overflow wrapping,
    // then XORed with the list's hash.
    return ((this.userAgent.hashCode() ^ 1000003) * 1000003) ^ this.usedDates.hashCode();
  }

  public String toString() {
    return "HeartBeatResult{userAgent=" + this.userAgent + ", usedDates=" + this.usedDates + "}";
  }
}
