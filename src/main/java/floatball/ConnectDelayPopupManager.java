/*
 * Its own PopupDispatcher singleton, so this type's dialog and timers are kept apart from those of
 * the other managers.
 */
package floatball;

/**
 * Popup manager of its own popup type; it shows popups as PopupDispatcher does.
 */
public final class ConnectDelayPopupManager extends PopupDispatcher {

    public static final class Holder {
        public static final ConnectDelayPopupManager INSTANCE = new ConnectDelayPopupManager();
    }
}
