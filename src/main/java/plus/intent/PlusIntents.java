package plus.intent;

import androidx.annotation.RecentlyNonNull;

/**
 * Strings must match the receiving intent filter exactly; changing them breaks matching with
 * existing senders and receivers.
 */
@annotation.SdkApi
public interface PlusIntents {
    /**
     * Intent action for managing apps.
     */
    @annotation.SdkApi
    @RecentlyNonNull
    String ACTION_MANAGE_APPS = "com.google.android.gms.plus.action.MANAGE_APPS";

    /**
     * Intent extra key for the preselected filter.
     */
    @annotation.SdkApi
    @RecentlyNonNull
    String EXTRA_PRESELECTED_FILTER =
            "com.google.android.gms.extras.PRESELECTED_FILTER";

    @annotation.SdkApi
    int PRESELECTED_MODE = 2;
}
