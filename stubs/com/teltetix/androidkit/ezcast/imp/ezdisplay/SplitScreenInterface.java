// Stand-in for the ezcast SDK, which can't be had here: a display that shares the screen.
package com.teltetix.androidkit.ezcast.imp.ezdisplay;

public interface SplitScreenInterface {

    int getSplitCount();
}
