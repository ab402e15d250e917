/*
 * Shows a floating ball and popups over the current activity, driven by a JSON configuration.
 * attachActivity stores a weak activity reference and posts initFloatView to the main handler.
 * initFloatView then registers a configuration-change receiver, parses the JSON, prunes the stored
 * display records, sets up the ball panel and the ball, and offers the first eligible popup from
 * the start-game list and from the connect-delay list. canShowPopup decides, and records, whether
 * a popup may show for its trigger mode. While any of the three showing flags is set, showPopup
 * queues new popups in pendingQueue, and showNextPopup drains that queue unless hidden, paused or
 * skipShow is set.
 */
package floating;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.billingclient.floating.WebActivity;

import common.AbTestConfig;
import common.PopupListParser;

import floatball.ConnectDelayPopupManager;
import floatball.FloatBallController;
import floatball.FloatBallPanelController;
import floatball.GamePopupManager;
import floatball.PopupDispatcher;

import floating.FloatConfig.FloatBallConfig;
import floating.FloatConfig.HintConfig;
import floating.FloatConfig.PopupConfig;

import util.ActivityUtils;
import util.JsonListUtils;
import util.PreferenceStore;
import util.ScreenUtils;

import web.PreloadWebView;
import web.WebUrls;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理悬浮球和弹窗的显示
 */
public final class FloatViewManager {
    public final String tag = FloatViewManager.class.getSimpleName();

    /**
     * This is set by attachActivity. It is the context used to register and unregister
     * configChangeReceiver.
     */
    public Application application;
    /**
     * The reference is weak so this shared manager does not keep an activity alive. getActivity
     * returns null once the activity has been collected.
     */
    public WeakReference<Activity> activityRef;
    /**
     * All popup scheduling goes through this main-thread handler. dismissFloatView clears every
     * pending callback on it, including delayed popups and an initFloatView posted by
     * attachActivity but not yet run.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * initFloatView replaces this on every run. It becomes null when the JSON is blank.
     */
    public FloatConfig floatConfig; // Store the parsed config
    /**
     * true表示类型1的弹窗正在显示
     */
    public boolean onceOnlyShowing = false;
    /**
     * true表示类型2的弹窗正在显示
     */
    public boolean gameShowing = false;
    /**
     * true表示类型3的弹窗正在显示
     */
    public boolean pullSkuShowing = false;
    /**
     * 是否取消显示浮层
     */
    public boolean skipShow;
    /***
     * 暂存待显示的弹窗，每次只显示一个弹窗，按顺序执行。
     */
    public final LinkedList<PopupConfig> pendingQueue = new LinkedList<>();
    /**
     * openWebPage sets this. While it is true, showNextPopup returns without polling, and a
     * delayed popup that fires is queued but not shown.
     */
    public boolean paused = false;
    /**
     * This blocks showNextPopup and delayed popups in the same way as paused.
     */
    public boolean hidden = false;

    /**
     * This is null until an initFloatView run gets past its activity check. While it is null,
     * onScreenOrientationChanged never dismisses anything.
     */
    public Boolean screenHorizontal;

    /**
     * This uses the holder idiom: instance is created when InstanceHolder is first accessed, and
     * the JVM's class initialization makes that creation thread-safe.
     */
    public static final class InstanceHolder {
        public static final FloatViewManager instance = new FloatViewManager();
    }


