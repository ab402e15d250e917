/*
 * A FrameLayout that inflates a left or right layout holding the ball image, the edge bar, two red
 * points and a label. Clicks on the ball, label and edge bar go to an OnBallClickListener and are
 * each reported as click events. A move past the touch slop is intercepted from the children and
 * turned into raw-screen deltas for an OnDetectDragListener, with vertical moves held at the
 * status bar and navigation bar. The controller installs both listeners and drives visibility
 * through the setters.
 */
package floatball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.billingclient.R;

import analytics.AnalyticsFacade;
import floating.FloatConfig;
import util.ScreenUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class FloatBallView extends FrameLayout {

    /**
     * 球球主体
     */
    public final ImageView floatBall;
    /**
     * 收缩后的卡片
     */
    public final ImageView edgeBar;
    /**
     * 左侧小红点
     */
    public final ImageView redPointLeft;
    /**
     * 右侧小红点
     */
    public final ImageView redPointRight;
    /**
     * 泡泡文本容器
     */
    public final View labelView;
    /**
     * 泡泡文本
     */
    public final TextView ballLabelText;

    /**
     * System touch slop in pixels, the distance a move must exceed before it counts as a drag.
     */
    public final int touchSlop;

    @Nullable
    public OnBallClickListener clickListener;
    @Nullable
    public OnDetectDragListener dragListener;
    /**
     * Raw screen position of the last handled event, set on down and updated after each move so
     * that deltas are counted from it.
     */
    public float lastRawX, lastRawY;

    public FloatConfig.FloatBallConfig cashierItem;

    public FloatBallView(@NonNull Context context, FloatConfig.FloatBallConfig cashierItem, boolean isLeftFloat) {
        super(context);

        this.cashierItem = cashierItem;

        // The layout side is fixed at construction; later side changes only move the red points
        // and edge bar.
        View.inflate(context, isLeftFloat ? R.layout.iap_floating_ball_left_view : R.layout.iap_floating_ball_right_view, this);

        floatBall = findViewById(R.id.float_ball);
        redPointLeft = findViewById(R.id.float_red_point_left);
        redPointRight = findViewById(R.id.float_red_point_right);
        labelView = findViewById(R.id.float_ball_label_view);
        ballLabelText = findViewById(R.id.float_ball_label_txt);
        edgeBar = findViewById(R.id.edge_bar);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Each child forwards to this view's listener, which is separate from the click listener
        // of the frame itself.
        floatBall.setOnClickListener(this::onBallClick);
        ballLabelText.setOnClickListener(this::onLabelClick);
        edgeBar.setOnClickListener(this::onEdgeBarClick);
    }

    private void onBallClick(View v) {
        if (clickListener != null) {
            // The listener runs before the "unfold" click is reported.
            clickListener.onClick(this);
        }
        JSONObject object = new JSONObject();
        try {
            String itemType = cashierItem.itemType;
            object.put("event_name", "cashier_item_click");
            object.put("item_type", TextUtils.isEmpty(itemType) ? "Floating" : itemType);
            object.put("item_status", "unfold");
            AnalyticsFacade.AnalyticsHolder.INSTANCE.track("cashier_item_click", object);
        } catch (JSONException ignored) {
        }
    }

    private void onLabelClick(View v) {
        // The label hides itself before the listener runs, so a later hideLabel finds it gone and
        // returns.
        setFloatLabelVisibility(GONE);
        if (clickListener != null) {
            clickListener.onLabelClick(this);
        }
        JSONObject object = new JSONObject();
        try {
            String itemType = cashierItem.hint.itemType;
            object.put("event_name", "cashier_item_click");
            object.put("item_type", TextUtils.isEmpty(itemType) ? "other" : itemType);
            AnalyticsFacade.AnalyticsHolder.INSTANCE.track("cashier_item_click", object);
        } catch (JSONException ignored) {
        }
    }

    private void onEdgeBarClick(View v) {
        if (clickListener != null) {
            clickListener.onExpandClick(this);
        }
        JSONObject object = new JSONObject();
        try {
            String itemType = cashierItem.itemType;
            object.put("event_name", "cashier_item_click");
            object.put("item_type", TextUtils.isEmpty(itemType) ? "Floating" : itemType);
            // Edge bar taps are reported with status "fold".
            object.put("item_status", "fold");
            AnalyticsFacade.AnalyticsHolder.INSTANCE.track("cashier_item_click", object);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = ev.getRawX();
                lastRawY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE: {
                if (Math.abs(ev.getRawX() - lastRawX) > touchSlop
                        || Math.abs(ev.getRawY() - lastRawY) > touchSlop) {
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float currentRawX = event.getRawX();
                float currentRawY = event.getRawY();

                // Raw y minus local y is the view's top on screen; while that top is above the
                // status bar height, an upward move is held at lastRawY.
                if ((currentRawY - event.getY()) < Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"))) {
                    currentRawY = currentRawY < lastRawY ? lastRawY : currentRawY;
                }

                // Likewise, while the bottom goes past the screen height minus the navigation bar,
                // a downward move is held.
                if ((currentRawY + getHeight() - event.getY()) >
                        (ScreenUtils.getScreenHeight(getContext()) - ScreenUtils.getNavigationBarHeight())) {
                    currentRawY = currentRawY > lastRawY ? lastRawY : currentRawY;
                }

                if (dragListener != null) {
                    dragListener.onDragging(this, currentRawX - lastRawX, currentRawY - lastRawY);
                }

                lastRawX = currentRawX;
                lastRawY = currentRawY;
                // Moves are consumed here and do not reach FrameLayout's own handling.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                Log.d("FloatBallView", "ACTION_UP");
                if (dragListener != null) {
                    // Each ACTION_UP that reaches this view ends the drag, and the controller then
                    // docks the ball again.
                    dragListener.onDragEnd(this);
                }
                break;
            }
            default:
                break;
        }
        return super.onTouchEvent(event);
    }


    public View getLabelView() {
        return labelView;
    }

    /**
     * 设置文案最大宽度
     */
    public void setLabelTxtViewMaxWidth(Context context) {
        // Landscape allows a wider label, d360 against d289 in portrait.
        ballLabelText.setMaxWidth(context.getResources().getDimensionPixelSize(
                (ScreenUtils.isLandscape(context)) ? R.dimen.d360 : R.dimen.d289));
    }

    /**
     * 收缩后的卡片
     */
    public ImageView getEdgeBarView() {
        return edgeBar;
    }

    public void setEdgeBarVisibility(int visibility) {
        edgeBar.setVisibility(visibility);
    }

    public void setFloatBallVisibility(int visibility) {
        floatBall.setVisibility(visibility);
    }

    public void setBallLabelTxt(String labelTxt) {
        ballLabelText.setText(labelTxt);
    }

    public void setFloatLabelVisibility(int visibility) {
        labelView.setVisibility(visibility);
    }

    public int getEdgeBarVisibility() {
        return edgeBar.getVisibility();
    }

    public int getFloatBallVisibility() {
        return floatBall.getVisibility();
    }

    public int getFloatLabelVisibility() {
        return labelView.getVisibility();
    }

    /**
     * 显示时只显示远离贴边一侧的红点，隐藏时两侧都隐藏
     */
    public final void setRedPointVisibility(boolean left, int visibility) {
        // Shown for a left dock, the right point appears, and for a right dock the left one;
        // hiding clears both.
        if (visibility == VISIBLE) {
            (left ? redPointRight : redPointLeft).setVisibility(visibility);
        } else {
            redPointLeft.setVisibility(visibility);
            redPointRight.setVisibility(visibility);
        }
    }

    /**
     * An overload taking OnBallClickListener; it only stores the listener used by the child click
     * handlers.
     */
    public void setOnClickListener(@Nullable OnBallClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnDetectDragListener(@Nullable OnDetectDragListener dragListener) {
        this.dragListener = dragListener;
    }

    public interface OnBallClickListener {
        void onClick(View v);

        void onLabelClick(View v);

        void onExpandClick(View v);
    }

    public interface OnDetectDragListener {
        void onDragging(View v, float dx, float dy);

        void onDragEnd(View v);
    }
}
