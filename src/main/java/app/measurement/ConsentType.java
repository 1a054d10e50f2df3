package app.measurement;

/**
 * Storage consent types, each with its string key.
 */
public enum ConsentType {
   AD_STORAGE("ad_storage"),

   ANALYTICS_STORAGE("analytics_storage");

   /**
    * Holds the same two constants in declaration order, like values().
    */
   public static final ConsentType[] VALUES = { AD_STORAGE, ANALYTICS_STORAGE };

   public final String value;

   ConsentType(String value) {
      this.value = value;
   }
}