    /**
     * 在WebActivity中打开链接
     */
    public final void openWebPage(String url) {
        Activity activity = getActivity();
        if (ActivityUtils.isInvalid(activity) || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("extra_url", url);
        activity.startActivity(intent);
        // Setting paused first means the showNextPopup call below returns at once, without polling
        // the queue.
        FloatViewManager manager = InstanceHolder.instance;
        manager.paused = true;
        manager.showNextPopup();
    }

    /**
     * This receiver is registered on the application for ACTION_CONFIGURATION_CHANGED.
     * dismissAllFloatViews unregisters it and sets it back to null.
     */
    @Nullable
    public ConfigChangeReceiver configChangeReceiver;

    /**
     * 将配置信息解析、校验Preference缓存列表，并执行顺序显示悬浮球和弹窗
     */
    private void initFloatView(Activity activity, String json) {
        // 预加载WebView
        new PreloadWebView(activity).loadUrl(WebUrls.preloadUrl);

        //if call dismissFloatView() before initFloatView() has been called, just return.
        if (skipShow) {
            // Consumes the flag set by dismissFloatView, so the next attachActivity can show
            // views again. The WebView preload above has already run.
            skipShow = false;
            return;
        }
        // This can be a different activity from the parameter if attachActivity has replaced
        // activityRef since the post. The parameter is used only for the WebView preload.
        Activity currentActivity = getActivity();
        // 如果获取不到Activity或者Activity已经失效了，则不执行后续步骤。
        if (ActivityUtils.isInvalid(currentActivity)) {
            return;
        }
        // The orientation recorded here is the baseline that onScreenOrientationChanged compares
        // against.
        screenHorizontal = ScreenUtils.isLandscape(currentActivity);
        // A receiver from an earlier attach is released before its replacement is registered.
        if (null != configChangeReceiver) {
            application.unregisterReceiver(configChangeReceiver);
        }
        configChangeReceiver = new ConfigChangeReceiver(this);
        // Android 13 added the overload that takes an exported flag; older releases accept only
        // the filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(configChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED), Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(configChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        }
        // With blank JSON, the receiver is still registered, but nothing after this point runs.
        FloatConfig config = PopupListParser.isBlank(json) ? null : parseFloatViewConfig(json);
        floatConfig = config;
        // start show popup and ball floatView
        if (null != config) {
            List<PopupConfig> startGameList = config.startGamePopups;
            List<PopupConfig> pullSkuList = config.pullSkuPopups;
            List<PopupConfig> connectDelayList = config.connectDelayPopups;
            // PreferenceStore is initialised before any of the gets and puts below.
            PreferenceStore.init(getActivity());
            // combine a one-list
            List<PopupConfig> hybridList = new ArrayList<>();
            if (null != startGameList && startGameList.size() > 0) {
                hybridList.addAll(startGameList);
            }
            if (null != connectDelayList && connectDelayList.size() > 0) {
                hybridList.addAll(connectDelayList);
            }
            if (null != pullSkuList && pullSkuList.size() > 0) {
                hybridList.addAll(pullSkuList);
            }
            // 移除超过一天的每日弹窗记录
            String oncePerDayRecords = PreferenceStore.get(getActivity(), "once_per_day");
            if (!TextUtils.isEmpty(oncePerDayRecords)) {
                try {
                    JSONArray jsonArray = new JSONArray(oncePerDayRecords);
                    // The loop runs from the end so that remove(i) does not shift entries not yet
                    // visited. Example: records stamped now minus 2 days and now minus 1 hour
                    // leave only the second. Entries that are not objects are kept.
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (null != jsonObject) {
                            long time = jsonObject.optLong("popUpTime");
                            long now = System.currentTimeMillis();
                            // The test is strict, so a record exactly 86,400,000 ms old survives
                            // this pruning.
                            if (now - time > TimeUnit.DAYS.toMillis(1)) {
                                jsonArray.remove(i);
                            }
                        }
                    }
                    PreferenceStore.put(getActivity(), "once_per_day", jsonArray.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // 处理一次性弹窗记录，如果弹窗记录不在服务器返回的可显示列表里。移除弹窗记录
            String storedOnceOnlyRecords = PreferenceStore.get(getActivity(), "once_only");
            if (!TextUtils.isEmpty(storedOnceOnlyRecords)) {
                ArrayList<String> records = JsonListUtils.parse(storedOnceOnlyRecords);
                // This loop also runs backwards because remove(int) removes by index. Example:
                // with stored ["a","b"] and only "b" offered, the stored list becomes ["b"]. If
                // the JSON failed to parse, hybridList is empty and every record is removed.
                // once_per_game is never pruned here.
                for (int index = records.size() - 1; index >= 0; index--) {
                    String popupId = records.get(index);
                    boolean contains = false;
                    for (int pos = 0; pos < hybridList.size(); pos++) {
                        if (hybridList.get(pos).popupId.equals(popupId)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        // not contains, remove the record
                        records.remove(index);
                    }
                }
                JSONArray jsonArray = new JSONArray(records);
                PreferenceStore.put(getActivity(), "once_only", jsonArray.toString());
            }
            // floatConfig is the same object as config at this point.
            FloatBallConfig floatBallConfig = floatConfig.floatBall;
            if (null != floatBallConfig) {
                Log.d(tag, "show float ball");
                // 面板尚未创建时，先绑定Activity并加载面板地址
                FloatBallPanelController panelController = FloatBallPanelController.Holder.INSTANCE;
                // The panel is set up only once. A later run with a different panelUrl leaves the
                // existing panel as it is.
                if (panelController.panelView == null) {
                    panelController.activityRef = activityRef;
                    Activity ballActivity = activityRef.get();
                    if (!ActivityUtils.isInvalid(ballActivity)) {
                        panelController.application = (Application) ballActivity.getApplicationContext();
                        panelController.activity = ballActivity;
                        panelController.windowManager = ballActivity.getWindowManager();
                        String panelUrl = floatBallConfig.panelUrl;
                        panelController.panelUrl = panelUrl;
                        panelController.loadPanel(panelUrl);
                    }
                }
                // The ball is shown even when panel setup was skipped because the activity was
                // invalid.
                showFloatBall(activityRef, floatBallConfig);
            }
            if (startGameList != null && startGameList.size() > 0) {
                showFirstPopup(startGameList);
            }
            if (connectDelayList != null && connectDelayList.size() > 0) {
                // If the start-game popup is already on screen, the popup chosen here goes into
                // pendingQueue through showPopup, either at once or after its delay.
                showFirstPopup(connectDelayList);
            }
        }
    }

    public final void showFloatBall(@NonNull WeakReference<Activity> activityRef, @NonNull FloatBallConfig config) {
        // The third argument goes to the ball controller; the ball's tap runs it, and it shows the
        // panel of FloatBallPanelController.
        FloatBallController.Holder.INSTANCE.show(activityRef, config, () -> FloatBallPanelController.Holder.INSTANCE.showPanel());
    }

    public final void dismissFloatView() {
        Log.d(tag, "dismissFloatView()");
        // 在异步初始化未完成时如果调消关闭接口，没有了初始化成功的标志。所以这里要设置一个skipShow
        skipShow = true;
        // Removing the callbacks first means a delayed popup cannot add itself back to the queue
        // after the clear below. The three showing flags are not reset here.
        mainHandler.removeCallbacksAndMessages(null);
        pendingQueue.clear();
        FloatBallPanelController.Holder.INSTANCE.dismiss(true);
        PopupDispatcher.Holder.INSTANCE.clear();
        GamePopupManager.Holder.INSTANCE.clear();
        ConnectDelayPopupManager.Holder.INSTANCE.clear();
    }

    /***
     * 根据触发条件判断弹窗是否可以显示：1一次性，2一天一次，3一对局一次，其他返回false
     * @param popupConfig 配置的弹窗信息
     * @return true 可以显示, false不可显示
     */
    public final boolean canShowPopup(@NonNull PopupConfig popupConfig) {
        // The popup is recorded as shown during this check, before showPopup runs. A popup that is
        // then queued, or dropped by dismissFloatView, still counts as shown. Modes 1 and 3 share
        // this logic but use separate preference keys.
        if (popupConfig.triggerMode == 1) {
            // 一次性弹窗逻辑处理，从缓存信息获取已经显示过的popupId，如果已经显示过了，则不显示
            String value = PreferenceStore.get(getActivity(), "once_only");
            if (TextUtils.isEmpty(value)) {
                ArrayList<String> strings = new ArrayList<>();
                strings.add(popupConfig.popupId);
                String json = JsonListUtils.toJson(strings);
                PreferenceStore.put(getActivity(), "once_only", json);
                return true;
            } else {
                // 读取出来的Json：[v1,v2,v3,v4]
                ArrayList<String> savedOnceOnlyList = JsonListUtils.parse(value);
                // Example: stored ["p1"]. For p1 this returns false and writes nothing. For p2 the
                // stored list becomes ["p1","p2"] and this returns true.
                if (savedOnceOnlyList.contains(popupConfig.popupId)) {
                    return false;
                } else {
                    savedOnceOnlyList.add(popupConfig.popupId);
                    String json = JsonListUtils.toJson(savedOnceOnlyList);
                    PreferenceStore.put(getActivity(), "once_only", json);
                    return true;
                }
            }
        } else if (popupConfig.triggerMode == 2) {
            return canShowOncePerDay(popupConfig);
        } else if (popupConfig.triggerMode == 3) {
            // 为每个对局的弹窗存储记录并设置相关信息
            String value = PreferenceStore.get(getActivity(), "once_per_game");
            if (TextUtils.isEmpty(value)) {
                ArrayList<String> strings = new ArrayList<>();
                strings.add(popupConfig.popupId);
                String json = JsonListUtils.toJson(strings);
                PreferenceStore.put(getActivity(), "once_per_game", json);
                return true;
            } else {
                // 读取出来的Json：[v1,v2,v3,v4]
                ArrayList<String> savedOnceOnlyList = JsonListUtils.parse(value);
                if (savedOnceOnlyList.contains(popupConfig.popupId)) {
                    return false;
                } else {
                    savedOnceOnlyList.add(popupConfig.popupId);
                    String json = JsonListUtils.toJson(savedOnceOnlyList);
                    PreferenceStore.put(getActivity(), "once_per_game", json);
                    return true;
                }
            }
        }
        // Any other triggerMode, including 0 from a missing value, returns false and writes no
        // record.
        return false;
    }

    public final void showPopup(@NonNull PopupConfig popup) {
        // This checks only for null. A finishing or destroyed activity still gets through.
        if (getActivity() == null) {
            return;
        }
        // When delayMillis is positive, the runnable sets it to 0 on the shared config object, so
        // the same popup is not delayed again when it is dequeued. When delayMillis is 0 or less,
        // the popup waits in the queue until showNextPopup runs.
        if (onceOnlyShowing || gameShowing || pullSkuShowing) {
            long delay = popup.delayMillis;
            if (delay > 0) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popup.delayMillis = 0L;
                        pendingQueue.offer(popup);
                        if (!onceOnlyShowing && !gameShowing && !pullSkuShowing && !hidden && !paused) {
                            showNextPopup();
                        }
                    }
                }, delay);
            } else {
                pendingQueue.offer(popup);
            }
            return;
        }
        // This method does not wait on delayMillis itself. A popupType other than 1 to 3 sets no
        // flag and shows nothing, although canShowPopup has already recorded the popup.
        int type = popup.popupType;
        if (type == 1) {
            onceOnlyShowing = true;
            PopupDispatcher.Holder.INSTANCE.show(activityRef, popup, new OnceOnlyPopupCallback(this));
        } else if (type == 2) {
            gameShowing = true;
            GamePopupManager.Holder.INSTANCE.show(activityRef, popup, new GamePopupCallback(this));
        } else if (type == 3) {
            pullSkuShowing = true;
            ConnectDelayPopupManager.Holder.INSTANCE.show(activityRef, popup, new DelayPopupCallback(this));
        }
    }

