/*
 * Robolectric tests that drive the floating ball through the shared FloatViewManager and
 * FloatBallController singletons. Each test attaches a JSON config to an activity, advances the
 * paused main looper, and then checks the ball's window position, visibility, label and red
 * points. Both singletons outlive a single test, so tearDown dismisses every float view and clears
 * the manager's paused flag and the controller's label state; otherwise one test's ball or hint
 * would carry into the next. Glide loads images on its own threads, so image checks poll with
 * idleUntil, while timed folding and hint hiding are driven by idleFor moving the looper clock.
 */
package floatball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import floating.FloatViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import util.ScreenUtils;

@RunWith(RobolectricTestRunner.class)
public class FloatBallControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Process-wide singletons whose fields persist between tests, which is why tearDown writes to
     * them directly.
     */
    private final FloatViewManager manager = FloatViewManager.InstanceHolder.instance;
    private final FloatBallController controller = FloatBallController.Holder.INSTANCE;
    private Activity activity;
    private int screenWidth;

    @Before
    public void setUp() {
        // A fresh, fully set-up activity for each test; its screen width is read once for the
        // horizontal position assertions.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screenWidth = ScreenUtils.getScreenWidth(activity);
    }

    @After
    public void tearDown() {
        // The float views are dismissed before the flags are cleared, and Glide is torn down last
        // so that it holds no loads from this test when the next one starts.
        reset();
        manager.paused = false;
        controller.labelHidden = false;
        controller.labelWidth = 0;
        Glide.tearDown();
    }

    /** Glide decodes on its own threads and posts to the paused main looper. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep each, so the wait ends after about five seconds of
        // real time; each round drains the main looper so that results Glide posted from its
        // threads get delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If the condition never turned true within the cap, this assertion fails the test instead
        // of letting it continue.
        assertTrue(done.getAsBoolean());
    }

    private static void idleFor(long millis) {
        // Moves the looper's fake clock forward and runs the tasks that fall due; idleFor(0) runs
        // only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private FloatBallView attach(String ball) {
        // The caller passes only the inner ball fields, for example "'x':0.2,'y':0.5", which are
        // wrapped with an about:blank panel URL; after the posted work runs, this returns whatever
        // ball the controller then holds.
        manager.attachActivity(new WeakReference<>(activity), "{'floatingBall':{'panelUrl':'about:blank'," + ball + "}}");
        idleFor(0);
        return controller.floatBall;
    }

    private static WindowManager.LayoutParams window(FloatBallView view) {
        // The ball lives in its own window, so its layout params are WindowManager.LayoutParams,
        // and their x and y are the screen position the tests compare.
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private static int edgeBarGravity(FloatBallView view) {
        // The gravity of the edge bar inside the ball's frame, which the tests compare against
        // START and END.
        return ((FrameLayout.LayoutParams) view.edgeBar.getLayoutParams()).gravity;
    }

    private void reset() {
        manager.dismissAllFloatViews();
        // reset is also called in the middle of a test, so a second attach in the same test begins
        // without the earlier ball and with skipShow cleared.
        manager.skipShow = false;
    }

    private static boolean folded(FloatBallView view) {
        // Folded means only the edge bar shows; the round ball must be GONE, not merely invisible.
        return view.edgeBar.getVisibility() == View.VISIBLE && view.floatBall.getVisibility() == View.GONE;
    }

    @Test
    public void showsAnimatedBallWithHintAndRedPointThenFoldsToTheEdge() throws Exception {
        File gif = tmp.newFile("ball.gif");
        Files.copy(Paths.get("src/main/res/drawable/iap_float_ball_default.gif"), gif.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        FloatBallView view = attach("'x':0.2,'y':0.5,'point':1,'iconAnimate':'file://" + gif + "','iconHalf':'file://" + gif + "',"
                + "'hint':{'text':'Double gems today','clickUrl':'https://example.com/gems','dismissTime':5000}");

        assertTrue(view.isAttachedToWindow());
        // With x 0.2 the ball sits on the left, EDGE_MARGIN in from the edge; with y 0.5 and a
        // screen height H, its top is H/2 - BALL_SIZE/2, for example 960 - 45 = 915 for H = 1920
        // and a ball size of 90.
        assertEquals(FloatBallController.EDGE_MARGIN, window(view).x);
        assertEquals(ScreenUtils.getScreenHeight(activity) / 2 - FloatBallController.BALL_SIZE / 2, window(view).y);
        assertEquals(View.VISIBLE, view.labelView.getVisibility());
        assertEquals("Double gems today", view.ballLabelText.getText().toString());
        assertEquals(activity.getResources().getDimensionPixelSize(com.xiaomi.billingclient.R.dimen.d289), view.ballLabelText.getMaxWidth());
        assertEquals(View.VISIBLE, view.redPointRight.getVisibility());
        assertEquals(View.GONE, view.redPointLeft.getVisibility());
        // Exactly two exposure events must be logged under the analytics tag; they are counted by
        // message prefix.
        assertEquals(2, ShadowLog.getLogsForTag(analytics.AnalyticsFacade.TAG).stream()
                .filter(item -> item.msg.startsWith("cashier_item_exposure")).count());
        // The GIF is decoded off the main thread, so the test waits until the ball's drawable has
        // become a GifDrawable.
        idleUntil(() -> view.floatBall.getDrawable() instanceof GifDrawable);

        // Three seconds without interaction is enough for the ball to fold.
        idleFor(3000);

        assertTrue(folded(view));
        // Folded on the left, the window is pushed off-screen by two thirds of the ball; the
        // multiplication happens first, so a ball size of 90 gives x = -60.
        assertEquals(-FloatBallController.BALL_SIZE * 2 / 3, window(view).x);
        // The edge bar's image also loads asynchronously, so it is waited for separately.
        idleUntil(() -> view.edgeBar.getDrawable() != null);
    }

    @Test
    public void sideAndHeightComeFromTheConfig() {
        FloatBallView left = attach("'x':0.5,'y':0");
        // An x of 0.5 still counts as the left side, and a y of 0 clamps the top to the system
        // status bar height.
        assertEquals(Gravity.START, edgeBarGravity(left));
        assertEquals(FloatBallController.EDGE_MARGIN, window(left).x);
        assertEquals(Resources.getSystem().getDimensionPixelSize(
                Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")), window(left).y);
        reset();

        FloatBallView right = attach("'x':0.9,'y':1");

        assertEquals(Gravity.END, edgeBarGravity(right));
        // On the right, x = (int)(screenWidth * 0.9 - BALL_SIZE - EDGE_MARGIN); for example, a
        // width of 1080 gives 972 minus the ball size and the margin, truncated by the cast.
        assertEquals((int) (screenWidth * 0.9f - FloatBallController.BALL_SIZE - FloatBallController.EDGE_MARGIN), window(right).x);
        // A y of 1 clamps the ball's bottom edge to sit just above the navigation bar.
        assertEquals(ScreenUtils.getScreenHeight(activity) - ScreenUtils.getNavigationBarHeight() - FloatBallController.BALL_SIZE,
                window(right).y);
    }

    @Test
    public void tapOpensThePanelAndClosingItDocksTheBallBack() {
        FloatBallView view = attach("'x':0.2,'y':0.5");
        idleFor(3000);

        // The ball has already folded here; the click still reaches its listener and opens the
        // panel dialog, with the ball visible and its window at x = -BALL_SIZE.
        view.floatBall.performClick();
        idleFor(0);

        FloatBallPanelController panel = FloatBallPanelController.Holder.INSTANCE;
        assertTrue(panel.panelDialog.isShowing());
        assertNotNull(panel.panelView.getParent());
        assertEquals(View.VISIBLE, view.floatBall.getVisibility());
        assertEquals(-FloatBallController.BALL_SIZE, window(view).x);

        // Cancelling the panel brings back the idle timer, so the ball folds again within 3000 ms.
        panel.panelDialog.cancel();
        idleFor(3000);
        assertTrue(folded(view));
    }

    @Test
    public void labelTapOpensTheHintPage() {
        FloatBallView view = attach("'x':0.2,'y':0.5,'hint':{'text':'Sale','clickUrl':'https://example.com/sale'}");

        // Clicking the hint label starts a page whose extra_url is the hint's clickUrl, and it
        // hides the label.
        view.ballLabelText.performClick();

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/sale", page.getStringExtra("extra_url"));
        assertEquals(View.GONE, view.labelView.getVisibility());
    }

    @Test
    public void edgeBarTapUnfoldsTheBallAndDocksItAgain() {
        FloatBallView view = attach("'x':0.2,'y':0.5");
        idleFor(3000);

        // Tapping the edge bar swaps the bar back for the full ball, after which the fold timer
        // runs again.
        view.edgeBar.performClick();

        assertEquals(View.VISIBLE, view.floatBall.getVisibility());
        assertEquals(View.GONE, view.edgeBar.getVisibility());
        idleFor(3000);
        assertTrue(folded(view));
    }

    @Test
    public void dragStaysOnScreenAndDocksOnTheSideItIsReleasedOn() {
        FloatBallView view = attach("'x':0.2,'y':0.5,'point':1");
        long now = SystemClock.uptimeMillis();
        float y = 300;
        // The gesture first moves only in y, then jumps to x = -1000 and x = 2000 to show that the
        // window x is clamped to 0 and to screenWidth minus the view width.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, y + 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -1000, y + 40, 0));
        assertEquals(0, window(view).x);

        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2000, y + 40, 0));
        assertEquals(screenWidth - view.getWidth(), window(view).x);
        // Dragging hides the hint label.
        assertEquals(View.GONE, view.labelView.getVisibility());

        // Released at the right edge, the ball docks right: folded x = screenWidth - BALL_SIZE/3
        // leaves a third of the ball on screen, the edge bar takes START gravity, and the red
        // point moves to the left.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 2000, y + 40, 0));
        idleFor(3000);

        assertTrue(folded(view));
        assertEquals(screenWidth - FloatBallController.BALL_SIZE / 3, window(view).x);
        assertEquals(Gravity.START, edgeBarGravity(view));
        assertEquals(View.VISIBLE, view.redPointLeft.getVisibility());
        assertEquals(View.GONE, view.redPointRight.getVisibility());
    }

    @Test
    public void labelHidesAfterItsTimeAndARightBallThenFolds() {
        FloatBallView view = attach("'x':0.8,'y':0.5,'hint':{'text':'Sale','dismissTime':3000}");
        view.edgeBar.performClick(); // keeps the ball out until the label goes
        // For a dismissTime of 3000, the test pins the hide to between 3900 and 4100 ms after
        // attach.
        idleFor(3900);
        assertEquals(View.VISIBLE, view.labelView.getVisibility());

        idleFor(200);

        assertEquals(View.GONE, view.labelView.getVisibility());
        // labelHidden records that the hint has gone; tearDown clears it because the controller is
        // shared.
        assertTrue(controller.labelHidden);
        // Once the label has gone, the right-side ball folds within another 500 ms.
        idleFor(500);
        assertTrue(folded(view));
    }

    @Test
    public void rotationFoldsTheBallAndASecondShowChangesNothing() {
        FloatBallView view = attach("'x':0.2,'y':0.5");

        // A rotation folds the ball within 500 ms rather than the usual 3000.
        manager.onScreenOrientationChanged(activity);
        idleFor(500);
        assertTrue(folded(view));

        floating.FloatConfig.FloatBallConfig shown = controller.cashierItem;
        // A second showFloatBall, even with an empty config, keeps both the existing view and the
        // config it was shown with.
        manager.showFloatBall(new WeakReference<>(activity), new floating.FloatConfig.FloatBallConfig());
        assertSame(view, controller.floatBall);
        assertSame(shown, controller.cashierItem);
    }

    @Test
    public void destroyingTheActivityRemovesItsBallSoTheNextActivityShowsItsOwn() {
        // The ActivityController is kept so the first activity can be driven through pause, stop
        // and destroy.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        activity = first.get();
        FloatBallView old = attach("'x':0.2,'y':0.5");

        // Destroying the activity detaches its ball; a later attach to a new activity builds a new
        // view, and the panel opens from that view.
        first.pause().stop().destroy();

        assertFalse(old.isAttachedToWindow());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatBallView view = attach("'x':0.2,'y':0.5");
        assertNotSame(old, view);
        assertTrue(view.isAttachedToWindow());
        view.floatBall.performClick();
        assertTrue(FloatBallPanelController.Holder.INSTANCE.panelDialog.isShowing());
    }
}
