package com.teltetix.aoa.api.jrpc;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

/**
 * Talks to a stand-in USB display over TCP, for the test action. Its host and port are the
 * settings below, this machine by default.
 */
public class FakeClient extends StreamClient {

    public static final String PREFS_NAME = "fake_accessory";
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";
    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_PORT = 5288;

    public FakeClient(Context context, ConfigListener configListener) {
        super(context, configListener);
    }

    @Override
    protected Closeable openLink() throws IOException {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Socket socket = new Socket(settings.getString(KEY_HOST, DEFAULT_HOST), settings.getInt(KEY_PORT, DEFAULT_PORT));
        mInput = socket.getInputStream();
        mOutput = socket.getOutputStream();
        return socket;
    }
}
