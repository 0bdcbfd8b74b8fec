package androidx.core.provider;

/** Stand-in for AndroidX (served only as an Android archive): a query to a downloadable-font provider. */
public class FontRequest {
    /**
     * Arguments are dropped, and nulls are not rejected as they are in AndroidX.
     */
    public FontRequest(String providerAuthority, String providerPackage, String query, int certificates) {
    }
}
