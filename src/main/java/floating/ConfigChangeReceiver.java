/*
 * Calls onScreenOrientationChanged with the manager's current activity when
 * ACTION_CONFIGURATION_CHANGED arrives, and ignores other actions and activities that are missing,
 * finishing or destroyed.
 */
package floating;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.ActivityUtils;

/**
 * Passes configuration changes to the manager while its activity is valid.
 */
public final class ConfigChangeReceiver extends BroadcastReceiver {
    public final FloatViewManager manager;

    public ConfigChangeReceiver(FloatViewManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Activity activity = manager.getActivity();
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction()) && !ActivityUtils.isInvalid(activity)) {
            manager.onScreenOrientationChanged(activity);
        }
    }
}
