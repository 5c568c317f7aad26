/*
 * Base for purchase flows that report state changes to observers, together with the callback that
 * a confirmation dialog answers through.
 */
package com.cyrelor.base;

import java.util.Observable;

/**
 * An Observable that takes an item through confirmation and purchase; observers hear of each
 * change of its state.
 */
public abstract class PurchaseFlow extends Observable {

    /** The answer to a confirmation dialog. */
    public interface ConfirmCallback {
        void onConfirm();

        void onCancel();

        void onDismiss();
    }
}
