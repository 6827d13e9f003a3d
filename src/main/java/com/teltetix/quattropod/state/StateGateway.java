/*
 * Holds the app's connection, role, mirror and Bluetooth state in volatile fields and announces
 * changes to registered listeners. The notifying setters write the field first and then call each
 * listener in registration order on the caller's thread, so a listener that reads the getter sees
 * the new value. Of the state setters, only setMirrorState and setBluetoothState change state
 * without telling listeners. Because the listener list is copy-on-write, a listener may add or
 * remove listeners during a notification; the loop in progress keeps the list it started with.
 * getInstance returns the most recently constructed gateway.
 */
package com.teltetix.quattropod.state;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's state: the link to the dongle, this phone's role there, the mirror and Bluetooth audio.
 * The last one created is the shared instance until it is destroyed.
 */
public class StateGateway {

    public enum ConnectionState {
        CONNECTED, DISCONNECTED
    }

    public enum MirrorState {
        IDLE, WAIT_FOR_REPLY, MIRROR, MIRROR_AND_WAIT_FOR_REPLY
    }

    public enum Role {
        HOST, GUEST
    }

    public enum BluetoothState {
        CONNECTED, DISCONNECTED
    }

    public interface StateListener {
        void onConnected(DeviceInfo dongleDeviceInfo);

        void onDisconnected();

        void onRoleChanged(Role role);

        void onMirrorStart(DisplayApi displayApi);

        void onMirrorStop();
    }

    public interface ErrorCallback {
        void anounceDisplayError();
    }

    /**
     * Set by every constructor, so a newer gateway replaces an older one here; null before the
     * first construction and after the current one is destroyed.
     */
    private static StateGateway instance;

    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single callback; a later setErrorCallback replaces it, and while it is null display errors
     * are dropped.
     */
    private ErrorCallback errorCallback;
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private volatile MirrorState mirrorState = MirrorState.IDLE;
    private volatile Role role = Role.GUEST;
    private volatile BluetoothState bluetoothState = BluetoothState.DISCONNECTED;

    public StateGateway() {
        instance = this;
    }

    public static StateGateway getInstance() {
        return instance;
    }

    /**
     * The state fields keep their values. The static reference is cleared only if it still points
     * here, so destroying an older gateway after a newer one was built leaves the newer one
     * shared.
     */
    public void destroy() {
        listeners.clear();
        errorCallback = null;
        if (instance == this) {
            instance = null;
        }
    }

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void anounceDisplayError() {
        if (errorCallback != null) {
            errorCallback.anounceDisplayError();
        }
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * No check of the previous state: calling this twice notifies listeners twice.
     */
    public void setConnected(DeviceInfo dongleDeviceInfo) {
        connectionState = ConnectionState.CONNECTED;
        for (StateListener listener : listeners) {
            listener.onConnected(dongleDeviceInfo);
        }
    }

    public void setDisconnected() {
        connectionState = ConnectionState.DISCONNECTED;
        for (StateListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    public Role getRole() {
        return role;
    }

    /**
     * Listeners are called even when the role does not change.
     */
    public void setRole(Role role) {
        this.role = role;
        for (StateListener listener : listeners) {
            listener.onRoleChanged(role);
        }
    }

    public MirrorState getMirrorState() {
        return mirrorState;
    }

    /**
     * For the waiting states around a request; listeners hear only of mirror start and stop.
     */
    public void setMirrorState(MirrorState mirrorState) {
        this.mirrorState = mirrorState;
    }

    /**
     * Goes straight to MIRROR from any state, including the waiting states.
     */
    public void setMirrorStart(DisplayApi displayApi) {
        mirrorState = MirrorState.MIRROR;
        for (StateListener listener : listeners) {
            listener.onMirrorStart(displayApi);
        }
    }

    public void setMirrorStop() {
        // Also leaves any waiting state, so a stop during MIRROR_AND_WAIT_FOR_REPLY ends at IDLE.
        mirrorState = MirrorState.IDLE;
        for (StateListener listener : listeners) {
            listener.onMirrorStop();
        }
    }

    public BluetoothState getBluetoothState() {
        return bluetoothState;
    }

    public void setBluetoothState(BluetoothState bluetoothState) {
        this.bluetoothState = bluetoothState;
    }
}
