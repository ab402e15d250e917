/*
 * Shows one AlertDialog per popup on the given activity, tracks it in dialog, and closes it after
 * durationMillis when that is set. Whatever closes the dialog clears dialog and runs the
 * PopupCallback, which lets FloatViewManager move on to the next popup. Timed closes are posted on
 * the main looper, and clear() drops them before closing the current dialog.
 */
package floatball;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import floating.FloatConfig.PopupConfig;
import floating.FloatViewManager;

import util.GlideOptions;

import java.lang.ref.WeakReference;

/**
 * Shows a popup as a dialog on the game's activity. GamePopupManager and ConnectDelayPopupManager
 * show theirs the same way, each with its own instance.
 */
public class PopupDispatcher {

    public static final class Holder {
        public static final PopupDispatcher INSTANCE = new PopupDispatcher();
    }

    /**
     * The popup on screen, null when none shows.
     */
    @Nullable
    public AlertDialog dialog;

    /**
     * Main-looper handler that holds only the timed closes, so clear() can remove all of its
     * callbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The dialog has the title, content, the image when imageUrl is set and a button that opens
     * actionUrl when set. Any close runs the callback once.
     */
    public final void show(WeakReference<Activity> activityRef, PopupConfig popup, PopupCallback callback) {
        Activity activity = activityRef.get();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(popup.title)
                .setMessage(popup.content)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (!TextUtils.isEmpty(popup.actionUrl)) {
                        FloatViewManager.InstanceHolder.instance.openWebPage(popup.actionUrl);
                    }
                });
        if (!TextUtils.isEmpty(popup.imageUrl)) {
            ImageView imageView = new ImageView(activity);
            imageView.setAdjustViewBounds(true);
            // Original size: the dialog gives the view no height to wait for before an image is set.
            Glide.with(activity).load(popup.imageUrl)
                    .apply(GlideOptions.DEFAULT_OPTIONS.override(Target.SIZE_ORIGINAL))
                    .into(imageView);
            builder.setView(imageView);
        }
        AlertDialog shown = builder.create();
        // Set before show(), so even an immediate close clears the field and reports once; dialog
        // is cleared before the callback, so if the callback shows the next popup on this
        // dispatcher, the new dialog stays in the field.
        shown.setOnDismissListener(d -> {
            dialog = null;
            callback.onPopupClosed();
        });
        dialog = shown;
        shown.show();
        if (popup.durationMillis > 0) {
            // The timed close goes through dismiss and so runs the same listener; with
            // durationMillis 5000 the popup closes 5 s after show, and if it was already closed
            // the second dismiss does nothing.
            mainHandler.postDelayed(shown::dismiss, popup.durationMillis);
        }
    }

    /**
     * Closes the popup on screen, which runs its callback.
     */
    public final void clear() {
        // Removes every pending message first, so no timed close fires after this call.
        mainHandler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
