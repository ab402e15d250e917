/*
 * STAND-IN for the cashier, the payment app that the proxy starts: a billing service outside this
 * library. It is compiled with the tests and the example only and never shipped. By default it
 * answers unpaid (result 200, backFlag "cancel"); only a test's own call to answerPayment makes
 * its next answer "payment".
 */
package cashier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

public final class CashierStubActivity extends Activity {
    private static String backFlag = "cancel";
    private static String purchase;

    /**
     * Makes the next answer "payment" with this purchase JSON (null answers without one).
     */
    public static void answerPayment(String purchaseJson) {
        backFlag = "payment";
        purchase = purchaseJson;
    }

    /**
     * Lets the package manager resolve the intent to this activity, as if the cashier were
     * installed.
     */
    public static void install(Context context, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = shadowOf(context.getPackageManager())
                .addActivityIfNotPresent(new ComponentName(context, CashierStubActivity.class));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = new Intent().putExtra("backFlag", backFlag);
        if (purchase != null) {
            answer.putExtra("purchase", purchase);
        }
        // One answer per call of answerPayment; then it answers unpaid again.
        backFlag = "cancel";
        purchase = null;
        setResult(200, answer);
        finish();
    }
}
