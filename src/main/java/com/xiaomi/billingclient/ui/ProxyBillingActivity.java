package com.xiaomi.billingclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import common.AnalyticsFacade;

import util.ActivityUtils;
import util.ErrorCodes;

/**
 * 收银台的代理Activity，用于启动收银台，并把收银台的结果返回
 */
public class ProxyBillingActivity extends Activity {
    public final String tag = getClass().getSimpleName();
    // 是否是正常退出的，用于区分异常情况。
    public boolean normalExit = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means this is a recreated instance. The cashier is already open,
        // so it is not launched a second time; its result comes to this instance.
        if (savedInstanceState != null) {
            return;
        }
        Log.d(tag, "onCreate");
        reportStep(20);
        ActivityUtils.prepareWindow(this);
        Intent extras = getIntent();
        if (extras != null) {
            try {
                reportStep(21);
                // Step 1. 创建收银台intent
                Intent cashierIntent = ActivityUtils.createIntent("com.xiaomi.global.payment.PAYMENT", "com.xiaomi.global.payment.PAYMENT_DISCOVER");
                // Falls back to the generic payment action when nothing handles the first one. If
                // neither resolves, startActivityForResult throws ActivityNotFoundException, and
                // the catch below logs it, reports step 23 and finishes.
                if (!ActivityUtils.isResolvable(this, cashierIntent)) {
                    cashierIntent.setAction("android.intent.action.PAYMENT");
                }
                final String packageName = extras.getStringExtra("packageName");
                // Step 2. 设置收银台参数
                cashierIntent.putExtra("flag", "developer");
                cashierIntent.putExtra("packageName", packageName);
                cashierIntent.putExtra("payInfo", extras.getStringExtra("payInfo"));
                cashierIntent.putExtra("sdkVersionCode", 114);
                cashierIntent.putExtra("skuType", extras.getStringExtra("skuType"));
                // The caller's extras are copied last, so any caller key with the same name
                // overwrites the values set above, including flag and sdkVersionCode.
                cashierIntent.putExtras(extras.getExtras());

                // Step 3. 启动收银台Activity
                startActivityForResult(cashierIntent, 100);
                reportStep(22);
            } catch (Exception e) {
                Log.d(tag, "start launch fail = " + e.getMessage());
                reportStep(23);
                finish();
            }
        }
    }

    @Override
    public final void onResume() {
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.onResume();
        // hide system bars
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 接收收银台的返回结果，并封装回调结果
        if (requestCode == 100 && resultCode == 200 && data != null) {
            String flag = data.getStringExtra("backFlag");
            Log.d(tag, "flag = " + flag);
            if (TextUtils.equals(flag, "cancel")) {
                // 收银台取消
                ActivityUtils.sendResult(this, 1);
            } else if (TextUtils.equals(flag, "payment")) {
                String result = data.getStringExtra("purchase");
                if (ActivityUtils.isEmpty(result)) {
                    // 收银台返回成功，但无Purchase结果数据
                    ActivityUtils.sendResult(this, 9);
                } else {
                    ActivityUtils.sendResult(this, 0, result);
                }
            }
        }
        // Set before finish() so that onDestroy skips its fallback error result.
        normalExit = true;
        finish();
    }

    @Override
    public final void onDestroy() {
        Log.d(tag, "onDestroy.mNormalExit == " + normalExit);
        // Any destroy not preceded by onActivityResult, a failed cashier launch included, reports
        // code 9 to the caller, except one for a configuration change, whose recreated instance
        // gets the result.
        if (!normalExit && !isChangingConfigurations()) {
            ActivityUtils.sendResult(this, 9);
        }
        super.onDestroy();
    }

    public final void reportStep(int step) {
        AnalyticsFacade.Holder.INSTANCE.report("cashier_process", ErrorCodes.describe(step));
    }
}
