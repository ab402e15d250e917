/*
 * Stateless helpers for the billing proxy and the floating views; sendResult with
 * ACTION_BILLING_RESULT is the one channel by which a purchase outcome reaches the app's receiver.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Window;

/**
 * Helpers shared by the proxy activity and the floating views.
 */
public final class ActivityUtils {
    /**
     * Action of the broadcast that carries a purchase result back to the app.
     */
    public static final String ACTION_BILLING_RESULT = "com.xiaomi.billingclient.BILLING_RESULT";

    /**
     * 代理Activity不显示自己的内容：透明背景，无标题
     */
    public static void prepareWindow(Activity activity) {
        // requestWindowFeature must run before any content view is set, so this call belongs early
        // in onCreate.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static Intent createIntent(String action, String data) {
        Intent intent = new Intent(action);
        // Null or empty data leaves an intent with only its action; otherwise the string is parsed
        // as the intent's URI.
        if (!TextUtils.isEmpty(data)) {
            intent.setData(Uri.parse(data));
        }
        return intent;
    }

    public static boolean isResolvable(Context context, Intent intent) {
        // Asks the package manager for a matching activity, with no flags; null means nothing
        // would handle the intent.
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * Broadcasts the result to the app that started the flow; only its own package receives it.
     */
    public static void sendResult(Activity activity, int code, String... purchases) {
        Intent intent = new Intent(ACTION_BILLING_RESULT);
        intent.setPackage(activity.getPackageName());
        intent.putExtra("code", code);
        // With no purchase arguments this is an empty array, which the cancelled-purchase test
        // reads as length 0.
        intent.putExtra("purchases", purchases);
        activity.sendBroadcast(intent);
    }

    /**
     * True when the array is null or empty, or any element is empty.
     */
    public static boolean isEmpty(String... values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (String value : values) {
            // For ("a", "") the result is true, since one empty element is enough.
            if (TextUtils.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInvalid(Activity activity) {
        // A null activity counts as invalid, so the value of a cleared weak reference can be
        // passed straight in.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
