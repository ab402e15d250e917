/*
 * Close hook that PopupDispatcher runs from the dialog's dismiss listener.
 */
package floatball;

/**
 * Runs once when a popup closes.
 */
public interface PopupCallback {
    void onPopupClosed();
}
