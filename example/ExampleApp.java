/*
 * Example of the app's part, run under Robolectric with: mvn -B test -Dtest=ExampleApp
 * A game activity attaches the floating views with float_config.json, then starts a purchase
 * through ProxyBillingActivity; the cashier stand-in of stubs/ answers. It prints what came back.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import cashier.CashierStubActivity;

import com.xiaomi.billingclient.ui.ProxyBillingActivity;

import floatball.FloatBallController;
import floatball.FloatBallView;
import floating.FloatViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import util.ActivityUtils;

/**
 * Runs under Robolectric, so activities, dialogs, broadcasts and the main looper are simulated,
 * and the test moves each step forward by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The game's activity: it shows the floating views and listens for purchase results. */
    public static final class GameActivity extends Activity {
        /**
         * Registers the result receiver as not exported; ActivityUtils.sendResult still reaches it
         * because that broadcast is addressed to this app's own package.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Prints the code and the number of purchase strings; a code of -1 means the
                    // broadcast carried no code.
                    System.out.println("purchase result code: " + intent.getIntExtra("code", -1)
                            + ", purchases: " + intent.getStringArrayExtra("purchases").length);
                }
            }, new IntentFilter(ActivityUtils.ACTION_BILLING_RESULT), Context.RECEIVER_NOT_EXPORTED);
        }

        /**
         * Sends the three extras that ProxyBillingActivityTest shows reaching the cashier
         * unchanged: the caller's package, the pay info JSON and the SKU type.
         */
        void buy(String payInfo) {
            startActivity(new Intent(this, ProxyBillingActivity.class)
                    .putExtra("packageName", getPackageName())
                    .putExtra("payInfo", payInfo)
                    .putExtra("skuType", "inapp"));
        }
    }

    /**
     * Runs every task queued on the main looper, such as posted view work and dialog dismiss
     * listeners, so their effects can be read right after.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // The path is relative to the working directory, so the test has to run from the project
        // root.
        String config = new String(Files.readAllBytes(Paths.get("example/float_config.json")), StandardCharsets.UTF_8);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        // Popups from this attach are AlertDialogs shown through PopupDispatcher, so idle() first
        // runs the queued work and ShadowAlertDialog then finds them.
        FloatViewManager.InstanceHolder.instance.attachActivity(new WeakReference<>(game), config);
        idle();
        FloatBallView ball = FloatBallController.Holder.INSTANCE.floatBall;
        System.out.println("float ball shown: " + ball.isAttachedToWindow() + ", hint: " + ball.ballLabelText.getText());
        // Closing a popup runs its callback, which shows the next queued one, so the loop reads
        // the latest dialog again until none is left showing.
        for (AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog(); popup != null && popup.isShowing();
                popup = ShadowAlertDialog.getLatestAlertDialog()) {
            System.out.println("popup shown: " + shadowOf(popup).getTitle());
            popup.dismiss();
            idle();
        }

        // The cashier app is installed (stand-in); Android carries the intents and the answer.
        CashierStubActivity.install(game, ActivityUtils.createIntent("com.xiaomi.global.payment.PAYMENT",
                "com.xiaomi.global.payment.PAYMENT_DISCOVER"));
        // Robolectric records the started intent instead of launching it, so the next lines build
        // the proxy and the cashier by hand.
        game.buy("{\"sku\":\"gems_100\"}");
        ActivityController<ProxyBillingActivity> proxy = Robolectric.buildActivity(ProxyBillingActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        // The proxy starts the cashier for a result, and that recorded request is the intent
        // CashierStubActivity is built from.
        IntentForResult request = shadowOf(proxy.get()).getNextStartedActivityForResult();
        Activity cashier = Robolectric.buildActivity(CashierStubActivity.class, new Intent(request.intent)).setup().get();
        // Hands the cashier's result code and data back to the proxy; once the proxy is destroyed,
        // idle() lets the game's receiver print the outcome.
        shadowOf(proxy.get()).receiveResult(request.intent, shadowOf(cashier).getResultCode(), shadowOf(cashier).getResultIntent());
        proxy.destroy();
        idle();

        // Removes the floating views so that the shared manager holds no views of this activity
        // after the run.
        FloatViewManager.InstanceHolder.instance.dismissAllFloatViews();
    }
}
