package com.teltetix.aoa.api.jrpc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.utils.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The reading and writing both transports share: messages come in with a 4-byte little-endian
 * length before each, are read on a thread of their own and go to process().
 */
public abstract class StreamClient extends Client {

    private static final String TAG = "StreamClient";

    protected InputStream mInput;
    protected OutputStream mOutput;
    private Closeable mLink;
    private volatile boolean mConnected;

    public StreamClient(Context context, ConfigListener configListener) {
        super(context, configListener);
    }

    /**
     * Opens the link and sets mInput and mOutput on it; closing the returned link ends both.
     */
    protected abstract Closeable openLink() throws IOException;

    @Override
    public void connect() {
        try {
            mLink = openLink();
        } catch (final IOException e) {
            Log.e(TAG, "connect fail", e);
            // Reported once connect has returned, so that its caller has set the listener.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleException(e);
                }
            });
            return;
        }
        mConnected = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readMessages();
            }
        }, TAG).start();
        pingServer();
    }

    private void readMessages() {
        // An accessory's read returns one USB transfer and drops what doesn't fit the buffer, so
        // reads go through a buffer as large as a transfer.
        DataInputStream input = new DataInputStream(new BufferedInputStream(mInput, 16384));
        byte[] header = new byte[4];
        try {
            while (mConnected) {
                input.readFully(header);
                byte[] body = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                input.readFully(body);
                process(new String(body));
            }
        } catch (IOException e) {
            // After disconnect the closed link ends the read; only a link lost otherwise is reported.
            if (mConnected) {
                Log.e(TAG, "link lost", e);
                mConnected = false;
                handleException(e);
            }
        }
    }

    @Override
    public void disconnect() {
        mConnected = false;
        if (mLink != null) {
            try {
                mLink.close();
            } catch (IOException e) {
                Log.e(TAG, "close fail", e);
            }
            mLink = null;
        }
    }

    @Override
    protected synchronized void sendDataToServer(ByteBuffer byteBuffer) throws IOException {
        if (!mConnected) {
            throw new IOException("not connected");
        }
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        mOutput.write(bytes);
    }

    /**
     * Header and body go out from the timers, the reader and the capture alike: one message at a
     * time keeps them together. dequeueH264Data holds the same lock over each frame's two parts.
     */
    @Override
    protected synchronized void sendJSONRpc(String jsonStr) throws IOException {
        super.sendJSONRpc(jsonStr);
    }

    /**
     * The capture queues frames while the reader's videoformat reply drains them.
     */
    @Override
    public synchronized void enqueueH264Data(byte[] data) {
        super.enqueueH264Data(data);
    }

    @Override
    protected boolean isConnected() {
        return mConnected;
    }
}
