/*
 * Callback for implementers to react when a drag event occurs.
 */
package com.valvanex.android.ui.phone.interfaces;

public interface DragAndDropReactor {

    public void reactOnDragEvent();
}
