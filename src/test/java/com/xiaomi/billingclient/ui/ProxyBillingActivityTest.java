/*
 * Drives ProxyBillingActivity through Robolectric with CashierStubActivity as the payment app, and
 * checks the intent the cashier gets, the single result broadcast and the analytics steps logged.
 * Each test installs the cashier for an action, runs the flow by hand, then reads the broadcast
 * and the log lines. The expected codes are 0 with the purchase for a paid answer, 1 when the
 * cashier gives no answer, and 9 for a payment without a purchase or a cashier that cannot start.
 */
package com.xiaomi.billingclient.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cashier.CashierStubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import util.ActivityUtils;

@RunWith(RobolectricTestRunner.class)
public class ProxyBillingActivityTest {
    /**
     * The action the proxy tries first; the fallback test shows that it turns to
     * android.intent.action.PAYMENT when this one finds no activity.
     */
    private static final String CASHIER_ACTION = "com.xiaomi.global.payment.PAYMENT";
    private static final String CASHIER_DATA = "com.xiaomi.global.payment.PAYMENT_DISCOVER";

    /**
     * Robolectric gives each test a new application, so the broadcasts read in result() belong to
     * that test alone.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A purchase request as a game sends it, with the three extras the paid test expects to reach
     * the cashier unchanged.
     */
    private Intent request() {
        return new Intent(app, ProxyBillingActivity.class)
                .putExtra("packageName", "com.example.game")
                .putExtra("payInfo", "{\"sku\":\"gems_100\"}")
                .putExtra("skuType", "inapp");
    }

    private void installCashier(String action) {
        // Installs CashierStubActivity for the given action with CASHIER_DATA; passing another
        // action lets a test check which action the proxy resolves.
        CashierStubActivity.install(app, ActivityUtils.createIntent(action, CASHIER_DATA));
    }

    /**
     * Plays Android's part: starts the proxy, carries its intent to the cashier stand-in and the
     * answer back, then ends the proxy. Returns the intent the cashier was started with.
     */
    private Intent buy(Intent request) {
        ActivityController<ProxyBillingActivity> proxy = Robolectric.buildActivity(ProxyBillingActivity.class, request).setup();
        // The proxy starts the cashier during setup, so the request is already recorded when
        // setup() returns.
        IntentForResult started = shadowOf(proxy.get()).getNextStartedActivityForResult();
        // A copy is used, so the cashier cannot change the recorded intent that is returned for
        // the assertions.
        CashierStubActivity cashier = Robolectric.buildActivity(CashierStubActivity.class, new Intent(started.intent)).setup().get();
        shadowOf(proxy.get()).receiveResult(started.intent, shadowOf(cashier).getResultCode(), shadowOf(cashier).getResultIntent());
        // The proxy has to be finishing as soon as the answer arrives, before it is destroyed.
        assertTrue(proxy.get().isFinishing());
        proxy.destroy();
        return started.intent;
    }