    public final void showNextPopup() {
        // skipShow also blocks the queue between dismissFloatView and the next initFloatView.
        if (hidden || paused || skipShow) {
            return;
        }
        // The queue is first in, first out. poll returns null when it is empty, and then nothing
        // happens.
        PopupConfig pop = pendingQueue.poll();
        if (pop != null) {
            showPopup(pop);
        }
    }

    /***
     * 投放弹窗数据，显示列表中第一个满足显示条件的弹窗
     * @param popupConfig 弹窗配置信息
     */
    public final void showFirstPopup(List<PopupConfig> popupConfig) {
        if (popupConfig == null || popupConfig.size() <= 0) {
            return;
        }
        // canShowPopup writes records as it checks. For a mode-2 popup still inside its day, it
        // returns false but also refreshes the stored time. The walk stops at the first popup that
        // returns true.
        for (int index = 0; index < popupConfig.size(); index++) {
            PopupConfig popup = popupConfig.get(index);
            if (canShowPopup(popup)) {
                showPopup(popup);
                return;
            }
        }
    }

    public final void startClientAction(String lightUserId, String action, String data) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // userId is added only once the intent is known to resolve. Otherwise nothing is launched
        // and only a log line is written.
        Intent intent = ActivityUtils.createIntent(action, data);
        if (ActivityUtils.isResolvable(activity, intent)) {
            intent.putExtra("userId", lightUserId);
            activity.startActivity(intent);
        } else {
            Log.d(tag, "Current client doesn't support. action = " + action);
        }
    }

    /**
     * 解析浮层配置，解析失败时返回已解析的部分
     */
    private FloatConfig parseFloatViewConfig(String json) {
        // A JSONException from the outer parse or from any nested step returns this object partly
        // filled: the fields set before the failure keep their values, and the rest stay null.
        FloatConfig config = new FloatConfig();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The A/B test values are written to the shared singleton before anything else is
            // read. A missing key gives an empty string.
            AbTestConfig abTestConfig = AbTestConfig.Holder.INSTANCE;
            abTestConfig.testId = jsonObject.optString("testId");
            abTestConfig.testGroups = jsonObject.optString("testGroups");
            JSONObject floatingBallObject = jsonObject.optJSONObject("floatingBall");
            if (null != floatingBallObject) {
                FloatBallConfig floatBall = new FloatBallConfig();
                floatBall.panelUrl = floatingBallObject.optString("panelUrl");
                // optDouble returns NaN for a missing key, and the cast keeps it as NaN.
                floatBall.positionX = (float) floatingBallObject.optDouble("x");
                floatBall.positionY = (float) floatingBallObject.optDouble("y");
                floatBall.itemType = floatingBallObject.optString("itemType");
                floatBall.iconAnimate = floatingBallObject.optString("iconAnimate");
                floatBall.iconHalf = floatingBallObject.optString("iconHalf");
                floatBall.point = floatingBallObject.optInt("point");

                JSONObject floatHintObject = floatingBallObject.optJSONObject("hint");
                if (null != floatHintObject) {
                    HintConfig hint = new HintConfig();
                    hint.clickUrl = floatHintObject.optString("clickUrl");
                    hint.text = floatHintObject.optString("text");
                    hint.itemType = floatHintObject.optString("itemType");
                    hint.dismissTime = floatHintObject.optInt("dismissTime");
                    floatBall.hint = hint;
                }
                config.floatBall = floatBall;
            }

            config.startGamePopups = PopupListParser.parse(jsonObject.optJSONArray("startGamePopup"));
            config.pullSkuPopups = PopupListParser.parse(jsonObject.optJSONArray("pullSkuPopup"));
            config.connectDelayPopups = PopupListParser.parse(jsonObject.optJSONArray("connectDelayPopup"));
        } catch (JSONException e) {
            Log.d(tag, "parseFloatViewConfig fail ： " + e.getMessage());
        }
        return config;
    }

    /***
     * 一天一次的弹窗判断，显示记录存入到PRE中。
     * @param popupConfig popup弹窗配置信息
     * @return TRUE 表示可以显示，FALSE不可以显示
     */
    public final boolean canShowOncePerDay(@NonNull PopupConfig popupConfig) {
        // Records are stored as a JSON array of {popUpId, popUpTime} objects.
        String records = PreferenceStore.get(getActivity(), "once_per_day");
        if (TextUtils.isEmpty(records)) {
            try {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("popUpId", popupConfig.popupId);
                jsonObject.put("popUpTime", System.currentTimeMillis());
                jsonArray.put(jsonObject);
                PreferenceStore.put(getActivity(), "once_per_day", jsonArray.toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONArray jsonArray = new JSONArray(records);
                boolean contains = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    String popUpId = jsonObject.optString("popUpId");
                    if (TextUtils.equals(popupConfig.popupId, popUpId)) {
                        contains = true;
                        long time = jsonObject.optLong("popUpTime");
                        long now = System.currentTimeMillis();
                        // A check within a day refreshes the stored time, so the window slides.
                        // Example: shown at T, checked at T+20h gives false and stores T+20h;
                        // checked at T+30h gives false again. Exactly one day old counts as
                        // expired.
                        if (now - time < TimeUnit.DAYS.toMillis(1)) {
                            // 如果仍然在1天内，则需要更新弹窗时间
                            jsonObject.put("popUpTime", System.currentTimeMillis());
                            PreferenceStore.put(getActivity(), "once_per_day", jsonArray.toString());
                            return false;
                        }
                        // An expired record falls through to return true, but its stored time is
                        // not refreshed.
                        break;
                    }
                }
                if (!contains) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("popUpId", popupConfig.popupId);
                    jsonObject.put("popUpTime", System.currentTimeMillis());
                    jsonArray.put(jsonObject);
                    PreferenceStore.put(getActivity(), "once_per_day", jsonArray.toString());
                    return true;
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This is reached only after a JSONException.
        return false;
    }

    public final Activity getActivity() {
        // This returns null when there is no reference yet or the activity has been collected.
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * The reference is stored even when the activity turns out to be invalid. Initialization is
     * posted rather than run inline, so dismissFloatView can still cancel it.
     */
    public final void attachActivity(WeakReference<Activity> activityRef, String json) {
        // A null reference is ignored and the previous reference is kept.
        if (null == activityRef) {
            return;
        }
        this.activityRef = activityRef;
        Activity activity = activityRef.get();
        // For an invalid activity, the reference is still stored but no initialisation is posted.
        if (ActivityUtils.isInvalid(activity)) {
            return;
        }
        application = (Application) activity.getApplicationContext();
        // The lambda holds the activity strongly until it runs.
        mainHandler.post(() -> initFloatView(activity, json));
    }

    public final void dismissAllFloatViews() {
        Log.d(tag, "dismissAllFloatView()");
        dismissFloatView();
        FloatBallController ballController = FloatBallController.Holder.INSTANCE;
        ballController.hide();
        FrameLayout floatLayout = ballController.floatBall;
        if (floatLayout != null) {
            // The view is removed only while it is attached and a window manager exists. floatBall
            // is set to null in either case.
            if (floatLayout.isAttachedToWindow() && ballController.windowManager != null) {
                ballController.windowManager.removeViewImmediate(floatLayout);
            }
            ballController.floatBall = null;
        }
        if (null != configChangeReceiver) {
            // application is non-null here, because the receiver is only ever registered through
            // it.
            application.unregisterReceiver(configChangeReceiver);
            configChangeReceiver = null;
        }
    }

    public final void onScreenOrientationChanged(Activity activity) {
        boolean isScreenHorizontal = ScreenUtils.isLandscape(activity);
        // hideToEdge runs on every call, before the orientation comparison.
        FloatBallController.Holder.INSTANCE.hideToEdge();
        Log.d(tag, "mIsScreenHorizontal = " + screenHorizontal);
        // The Boolean is unboxed for the comparison. screenHorizontal is not updated here.
        // Example: init in landscape stores true; rotating to portrait dismisses the views;
        // rotating back then matches true, so nothing happens.
        if (null != screenHorizontal && isScreenHorizontal != screenHorizontal) {
            // 横竖屏发生变化时直接移除浮层
            Log.d(tag, "change different and update");
            dismissFloatView();

        }
    }
}
