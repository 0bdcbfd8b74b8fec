package androidx.core.provider;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;

/**
 * Stand-in for AndroidX (served only as an Android archive): called members only. Fonts come from
 * a provider app (Play services' fonts), which this machine does not have, so every request fails
 * as a missing provider does.
 */
public class FontsContractCompat {
    public abstract static class FontRequestCallback {
        public static final int FAIL_REASON_PROVIDER_NOT_FOUND = -1;

        public void onTypefaceRetrieved(Typeface typeface) {
        }

        public void onTypefaceRequestFailed(int reason) {
        }
    }

    public static void requestFont(Context context, FontRequest request, FontRequestCallback callback, Handler handler) {
        handler.post(() -> callback.onTypefaceRequestFailed(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND));
    }
}
