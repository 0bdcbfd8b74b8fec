package H5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Plain stand-in for the Cash Town mini-game module (a separate game, not part of this project),
 * under the names the bridge calls. The module counts as bundled: configuring reports it
 * installed, and a launch starts its activity for result.
 */
public class f_2 {
    public static final String ACTION_LAUNCH = "H5.CASH_TOWN";
    private static final int REQUEST_CODE = 9001;
    private static f_2 sInstance;

    private boolean mDelivered;

    public interface a_2 {
        void onModuleInstalled();
    }

    public interface b_2 {
        void onDeliveryPending(Activity activity);
    }

    public static synchronized f_2 i(Context context) {
        if (sInstance == null) {
            sInstance = new f_2();
        }
        return sInstance;
    }

    public void h(boolean deferred, Activity activity, a_2 installListener, b_2 deliveryListener) {
        installListener.onModuleInstalled();
        if (!mDelivered) {
            deliveryListener.onDeliveryPending(activity);
        }
    }

    public boolean k() {
        return true;
    }

    public void f(boolean delivered) {
        mDelivered = delivered;
    }

    public boolean l(Activity activity, String ticket) {
        activity.startActivityForResult(new Intent(ACTION_LAUNCH).putExtra("ticket", ticket), REQUEST_CODE);
        return true;
    }

    public boolean j(int requestCode, int resultCode) {
        return false;
    }
}
