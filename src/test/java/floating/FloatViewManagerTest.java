/*
 * Robolectric tests for how FloatViewManager shows popups. attach parses a JSON config whose
 * startGamePopup, connectDelayPopup and pullSkuPopup lists are filtered by triggerMode and shown
 * as alert dialogs one at a time, while the rest wait in pendingQueue until the dialog on screen
 * closes. Display records are kept under the "once_only" and "once_per_day" keys of
 * PreferenceStore and in the static PreferenceStore.gameStarted flag. For that reason setUp clears
 * that flag, and tearDown resets the singleton manager's showing flags, paused state, stored
 * orientation and float views. The helper popup() sets each title equal to its id, so a test
 * identifies the popup on screen by the latest shadow dialog's title.
 */
package floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xiaomi.billingclient.floating.WebActivity;

import floatball.FloatBallController;
import floatball.FloatBallPanelController;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;

import javax.imageio.ImageIO;

import util.ActivityUtils;
import util.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class FloatViewManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A singleton shared with every other test, so its fields are reset by hand in tearDown.
     */
    private final FloatViewManager manager = FloatViewManager.InstanceHolder.instance;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // gameStarted is static and outlives a test; clearing it makes each test start as a fresh
        // game, which the once-per-game popups rely on.
        PreferenceStore.gameStarted = false;
    }

    @After
    public void tearDown() {
        manager.dismissAllFloatViews();
        manager.skipShow = false;
        manager.onceOnlyShowing = manager.gameShowing = manager.pullSkuShowing = manager.paused = false;
        // The orientation the manager saw in the previous test is cleared so it is not carried
        // into the next one.
        manager.screenHorizontal = null;
        Glide.tearDown();
    }

    private static void idle() {
        // Runs only the tasks due now; popups with a delay need idleFor to move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A popup object; single quotes are valid in org.json. */
    static String popup(String id, int type, int triggerMode, String more) {
        // For example, popup("a", 1, 1, "") yields
        // {'popupId':'a','popupType':1,'triggerMode':1,'title':'a'}; the extra text in more must
        // begin with a comma.
        return "{'popupId':'" + id + "','popupType':" + type + ",'triggerMode':" + triggerMode + ",'title':'" + id + "'" + more + "}";
    }

    private void attach(String json) {
        manager.attachActivity(new WeakReference<>(activity), json);
        idle();
    }

    private static String shownTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was ever built or when the latest one has been dismissed.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    private static void closePopup() {
        // Dismissing and then idling lets the manager show the next queued popup.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
    }

    @Test
    public void attachShowsTheBallAndTheFirstShowablePopupOfEachListOneAtATime() throws Exception {
        // Records "gone", an id that no list holds, and "b" as already shown once, so b is
        // skipped.
        PreferenceStore.put(activity, "once_only", "[\"gone\",\"b\"]");
        attach("{'testId':'t1','testGroups':'g2','floatingBall':{'panelUrl':'https://example.com/panel','x':0.2,'y':0.5},"
                + "'startGamePopup':[" + popup("never", 1, 0, "") + "," + popup("b", 1, 1, "") + "," + popup("a", 1, 1, "") + "],"
                + "'connectDelayPopup':[" + popup("c", 3, 2, "") + "],'pullSkuPopup':[" + popup("p", 2, 1, "") + "]}");

        assertNotNull(FloatBallController.Holder.INSTANCE.floatBall);
        assertEquals("https://example.com/panel", shadowOf(FloatBallPanelController.Holder.INSTANCE.panelView).getLastLoadedUrl());
        assertNotNull(manager.configChangeReceiver);
        // "never" has triggerMode 0 and does not show, and b is blocked by its record, so a shows
        // first while one more popup waits in the queue.
        assertEquals("a", shownTitle());
        assertEquals(1, manager.pendingQueue.size());
        // The record of an id no list holds is dropped; the shown popup is recorded.
        assertEquals("[\"b\",\"a\"]", PreferenceStore.get(activity, "once_only"));
        // The config's testId is carried into the first analytics log as test_id.
        assertTrue(ShadowLog.getLogsForTag(analytics.AnalyticsFacade.TAG).get(0).msg.contains("\"test_id\":\"t1\""));

        closePopup();
        assertEquals("c", shownTitle());
        // pullSkuShowing stays true while c is on screen and is cleared when it closes, after
        // which no dialog remains.
        assertTrue(manager.pullSkuShowing);
        closePopup();
        assertFalse(manager.pullSkuShowing);
        assertNull(shownTitle());
    }

    @Test
    public void onceOnlyPopupDoesNotShowOnASecondAttach() {
        // With triggerMode 1 the popup is recorded on its first show, so a second attach of the
        // same JSON shows nothing.
        String json = "{'startGamePopup':[" + popup("a", 1, 1, "") + "]}";
        attach(json);
        assertEquals("a", shownTitle());
        closePopup();

        attach(json);

        assertNull(shownTitle());
    }

    @Test
    public void oncePerDayBlocksWithinADayAndShowsAfterIt() throws Exception {
        // canShowPopup is called directly, so the activity reference is set by hand instead of
        // through attach.
        manager.activityRef = new WeakReference<>(activity);
        FloatConfig.PopupConfig daily = common.PopupListParser.parse(new JSONArray("[" + popup("d", 2, 2, "") + "]")).get(0);

        // With triggerMode 2 the first check passes and records a time, and a second check within
        // the day fails.
        assertTrue(manager.canShowPopup(daily));
        assertFalse(manager.canShowPopup(daily));
        JSONArray records = new JSONArray(PreferenceStore.get(activity, "once_per_day"));
        // Moving the record back by two days (2 * 86,400,000 ms) makes the popup showable again.
        records.getJSONObject(0).put("popUpTime", System.currentTimeMillis() - 2 * 86_400_000L);
        PreferenceStore.put(activity, "once_per_day", records.toString());

        assertTrue(manager.canShowPopup(daily));
    }

    @Test
    public void oncePerGamePopupShowsAgainOnlyAfterTheProcesssFirstInit() {
        // triggerMode 3 shows once per game: a repeated attach is blocked until gameStarted is
        // cleared.
        String json = "{'startGamePopup':[" + popup("g", 2, 3, "") + "]}";
        attach(json);
        assertEquals("g", shownTitle());
        closePopup();
        attach(json);
        assertNull(shownTitle());

        PreferenceStore.gameStarted = false; // a new process: the next game begins
        attach(json);

        assertEquals("g", shownTitle());
        assertTrue(manager.gameShowing);
    }

    @Test
    public void delayedPopupJoinsTheQueueAfterItsDelayAndShowsWhenTheFirstCloses() {
        attach("{'startGamePopup':[" + popup("a", 1, 1, "") + "],'connectDelayPopup':[" + popup("late", 3, 1, ",'delayMillis':5000") + "]}");
        // "late" carries delayMillis 5000, so it is not queued at attach; after five seconds of
        // looper time it joins the queue with its delay set to 0.
        assertTrue(manager.pendingQueue.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, manager.pendingQueue.size());
        assertEquals(0, manager.pendingQueue.peek().delayMillis);
        assertEquals("a", shownTitle());

        closePopup();
        assertEquals("late", shownTitle());
    }

    @Test
    public void popupButtonOpensTheWebPageWhichHoldsTheQueueUntilItCloses() {
        attach("{'startGamePopup':[" + popup("a", 1, 1, ",'actionUrl':'https://example.com/offer'") + "],"
                + "'connectDelayPopup':[" + popup("b", 3, 1, "") + "]}");

        // The positive button of a popup with an actionUrl starts WebActivity with that URL and
        // pauses the manager, which closes the dialog but keeps b in the queue.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.com/offer", page.getStringExtra("extra_url"));
        assertTrue(manager.paused);
        assertNull(shownTitle());
        assertEquals(1, manager.pendingQueue.size());

        // Destroying the web page's activity resumes the queue, so b shows.
        Robolectric.buildActivity(WebActivity.class, page).setup().destroy();
        assertEquals("b", shownTitle());
    }

    @Test
    public void popupShowsItsImageAndClosesItselfAfterItsDuration() throws Exception {
        File png = tmp.newFile("offer.png");
        // A real 20x10 PNG is written so that a drawable width of 20 proves the image was loaded
        // from the file.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        attach("{'startGamePopup':[" + popup("a", 1, 1, ",'durationMillis':3000,'imageUrl':'file://" + png + "'") + "]}");
        ImageView image = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Polls for up to 500 rounds of 10 ms, since Glide decodes off the main thread.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(20, image.getDrawable().getIntrinsicWidth());
        assertEquals("a", shownTitle());

        // With durationMillis 3000, the popup closes itself after three seconds and
        // onceOnlyShowing is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertNull(shownTitle());
        assertFalse(manager.onceOnlyShowing);
    }

    @Test
    public void rotationToAnotherOrientationDismissesPopupsAndPanel() {
        attach("{'floatingBall':{'panelUrl':'about:blank','x':0.2,'y':0.5},'startGamePopup':[" + popup("a", 1, 1, "") + "],"
                + "'connectDelayPopup':[" + popup("b", 3, 1, "") + "]}");
        // A configuration broadcast with the orientation unchanged leaves the popup up.
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertEquals("a", shownTitle());

        // Switching to landscape and broadcasting dismisses the dialog, empties the queue and
        // drops the panel view, but the ball stays.
        RuntimeEnvironment.setQualifiers("+land");
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();

        assertNull(shownTitle());
        assertTrue(manager.pendingQueue.isEmpty());
        assertNull(FloatBallPanelController.Holder.INSTANCE.panelView);
        assertNotNull(FloatBallController.Holder.INSTANCE.floatBall);
    }

    @Test
    public void dismissAllRemovesTheBallAndStopsWatchingConfigurationChanges() {
        attach("{'floatingBall':{'panelUrl':'about:blank','x':0.2,'y':0.5},'startGamePopup':[" + popup("a", 1, 1, "") + "]}");
        FloatBallController ball = FloatBallController.Holder.INSTANCE;
        assertTrue(ball.floatBall.isAttachedToWindow());

        // Besides removing the views, dismissAll nulls configChangeReceiver and unregisters it,
        // which is checked through the application's registered receivers.
        manager.dismissAllFloatViews();
        idle();

        assertNull(ball.floatBall);
        assertNull(shownTitle());
        assertNull(manager.configChangeReceiver);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)).isEmpty());
    }

    @Test
    public void blankAndMalformedConfigsShowNothing() {
        // A config of only whitespace leaves floatConfig null, while malformed JSON still yields a
        // FloatConfig with null lists; in neither case is anything shown.
        attach("  ");
        assertNull(manager.floatConfig);

        attach("{not json");

        assertNotNull(manager.floatConfig);
        assertNull(manager.floatConfig.startGamePopups);
        assertNull(FloatBallController.Holder.INSTANCE.floatBall);
        assertNull(shownTitle());
    }

    @Test
    public void clientActionStartsTheHandlerWithTheUserIdOrLogsThatNoneExists() {
        manager.activityRef = new WeakReference<>(activity);
        manager.startClientAction("u1", "com.example.ACTION", "game://open");
        // Nothing is started while no activity resolves this action and data.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = shadowOf(activity.getPackageManager())
                .addActivityIfNotPresent(new android.content.ComponentName("com.example.client", "com.example.client.Main"));
        // A handler is registered for exactly the intent ActivityUtils.createIntent builds, so the
        // second call resolves it and starts it with that data and the userId extra.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(ActivityUtils.createIntent("com.example.ACTION", "game://open"), handler);
        manager.startClientAction("u1", "com.example.ACTION", "game://open");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("game://open", started.getDataString());
        assertEquals("u1", started.getStringExtra("userId"));
    }
}
