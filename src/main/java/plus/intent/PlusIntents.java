package plus.intent;

import androidx.annotation.RecentlyNonNull;
import com.google.android.gms.common.annotation.KeepForSdk;

/**
 * Strings must match the receiving intent filter exactly; changing them breaks matching with
 * existing senders and receivers.
 */
@KeepForSdk
public interface PlusIntents {
    /**
     * Intent action for managing apps.
     */
    @KeepForSdk
    @RecentlyNonNull
    String ACTION_MANAGE_APPS = "com.google.android.gms.plus.action.MANAGE_APPS";

    /**
     * Intent extra key for the preselected filter.
     */
    @KeepForSdk
    @RecentlyNonNull
    String EXTRA_PRESELECTED_FILTER =
            "com.google.android.gms.extras.PRESELECTED_FILTER";

    @KeepForSdk
    int PRESELECTED_MODE = 2;
}
