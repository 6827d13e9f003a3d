// Stand-in for the ezcast SDK, which can't be had here: told when an Api can't reach its device.
package com.teltetix.androidkit.ezcast;

public interface ConnectionManager {

    void onConnectionFailed(Api api, Exception error);
}
