/*
 * Callback that receives the position of a chosen item.
 */
package com.cyrelor.reader.callbacks;

public interface SelectionListener {

    void onSelected(int position);

}
