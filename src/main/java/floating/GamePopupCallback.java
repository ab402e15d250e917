/*
 * Clears gameShowing before calling showNextPopup, so that flag already reads false while the
 * manager chooses the next popup.
 */
package floating;

import floatball.PopupCallback;

/**
 * On close of a type 2 popup: clears its flag and shows the next queued popup.
 */
public final class GamePopupCallback implements PopupCallback {
    public final FloatViewManager manager;

    public GamePopupCallback(FloatViewManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPopupClosed() {
        manager.gameShowing = false;
        manager.showNextPopup();
    }
}
