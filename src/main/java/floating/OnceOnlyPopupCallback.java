/*
 * Clears onceOnlyShowing before calling showNextPopup, so that flag is already false by the time
 * the manager chooses what comes next.
 */
package floating;

import floatball.PopupCallback;

/**
 * On close of a type 1 popup: clears its flag and shows the next queued popup.
 */
public final class OnceOnlyPopupCallback implements PopupCallback {
    public final FloatViewManager manager;

    public OnceOnlyPopupCallback(FloatViewManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPopupClosed() {
        manager.onceOnlyShowing = false;
        manager.showNextPopup();
    }
}
