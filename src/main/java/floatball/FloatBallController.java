/*
 * Shows a floating ball as an application window over an activity, places it from the config's
 * fractional coordinates, and slides it between on-screen, off-screen and half-hidden x positions
 * at one screen edge. show must run first: it sets appContext, windowManager, cashierItem and
 * floatBall, which the other methods read, and they return early while floatBall is null. After
 * show, the label appears, and one second later dockToEdge plays an expand, dock and hide
 * sequence; clicks, drags and label dismissal lead back into dockToEdge, restorePosition or
 * hideToEdge. updateDockSide or hideToEdge write the x targets that the animators read, and
 * detaching the activity's decor view tears the ball down.
 */
package floatball;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.xiaomi.billingclient.R;

import analytics.AnalyticsFacade;
import floating.FloatConfig;
import floating.FloatViewManager;
import util.ActivityUtils;
import util.GifTarget;
import util.GlideOptions;
import util.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a singleton through Holder.INSTANCE, so every caller shares one ball and one set of
 * animation targets.
 */
public final class FloatBallController {

    /**
     * 收缩状态下，球球的吸边距离
     */
    public static final int EDGE_MARGIN = (int) (5 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    /**
     * CN 球球尺寸：60dp
     * <p>
     * Sizes are fixed at class load from system density with +0.5 rounding. At density 2.75, 60 dp
     * gives 165 px and 5 dp gives 14 px.
     */
    public static final int BALL_SIZE = (int) (60 * Resources.getSystem().getDisplayMetrics().density + 0.5f);

    public Application appContext;
    public WindowManager windowManager;
    @Nullable
    public FloatBallView floatBall;

    /**
     * Off-screen x the dock animation ends at: -BALL_SIZE on the left, screenWidth on the right.
     */
    public int restX;
    /**
     * Fully visible x, EDGE_MARGIN from the edge. For a width of 1080, BALL_SIZE 165, EDGE_MARGIN
     * 14 and no label: 14 on the left, 1080-165-14 = 901 on the right.
     */
    public int dockedX;
    /**
     * Partly visible x where the edge bar peeks in: -165*2/3 = -110 on the left, 1080-165/3 = 1025
     * on the right.
     */
    public int hiddenX;

    /**
     * 位于屏幕左侧
     */
    public boolean dockedLeft;
    /**
     * Set once the label is dismissed or the ball is dragged, so that dockToEdge then counts no
     * label width.
     */
    public boolean labelHidden;

    /**
     * Replaced on every dockToEdge, hideToEdge and restorePosition call, so cancelAnimation only
     * reaches the latest set.
     */
    public AnimatorSet animatorSet;

    /**
     * 储存刘海屏上下边界信息
     */
    public int notchTop;
    public int notchBottom;

    /**
     * Subtracted from the right-side x targets so a visible label beside the ball stays on screen.
     */
    public int labelWidth;

    /**
     * The config passed to show, which supplies the icons, hint, red point flag and start
     * position.
     */
    public FloatConfig.FloatBallConfig cashierItem;

    public static final class Holder {
        public static final FloatBallController INSTANCE = new FloatBallController();
    }

    /**
     * 展示气泡文案并上报曝光
     */
    public final void showLabelAndReport() {
        // Called from show after the view is added; the label hides itself through a delayed
        // hideLabel.
        if (floatBall == null) {
            return;
        }
        // A point value of 1 shows the red point on the side away from the docked edge.
        if (cashierItem.point == 1) {
            floatBall.setRedPointVisibility(dockedLeft, View.VISIBLE);
        }

         if (cashierItem.hint != null) {
             //显示气泡文案
             floatBall.setFloatLabelVisibility(View.VISIBLE);

             floatBall.setLabelTxtViewMaxWidth(appContext);
             floatBall.setBallLabelTxt(cashierItem.hint.text);
             // The label stays for the hint's dismissTime plus one second, e.g. 3000 ms gives 4000
             // ms before hideLabel runs.
             floatBall.postDelayed(this::hideLabel, cashierItem.hint.dismissTime + 1000);
             //（1）气泡文案曝光event
             JSONObject object = new JSONObject();
             try {
                 String itemType = cashierItem.hint.itemType;
                 object.put("event_name", "cashier_item_exposure");
                 // An empty hint item type is reported as "other".
                 object.put("item_type", TextUtils.isEmpty(itemType) ? "other" : itemType);
                 AnalyticsFacade.AnalyticsHolder.INSTANCE.track("cashier_item_exposure", object);
             } catch (JSONException ignored) {
             }
        }
    }

    /**
     * CN 文本框消失
     */
    public final void hideLabel() {
        if (floatBall == null) {
            return;
        }
        if (floatBall.getLabelView() != null) {
            // 防止重复执行
            if (floatBall.getLabelView().getVisibility() != View.VISIBLE) {
                return;
            }
            floatBall.setFloatLabelVisibility(View.GONE);
            labelHidden = true;
            labelWidth = 0;
            // 文本框隐藏后，位于右侧时执行收起动画
            if (!dockedLeft) {
                hideToEdge();
            }

        }
    }

    /**
     * CN 球球贴边
     */
    public final void dockToEdge() {
        // Runs one second after show, on drag end and on an edge bar click; any running set is
        // replaced, not cancelled, here.
        if (floatBall == null) {
            return;
        }
        floatBall.setFloatBallVisibility(View.VISIBLE);
        floatBall.setEdgeBarVisibility(View.GONE);
        int screenWidth = ScreenUtils.getScreenWidth(appContext);
        final ImageView edgeBar = floatBall.getEdgeBarView();

        // 加载卡片半图
        if (!TextUtils.isEmpty(cashierItem.iconHalf)) {
            RequestOptions options = GlideOptions.DEFAULT_OPTIONS;
            Glide.with(appContext).load(cashierItem.iconHalf)
                    .apply(options.transform(new RoundedCorners(appContext.getResources().getDimensionPixelSize(R.dimen.d12))))
                    .into(edgeBar);
        }
        // The label's current pixel width moves the right-side targets inward while the label is
        // still shown.
        labelWidth = labelHidden ? 0 : floatBall.getLabelView().getWidth();

        WindowManager.LayoutParams ballParams = (WindowManager.LayoutParams) floatBall.getLayoutParams();

        FrameLayout.LayoutParams edgeBarLP = (FrameLayout.LayoutParams) edgeBar.getLayoutParams();
        ValueAnimator expand;
        ValueAnimator dock;
        ValueAnimator hide;
        animatorSet = new AnimatorSet();

        // Must run before the animators are built, because they read dockedX, restX and hiddenX.
        updateDockSide(screenWidth, edgeBar, ballParams, edgeBarLP);

        // Slides from the current x to the fully visible x.
        expand = ObjectAnimator.ofInt(ballParams.x, dockedX).setDuration(200);
        expand.addUpdateListener(animation -> applyAnimatedPosition(ballParams, animation));

        // After a one-second pause, slides from the visible x to the off-screen restX.
        dock = ObjectAnimator.ofInt(dockedX, restX).setDuration(200);
        dock.setStartDelay(1000);
        dock.addUpdateListener(animation -> applyAnimatedPosition(ballParams, animation));

        // Slides from off-screen to hiddenX, swapping the ball for the edge bar as it starts. The
        // whole sequence lasts 200 + 1000 + 200 + 200 = 1600 ms.
        hide = ObjectAnimator.ofInt(restX, hiddenX).setDuration(200);
        hide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                floatBall.setFloatBallVisibility(View.GONE);
                floatBall.setEdgeBarVisibility(View.VISIBLE);
            }
        });
        hide.addUpdateListener(animation -> applyAnimatedPosition(ballParams, animation));

        animatorSet.playSequentially(expand, dock, hide);
        animatorSet.start();
    }

    /**
     * Shared update step for every animator: it sets x, moves y off the cutout in landscape, caps
     * y above the navigation bar, then pushes the layout.
     */
    public final void applyAnimatedPosition(final WindowManager.LayoutParams params,
                                       final ValueAnimator animation) {
        params.x = (int) animation.getAnimatedValue();
        Boolean cachedNotch;
        // 针对miui刘海屏
        if (ScreenUtils.isLandscape(appContext) && ((cachedNotch = ScreenUtils.hasNotch) != null ? cachedNotch
                : (ScreenUtils.hasNotch = TextUtils.equals(ScreenUtils.getSystemProperty("ro.miui.notch"), "1")))) {
            int y = params.y;
            checkNotch:
            {
                // Once both bounds are positive they are reused; on Android Q and later they are
                // read otherwise from the first cutout rectangle.
                if (notchTop > 0 && notchBottom > 0) {
                    // The band was read before.
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DisplayCutout displayCutout = windowManager.getDefaultDisplay().getCutout();
                    if (displayCutout == null) {
                        break checkNotch;
                    }
                    List<Rect> cutRect = displayCutout.getBoundingRects();
                    if (cutRect != null && cutRect.size() > 0) {
                        //非空判断
                        notchTop = cutRect.get(0).top;
                        notchBottom = cutRect.get(0).bottom;
                    }
                }
                // A y inside the band is moved 100 px above its top, e.g. band 400 to 520 with y
                // 450 gives 300.
                if (y >= notchTop && y <= notchBottom) {
                    // 避开刘海区域
                    y = notchTop - 100;
                }
            }
            params.y = y;
        }

        // For a height of 2400, a navigation bar of 130 and BALL_SIZE 165, y is capped at 2105;
        // this runs on every frame, in any orientation.
        int maxY = ScreenUtils.getScreenHeight(appContext) - ScreenUtils.getNavigationBarHeight() - BALL_SIZE;
        // 高度兼容 底部导航条
        if (params.y > maxY) {
            params.y = maxY;
        }

        // The window may already be removed while an animation still runs, so the layout is only
        // updated when attached.
        if (floatBall != null && floatBall.isAttachedToWindow()) {
            windowManager.updateViewLayout(floatBall, params);
        }
    }


    /**
     * 以收缩状态为基准计算 x 坐标
     */
    public final void updateDockSide(int screenWidth, ImageView edgeBar, WindowManager.LayoutParams ballParams, FrameLayout.LayoutParams edgeBarLP) {
        // 以屏幕中线判断吸附侧
        if (ballParams.x < (screenWidth - BALL_SIZE) / 2f) {
            dockedX = EDGE_MARGIN;
            restX = -BALL_SIZE;
            hiddenX = restX * 2 / 3;

            // 左贴边
            if (edgeBarLP.gravity == Gravity.START) {
                edgeBarLP.gravity = Gravity.END;
                edgeBar.animate().rotationBy(180).start();
            }
            dockedLeft = true;
        } else {
            dockedX = screenWidth - BALL_SIZE - EDGE_MARGIN - labelWidth;
            restX = screenWidth;
            hiddenX = screenWidth - BALL_SIZE / 3 - labelWidth;

            if (edgeBarLP.gravity == Gravity.END) {
                edgeBarLP.gravity = Gravity.START;
                edgeBar.animate().rotationBy(180).start();
            }

            dockedLeft = false;
        }
        if (floatBall != null) {
            // 红点已显示时，切换到远离贴边的一侧
            if (floatBall.redPointLeft.getVisibility() == View.VISIBLE
                    || floatBall.redPointRight.getVisibility() == View.VISIBLE) {
                if (dockedLeft) {
                    floatBall.redPointLeft.setVisibility(View.GONE);
                    floatBall.redPointRight.setVisibility(View.VISIBLE);
                } else {
                    floatBall.redPointLeft.setVisibility(View.VISIBLE);
                    floatBall.redPointRight.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 任何原因，都终结动画
     */
    public final void cancelAnimation() {
        // Only a running set is cancelled; a set that has not started or has ended is left alone.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
    }

    public final void show(@NonNull WeakReference<Activity> ref, @NonNull FloatConfig.FloatBallConfig ballItem, @Nullable Runnable onFinish) {
        // Only one ball at a time: further calls do nothing until the detach listener clears
        // floatBall.
        if (floatBall != null) {
            return;
        }
        Activity activity = ref.get();
        if (ActivityUtils.isInvalid(activity)) {
            return;
        }
        // The view and the Glide requests use the application context, while the window manager
        // comes from the activity.
        appContext = (Application) activity.getApplicationContext();

        cashierItem = ballItem;
        windowManager = activity.getWindowManager();

        int width = ScreenUtils.getScreenWidth(appContext);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;
        // 默认为居左上
        params.gravity = Gravity.TOP | Gravity.START;
        // x对应屏幕宽度
        if (cashierItem.positionX <= 0.5) {
            dockedLeft = true;
            params.x = EDGE_MARGIN;
        } else {
            dockedLeft = false;
            params.x = (int) (width * cashierItem.positionX - BALL_SIZE - EDGE_MARGIN);
        }

        // y对应屏幕高度
        if (cashierItem.positionY <= 0) {
            params.y = Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
        } else if (cashierItem.positionY >= 1) {
            params.y = ScreenUtils.getScreenHeight(appContext) - ScreenUtils.getNavigationBarHeight() - BALL_SIZE;
        } else {
            int height = ScreenUtils.getScreenHeight(appContext);
            params.y = (int) (height * cashierItem.positionY) - BALL_SIZE / 2;
        }


        // Lets the window be laid out against the whole screen, including negative or off-screen x
        // values.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // Android 11 起增加 insetsTypes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later no system insets are fitted, so x and y stay raw screen
            // coordinates.
            params.setFitInsetsTypes(0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 刘海布局调整
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // 使用小窗口的尺寸方便拖动
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        floatBall = new FloatBallView(appContext, cashierItem, dockedLeft);
        windowManager.addView(floatBall, params);
        // The ball and its panel go with the activity: when its window is removed at destroy, they
        // are removed too, so that the next show can add a ball for another activity.
        final FloatBallView shownBall = floatBall;
        // The listener removes itself on the first detach, so teardown runs at most once per shown
        // ball.
        activity.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                // The captured ball is compared so that an old activity's detach cannot remove a
                // ball shown later for another activity.
                if (floatBall == shownBall) {
                    hide();
                    if (shownBall.isAttachedToWindow()) {
                        windowManager.removeViewImmediate(shownBall);
                    }
                    floatBall = null;
                    windowManager = null;
                    FloatBallPanelController.Holder.INSTANCE.dismiss(true);
                }
            }
        });

        // 加载动画图
        String gifUrl = cashierItem.iconAnimate;
        // The animated icon goes into the inner ball image through GifTarget.
        Context context = floatBall.getContext();
        if (TextUtils.isEmpty(gifUrl)) {
            // With no animated icon, the bundled animation is loaded and cached as a resource.
            Glide.with(context).asGif().load(R.drawable.iap_float_ball_default)
                    .apply(GlideOptions.DEFAULT_OPTIONS.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .into(new GifTarget(floatBall.floatBall));
        } else {
            Glide.with(context).asGif().load(gifUrl)
                    .apply(GlideOptions.DEFAULT_OPTIONS)
                    .into(new GifTarget(floatBall.floatBall));
        }
        // 展示气泡并上报
        showLabelAndReport();
        // 延迟收起
        floatBall.postDelayed(this::dockToEdge, 1000);
        floatBall.setOnClickListener(new FloatBallView.OnBallClickListener() {
            @Override
            public void onClick(View v) {
                // A ball tap hides the label, moves the ball to restX, clears both red points and
                // then runs onFinish.
                hideLabel();
                restorePosition();
                floatBall.setRedPointVisibility(dockedLeft, View.GONE);

                if (onFinish != null) {
                    onFinish.run();
                }
            }

            @Override
            public void onLabelClick(View v) {
                // Only with a hint does a label tap move the ball and open the hint's clickUrl.
                if (cashierItem.hint != null) {
                    // 1.收起球球
                    restorePosition();
                    // 2.跳转
                    FloatViewManager.InstanceHolder.instance.openWebPage(cashierItem.hint.clickUrl);
                }
            }

            @Override
            public void onExpandClick(View v) {
                dockToEdge();
            }
        });

        floatBall.setOnDetectDragListener(new FloatBallView.OnDetectDragListener() {
            @Override
            public void onDragging(View v, float dx, float dy) {
                // Dragging always shows the full ball and hides the edge bar and label, whatever
                // state the animations left.
                if (floatBall.getFloatBallVisibility() != View.VISIBLE) {
                    floatBall.setFloatBallVisibility(View.VISIBLE);
                }
                if (floatBall.getEdgeBarVisibility() == View.VISIBLE) {
                    floatBall.setEdgeBarVisibility(View.GONE);
                }
                if (floatBall.getFloatLabelVisibility() == View.VISIBLE) {
                    floatBall.setFloatLabelVisibility(View.GONE);
                }
                // 1. 拖动过程隐藏气泡
                labelHidden = true;
                labelWidth = 0;
                // 2. 拖动过程中，任何动画效果都终结
                cancelAnimation();

                if (null != floatBall) {
                    final WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatBall.getLayoutParams();
                    // Compound assignment truncates the float delta: x 100 with dx 2.7 becomes
                    // 102.
                    params.x += dx;
                    params.y += dy;
                    int screenWidth = ScreenUtils.getScreenWidth(appContext);
                    int screenHeight = ScreenUtils.getScreenHeight(appContext);
                    // The window is kept inside the screen using the view's measured size.
                    if (params.x < 0) {
                        params.x = 0;
                    }
                    if (params.y < 0) {
                        params.y = 0;
                    }
                    if (params.x + floatBall.getWidth() > screenWidth) {
                        params.x = screenWidth - floatBall.getWidth();
                    }
                    if (params.y + floatBall.getHeight() > screenHeight) {
                        params.y = screenHeight - floatBall.getHeight();
                    }
                    windowManager.updateViewLayout(floatBall, params);
                }
            }

            @Override
            public void onDragEnd(View v) {
                // Every drag end docks again, picking the side from where the ball was dropped.
                dockToEdge();
            }
        });

        JSONObject object = new JSONObject();
        try {
            String itemType = cashierItem.itemType;
            object.put("event_name", "cashier_item_exposure");
            // An empty item type is reported as "Floating".
            object.put("item_type", TextUtils.isEmpty(itemType) ? "Floating" : itemType);
            AnalyticsFacade.AnalyticsHolder.INSTANCE.track("cashier_item_exposure", object);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Stops the animations and hides the ball; its window is removed by the caller.
     */
    public final void hide() {
        // Called from the detach listener before the window is removed.
        cancelAnimation();
        if (floatBall != null) {
            floatBall.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the label hides on the right; it plays only the hide step, with the animator's
     * default duration.
     */
    public final void hideToEdge() {
        if (floatBall == null) {
            return;
        }
        cancelAnimation();

        int screenWidth = ScreenUtils.getScreenWidth(appContext);

        final ImageView edgeBar = floatBall.getEdgeBarView();

        WindowManager.LayoutParams ballParams = (WindowManager.LayoutParams) floatBall.getLayoutParams();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edgeBar.getLayoutParams();
        ValueAnimator hide;
        animatorSet = new AnimatorSet();

        // 靠近左侧时吸左边
        if (ballParams.x < 300) {
            dockedX = EDGE_MARGIN;
            restX = -BALL_SIZE;
            hiddenX = restX * 2 / 3;

            if (lp.gravity == Gravity.START) {
                lp.gravity = Gravity.END;
                edgeBar.animate().rotationBy(180).start();
            }
        } else {
            dockedX = screenWidth - BALL_SIZE - EDGE_MARGIN - labelWidth;
            restX = screenWidth;
            hiddenX = screenWidth - BALL_SIZE / 3 - labelWidth;

            if (lp.gravity == Gravity.END) {
                lp.gravity = Gravity.START;
                edgeBar.animate().rotationBy(180).start();
            }
        }

        // Starts at the off-screen restX, so the ball jumps off-screen and the edge bar slides in
        // to hiddenX.
        hide = ObjectAnimator.ofInt(restX, hiddenX);
        hide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                floatBall.setFloatBallVisibility(View.GONE);
                floatBall.setEdgeBarVisibility(View.VISIBLE);
            }
        });
        hide.addUpdateListener(animation -> applyAnimatedPosition(ballParams, animation));

        animatorSet.playSequentially(hide);
        animatorSet.start();
    }

    /**
     * Stops any animation, shows the full ball, recomputes the side and puts x at restX in a
     * single layout update, without animation.
     */
    public final void restorePosition() {
        if (floatBall == null) {
            return;
        }
        cancelAnimation();

        floatBall.setFloatBallVisibility(View.VISIBLE);
        floatBall.setEdgeBarVisibility(View.GONE);
        int screenWidth = ScreenUtils.getScreenWidth(appContext);

        ImageView edgeBar = floatBall.getEdgeBarView();

        WindowManager.LayoutParams ballParams = (WindowManager.LayoutParams) floatBall.getLayoutParams();
        FrameLayout.LayoutParams edgeBarLP = (FrameLayout.LayoutParams) edgeBar.getLayoutParams();

        animatorSet = new AnimatorSet();

        updateDockSide(screenWidth, edgeBar, ballParams, edgeBarLP);
        // restX is -BALL_SIZE on the left and the screen width on the right, as set by
        // updateDockSide.
        ballParams.x = restX;

        if (floatBall.isAttachedToWindow()) {
            windowManager.updateViewLayout(floatBall, ballParams);
        }
    }
}
