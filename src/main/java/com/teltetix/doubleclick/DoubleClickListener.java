/*
 * Callbacks for a view's single and double clicks, as onDoubleClick sorts them.
 */
package com.teltetix.doubleclick;

import android.view.View;

public interface DoubleClickListener {
    void onSingleClick(View v);

    void onDoubleClick(View v);
}
