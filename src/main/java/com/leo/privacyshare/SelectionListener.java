/*
 * Neither callback carries data, only the fact that the shared selection changed.
 */
package com.leo.privacyshare;

/**
 * The host of the gallery pickers: told after an item joined or left the shared selection.
 */
public interface SelectionListener {
    void onSelectionAdded();

    void onSelectionRemoved();
}
