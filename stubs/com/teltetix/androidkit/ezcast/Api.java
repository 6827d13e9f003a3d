// Stand-in for the ezcast SDK, which can't be had here: a connection to one device.
package com.teltetix.androidkit.ezcast;

public interface Api {

    void connect();

    void disconnect();
}