    /** The one result the app received. */
    private Intent result() {
        // Keeps only result broadcasts, then requires exactly one aimed at this app's package, so
        // a flow that sends twice or to another package fails.
        List<Intent> results = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> ActivityUtils.ACTION_BILLING_RESULT.equals(i.getAction()))
                .collect(Collectors.toList());
        assertEquals(1, results.size());
        assertEquals(app.getPackageName(), results.get(0).getPackage());
        return results.get(0);
    }

    private List<String> reportedSteps() {
        // Each analytics event is one log line under the IapAnalytics tag, so these lines are the
        // reported steps in order.
        return ShadowLog.getLogsForTag(analytics.AnalyticsFacade.TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void paidPurchaseReturnsCodeZeroWithThePurchaseAndReportsEachStep() {
        installCashier(CASHIER_ACTION);
        CashierStubActivity.answerPayment("{\"orderId\":\"o-1\"}");

        Intent cashierIntent = buy(request());

        assertEquals(CASHIER_ACTION, cashierIntent.getAction());
        assertEquals(CASHIER_DATA, cashierIntent.getDataString());
        // flag and sdkVersionCode are the proxy's own extras, added next to the caller's three.
        assertEquals("developer", cashierIntent.getStringExtra("flag"));
        assertEquals("com.example.game", cashierIntent.getStringExtra("packageName"));
        assertEquals("{\"sku\":\"gems_100\"}", cashierIntent.getStringExtra("payInfo"));
        assertEquals("inapp", cashierIntent.getStringExtra("skuType"));
        assertEquals(114, cashierIntent.getIntExtra("sdkVersionCode", 0));
        Intent result = result();
        assertEquals(0, result.getIntExtra("code", -1));
        assertArrayEquals(new String[]{"{\"orderId\":\"o-1\"}"}, result.getStringArrayExtra("purchases"));
        List<String> steps = reportedSteps();
        // A normal start logs three cashier_process events: proxy created, intent building and
        // started.
        assertEquals(3, steps.size());
        assertTrue(steps.get(0).startsWith("cashier_process") && steps.get(0).contains("proxy created"));
        assertTrue(steps.get(1).contains("cashier intent building"));
        assertTrue(steps.get(2).contains("cashier started"));
    }

    @Test
    public void cancelledPurchaseReturnsCodeOne() {
        installCashier(CASHIER_ACTION);

        buy(request());

        Intent result = result();
        assertEquals(1, result.getIntExtra("code", -1));
        assertEquals(0, result.getStringArrayExtra("purchases").length);
    }

    @Test
    public void paymentWithoutPurchaseReturnsCodeNine() {
        installCashier(CASHIER_ACTION);
        // A null purchase is the answer the proxy reports as code 9.
        CashierStubActivity.answerPayment(null);

        buy(request());

        assertEquals(9, result().getIntExtra("code", -1));
    }

    @Test
    public void fallsBackToTheGenericPaymentActionWhenTheCashierActionDoesNotResolve() {
        // Only the generic action is installed, so the cashier action finds no activity and the
        // proxy has to fall back; since the cashier gives no answer, the code is 1.
        installCashier("android.intent.action.PAYMENT");

        Intent cashierIntent = buy(request());

        assertEquals("android.intent.action.PAYMENT", cashierIntent.getAction());
        assertEquals(1, result().getIntExtra("code", -1));
    }

    @Test
    public void callerExtrasOverrideTheProxysOwn() {
        installCashier(CASHIER_ACTION);

        // Extras in the request win over the proxy's defaults of "developer" and 114 when both set
        // the same key.
        Intent cashierIntent = buy(request().putExtra("flag", "game").putExtra("sdkVersionCode", 7));

        assertEquals("game", cashierIntent.getStringExtra("flag"));
        assertEquals(7, cashierIntent.getIntExtra("sdkVersionCode", 0));
    }

    @Test
    public void cashierThatCannotStartReportsStep23ThenCodeNineOnDestroy() {
        // With activity checking on, starting an activity that nothing handles fails, and no
        // cashier is installed here, so the proxy's start fails.
        shadowOf(app).checkActivities(true);

        ActivityController<ProxyBillingActivity> proxy = Robolectric.buildActivity(ProxyBillingActivity.class, request()).setup();

        // The third step logged is the failure instead of "cashier started", and the proxy
        // finishes at once without broadcasting.
        assertTrue(reportedSteps().get(2).contains("cashier start failed"));
        assertTrue(proxy.get().isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // The code 9 result is sent only when the proxy is destroyed.
        proxy.destroy();
        assertEquals(9, result().getIntExtra("code", -1));
    }

    @Test
    public void instanceRecreatedWhileTheCashierIsOpenReturnsTheCashiersAnswer() {
        installCashier(CASHIER_ACTION);
        CashierStubActivity.answerPayment("{\"orderId\":\"o-2\"}");
        ActivityController<ProxyBillingActivity> proxy = Robolectric.buildActivity(ProxyBillingActivity.class, request()).setup();
        IntentForResult started = shadowOf(proxy.get()).getNextStartedActivityForResult();

        // Recreating the proxy while the cashier is open must not finish it, start the cashier
        // again or send a result.
        proxy.recreate();

        assertFalse(proxy.get().isFinishing());
        assertNull(shadowOf(proxy.get()).getNextStartedActivityForResult());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        CashierStubActivity cashier = Robolectric.buildActivity(CashierStubActivity.class, new Intent(started.intent)).setup().get();
        // Calls onActivityResult directly with the original request code, the way the recreated
        // instance would receive the cashier's answer.
        proxy.get().onActivityResult(started.requestCode, shadowOf(cashier).getResultCode(), shadowOf(cashier).getResultIntent());
        proxy.destroy();
        Intent result = result();
        assertEquals(0, result.getIntExtra("code", -1));
        assertArrayEquals(new String[]{"{\"orderId\":\"o-2\"}"}, result.getStringArrayExtra("purchases"));
    }
}
