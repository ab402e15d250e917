/*
 * Clears pullSkuShowing before calling showNextPopup, so the flag is already false when the
 * manager picks the next popup.
 */
package floating;

import floatball.PopupCallback;

/**
 * On close of a type 3 popup: clears its flag and shows the next queued popup.
 */
public final class DelayPopupCallback implements PopupCallback {
    public final FloatViewManager manager;

    public DelayPopupCallback(FloatViewManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPopupClosed() {
        manager.pullSkuShowing = false;
        manager.showNextPopup();
    }
}
