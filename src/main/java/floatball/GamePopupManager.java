/*
 * Its own PopupDispatcher instance, keeping this type's dialog and timers apart from the others.
 */
package floatball;

/**
 * Popup manager of its own popup type; it shows popups as PopupDispatcher does.
 */
public final class GamePopupManager extends PopupDispatcher {

    public static final class Holder {
        public static final GamePopupManager INSTANCE = new GamePopupManager();
    }
}
