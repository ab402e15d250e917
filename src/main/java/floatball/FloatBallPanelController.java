/*
 * Keeps one WebView panel for the float ball: loadPanel creates it on the stored activity and
 * starts loading, showPanel wraps it in a dialog, and dismiss closes it or also destroys it. Both
 * loadPanel and showPanel read the activity field, so it has to be set first. Any close of the
 * dialog, including dismiss, calls FloatBallController.dockToEdge.
 */
package floatball;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import util.ActivityUtils;

import java.lang.ref.WeakReference;

/**
 * The ball's panel: a web page loaded at attach and shown over the game when the ball is tapped.
 */
public final class FloatBallPanelController {

    public static final class Holder {
        public static final FloatBallPanelController INSTANCE = new FloatBallPanelController();
    }

    public WeakReference<Activity> activityRef;
    public Application application;
    public Activity activity;
    public WindowManager windowManager;
    public String panelUrl;
    /**
     * Null until loadPanel runs, and again after dismiss(true).
     */
    @Nullable
    public WebView panelView;
    @Nullable
    public Dialog panelDialog;

    /**
     * Loads the panel page ahead of time; it is not on screen yet.
     */
    public final void loadPanel(String url) {
        // Builds the view on the activity field, which has to be set before this is called.
        panelView = new WebView(activity);
        panelView.loadUrl(url);
    }

    /**
     * Shows the loaded panel over the activity, taking it off any earlier parent first. When the
     * panel is closed by back or by a touch outside it, the ball docks back to its edge.
     */
    public final void showPanel() {
        if (panelView == null || ActivityUtils.isInvalid(activity)) {
            return;
        }
        // A view can have only one parent, so the panel is taken out of the earlier dialog's
        // content before it goes into a new one; otherwise setContentView would throw.
        if (panelView.getParent() != null) {
            ((ViewGroup) panelView.getParent()).removeView(panelView);
        }
        panelDialog = new Dialog(activity);
        panelDialog.setContentView(panelView);
        panelDialog.setCanceledOnTouchOutside(true);
        // Runs on every close, including the dismiss() call below, so the ball docks after a back
        // press, an outside touch or a programmatic close alike.
        panelDialog.setOnDismissListener(d -> FloatBallController.Holder.INSTANCE.dockToEdge());
        panelDialog.show();
    }

    /**
     * Closes the panel if it shows; with true the panel is also destroyed, so the next attach loads
     * it again.
     */
    public final void dismiss(boolean destroy) {
        if (panelDialog != null && panelDialog.isShowing()) {
            panelDialog.dismiss();
        }
        // The field is dropped even when the dialog was not showing, so no closed dialog is kept.
        panelDialog = null;
        if (destroy && panelView != null) {
            panelView.destroy();
            panelView = null;
        }
    }
}
