/*
 * Runs a mirroring session from the phone to a receiver. The SDK starts only after the base class
 * reports a permission through onPermissionGet. Discovery then connects on its own only when
 * exactly one QuattroDeviceItem is found; otherwise the user picks a device from the list dialog.
 * Once device info arrives, the host-control link opens, and its allow, deny and wait replies,
 * guest requests and disconnects come back through the listener interfaces implemented here. Those
 * replies decide when to ask for screen capture, build an authorization, and start or stop
 * ScreenCastService through intent actions. Connection, mirror and role state live in the
 * HostControlGateway and StateGateway singletons, which init() creates and destroyApi() tears
 * down, so every reconnect path calls init() and initQuattroControlButton() again.
 */
package com.teltetix.quattropod;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.SplitScreenInterface;
import com.teltetix.device.connect.DeviceItemConnect;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.doubleclick.DoubleClickListener;
import com.teltetix.doubleclick.onDoubleClick;
import com.teltetix.quattropod.bluetooth.BtInfoItem;
import com.teltetix.quattropod.buttonlogic.ButtonStateManager;
import com.teltetix.quattropod.buttonlogic.MirrorButton;
import com.teltetix.quattropod.buttonlogic.ReplyButton;
import com.teltetix.quattropod.device.connect.DeviceConnectFactory;
import com.teltetix.quattropod.device.item.QuattroDeviceItem;
import com.teltetix.quattropod.dialog.DeviceListDialogFragment;
import com.teltetix.quattropod.dialog.InfoDialogFragment;
import com.teltetix.quattropod.dialog.PassCodeDialogFragment;
import com.teltetix.quattropod.dialog.ResolutionNotifyDlg;
import com.teltetix.quattropod.hostcontrol.BaseStampedEnvelope;
import com.teltetix.quattropod.hostcontrol.HostControlGateway;
import com.teltetix.quattropod.hostcontrol.HostControlMessageApi;
import com.teltetix.quattropod.screencast.ScreenCastService;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.quattropod.tool.DevicesGetWithinTime;
import com.teltetix.util.DebugUtil;
import com.teltetix.util.Util;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class MainActivity extends LoopOverlayPermissionActivity implements HostControlMessageApi.HostControlMessageListener,
                                                                           HostControlGateway.HostControlFirstConnectListener,
                                                                           StateGateway.StateListener,
                                                                           DeviceListDialogFragment.DevicelistListener {
    /**
     * Request code sent with the screen-capture intent; the result is handled by the callback
     * passed to startActivityForResult, not by matching this number here.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 135;
    /**
     * Authorization for the current mirroring attempt. Only buildAuthorizeApi and the
     * display-error callback set it back to null; mirror stop, release and destroy only disconnect
     * it.
     */
    private AuthorizationApi authorizationApi;
    /**
     * Device info from the last successful connect(). buildAuthorizeApi, the passcode dialog and
     * the start-mirror intent all read it, so they rely on connect() having succeeded first.
     */
    private DeviceInfo deviceInfo;
    ButtonStateManager buttonStateManager;
    /**
     * True from the moment a stream request is sent, so a second tap in IDLE does nothing; cleared
     * on a deny reply, a cancel, mirror start or stop, disconnection and connection errors.
     */
    private boolean blockMirrorButton = false;
    private TextView connectedDeviceText;
    /**
     * Starts true, so the device list cannot open before the first discovery ends; every end of a
     * connecting attempt, successful or not, sets it false, and choosing a device sets it true
     * again.
     */
    private boolean connectingDevice = true;
    private ProgressBar progressBar;
    /**
     * Current discovery run, kept so that a new search or a device picked from the list can cancel
     * it before its result arrives.
     */
    private DevicesGetWithinTime devicesGetWithinTime;
    /**
     * Set in onPause and cleared in onResume; the guest-request callbacks act only while it is
     * true and do nothing in the foreground.
     */
    private boolean isActivityPause = false;
    /**
     * Bound in onResume and unbound in onPause, so the display listener below is attached only
     * while the activity is in the foreground.
     */
    private ServiceConnection screencastConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast requires ScreenCastService to hand back its ScreenCastBinder from binding;
            // a different binder type would throw here.
            final ScreenCastService.ScreenCastBinder binder = (ScreenCastService.ScreenCastBinder) iBinder;
            final ScreenCastService service = binder.getService();
            service.isCapturing();
            service.setDisplayListener(new DisplayApi.DisplayListener() {
                @Override
                public void remoteRequestToStartDisplaying(DisplayApi api, int splitnum, int pos) {

                }

                @Override
                public void remoteRequestToStopDisplaying(DisplayApi api) {

                }

                @Override
                public void remoteRequestToDisconnect(DisplayApi api) {

                }

                @Override
                public void positionDidChange(DisplayApi api, int splitnum, int pos) {
                    // A position change re-runs the Bluetooth audio check, which starts audio only
                    // for full screen or a split count of at most one.
                    checkAndStartBtAudio(api);
                }

                @Override
                public void roleDidChange(DisplayApi api, DisplayApi.Role role) {

                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    /**
     * Registered in onCreate and unregistered only in onDestroy. Its connectState decides whether
     * tapping the audio tip shows the help dialog.
     */
    private BtReceiver btReceiver = new BtReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SDK initialization, and with it discovery and auto-connect, starts only from this
        // callback; it is set before super.onCreate runs, so it is already in place during the
        // base class's own onCreate.
        setResultListener(new ResultListener() {
            @Override
            public void onPermissionGet(BACKGROUND_REPLY_STYLE style) {
                initEZCastSdk();
            }
        });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the display awake while this window is visible.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Creates and subscribes to the two gateway singletons that the button handlers later
        // reach through getInstance().
        init();
        initQuattroControlButton();

        connectedDeviceText = findViewById(R.id.main_connection_status_connect_to);

        progressBar = findViewById(R.id.main_progressbar);

        // Version label for the screen. A version named "debugVersion" gets the current time
        // appended, e.g. "debugVersion" followed by the date text; if the package lookup fails, a
        // fixed error label is shown instead.
        String currentVersionName;
        try {
            PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersionName = pInfo.versionName;
            if (currentVersionName.equals("debugVersion")) {
                currentVersionName = currentVersionName+ Calendar.getInstance().getTime();
            }
        } catch (PackageManager.NameNotFoundException e) {
            currentVersionName = "Error version name";
            e.printStackTrace();
        }

        findViewById(R.id.main_audio_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The audio tip dialog appears only while BtReceiver last saw an A2DP device
                // connect; after a disconnect, or before any event, it shows.
                if (!btReceiver.getConnectState()) {
                    showAudioStreamTipDialog();
                }
            }
        });

        ((TextView)findViewById(R.id.main_app_ver_text)).setText(currentVersionName);

        // Tapping the status area asks for the device list, which showDeviceList ignores while a
        // connection is in progress.
        findViewById(R.id.main_connection_status_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceList();
            }
        });

        // The screen starts in the disconnected look. connect() switches it to the connected look,
        // and the error and disconnect callbacks switch it back.
        connectedDeviceText.setText(R.string.string_connecting_to);
        connectedDeviceText.setTextColor(Util.getQuattroGreyBgColorInt());
        ((TextView) findViewById(R.id.main_connect_device_text)).setText(R.string.click_and_connect);
        findViewById(R.id.main_connect_to_place).setBackgroundResource(R.drawable.main_connect_button_white);
        findViewById(R.id.main_audio_status).setVisibility(View.GONE);

        // Registered here and not in onResume, so A2DP changes are tracked while the activity is
        // paused too.
        registerBtReceiver();
    }

    /**
     * Touches the view directly, so callers must already be on the UI thread, unlike hideProgress,
     * which posts.
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        // Also called from the host-control link's reading thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Looks the dialog up by its tag first, so repeated taps add at most one device list.
     */
    private void showDeviceList() {
        if (!connectingDevice) {
            DeviceListDialogFragment deviceListDialogFragment = (DeviceListDialogFragment) getFragmentManager().findFragmentByTag("device_list");
            if (deviceListDialogFragment == null) {
                deviceListDialogFragment = new DeviceListDialogFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(deviceListDialogFragment, "device_list");
                ft.commit();
            }
        }
    }

    /**
     * Each gateway is created only when its singleton is absent, and listeners are attached only
     * at creation, so calling this again while both exist adds nothing twice. The code expects
     * each constructor to register the instance that getInstance() then returns.
     */
    private void init() {
        if (HostControlGateway.getInstance() == null) {
            new HostControlGateway();
            HostControlGateway.getInstance().addFirstConnectListener(this);
            HostControlGateway.getInstance().addHostControlListener(this);
        }

        if (StateGateway.getInstance() == null) {
            new StateGateway();
            // When the display reports an error, the authorization is dropped but projection is
            // not stopped here.
            StateGateway.getInstance().setErrorCallback(new StateGateway.ErrorCallback() {
                @Override
                public void anounceDisplayError() {
                    // drop the authorization when the display reports an error
                    if (authorizationApi != null) {
                        authorizationApi.disconnect();
                        authorizationApi = null;
                    }
                }
            });
            StateGateway.getInstance().addListener(this);
        }
    }

    @Override
    protected void onResume() {
        isActivityPause = false;

        // This bind pairs with the unbind in onPause. BIND_ABOVE_CLIENT ranks the service as more
        // important than this activity.
        Intent intent = new Intent(this, ScreenCastService.class);
        bindService(intent, screencastConn, BIND_ABOVE_CLIENT);

        // Coming back to the foreground removes the floating guest-request window that
        // showFloatWindow may have started.
        Intent guestReuestIntent = new Intent(this, GuestRequestFloatService.class);
        stopService(guestReuestIntent);

        super.onResume();
    }

    private void registerBtReceiver() {
        // Four actions are registered, but BtReceiver.onReceive acts only on the A2DP
        // connection-state change.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(btReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        isActivityPause = true;

        // Matches the bind in onResume; the display listener set in onServiceConnected is not
        // removed here.
        unbindService(screencastConn);

        super.onPause();
    }

    private void unregisterBtReceiver() {
        unregisterReceiver(btReceiver);
    }

    @Override
    protected void onDestroy() {
        // Projection and gateways are torn down before the receiver is unregistered and the
        // activity finishes its own teardown.
        destroyApi();
        unregisterBtReceiver();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the exit dialog instead of the default finish.
        exitAppDialog();
    }

    /**
     * Stops projection and disconnects the authorization but leaves the gateway singletons alive;
     * the reconnect paths call init() afterwards, which does nothing while the singletons still
     * exist.
     */
    private synchronized void release() {
        stopProjection();
        if (authorizationApi != null) {
            authorizationApi.disconnect();
        }
    }

    /**
     * Unlike release, this also detaches this activity's listeners and destroys both gateways, so
     * init() must run again before the buttons or state getters use them.
     */
    private void destroyApi() {
        stopProjection();
        if (HostControlGateway.getInstance() != null) {
            HostControlGateway.getInstance().removeFirstConnectListener(this);
            HostControlGateway.getInstance().removeHostControlListener(this);
            HostControlGateway.getInstance().destroy();
        }
        if (StateGateway.getInstance() != null) {
            StateGateway.getInstance().destroy();
        }
        if (authorizationApi != null) {
            authorizationApi.disconnect();
        }
    }

    /**
     * Whether the SDK already exists and is initialized or has to be set up now, success always
     * leads to searchDeviceAndConnect. Failure instead ends the connecting phase without a search.
     */
    private void initEZCastSdk() {
        // reuse the shared SDK instance if one already exists
        EzCastSdk sdk = EzCastSdk.getSharedSdk();
        if (sdk == null) {
            sdk = new EzCastSdk(this.getApplicationContext(), getResources().getString(R.string.amsdk_key), getResources().getString(R.string.amsdk_secret));
        }
        // make sure the SDK is initialized
        if (!sdk.isInitialized()) {
            sdk.init(new EzCastSdk.InitializationListener() {
                @Override
                public void onInitialized(EzCastSdk sdk) {
                    searchDeviceAndConnect();
                }

                @Override
                public void onInitializationFailed(Exception error) {
                    // Ends the connecting phase, so the device list can be opened.
                    toastMsg("SDK init failed.");
                    connectingDevice = false;
                    hideProgress();
                }
            }, new EZCastSDKDeviceInfoFilter());
        } else {
            searchDeviceAndConnect();
        }
    }

    /**
     * Cancels and replaces any earlier discovery run, so only the newest run's result can trigger
     * auto-connect.
     */
    private void searchDeviceAndConnect() {
        showProgress();
        if (devicesGetWithinTime != null) {
            devicesGetWithinTime.cancel();
            devicesGetWithinTime = null;
        }
        devicesGetWithinTime = new DevicesGetWithinTime();
        devicesGetWithinTime.setListener(new DevicesGetWithinTime.DeviceGetListener() {
            @Override
            public void result(final ArrayList<DeviceItem> deviceItems) {
                connectIfOnlyOneDevice(deviceItems);
            }
        });
        devicesGetWithinTime.start();
    }

    /**
     * Auto-connects only when exactly one item was found and it is a QuattroDeviceItem. Zero
     * items, two or more, or a single item of another type end the connecting phase instead; for
     * example, a list of size 2 sets connectingDevice to false, hides the progress bar and leaves
     * the choice to the list dialog.
     */
    private void connectIfOnlyOneDevice(final ArrayList<DeviceItem> deviceItems) {
        if (deviceItems.size() == 1 && deviceItems.get(0) instanceof QuattroDeviceItem) {
            connect(deviceItems.get(0));
        } else {
            connectingDevice = false;
            hideProgress();
        }
    }

    /**
     * DeviceConnectFactory picks a connector for the item. On success it stores the device info,
     * opens the host-control link and shows the connected look; the progress bar stays up until
     * onFirstConnect or an error hides it.
     */
    private void connect(final DeviceItem deviceItem) {
        DeviceItemConnect deviceItemConnect = DeviceConnectFactory.create(deviceItem);
        deviceItemConnect.getDeviceInfo(MainActivity.this, new DeviceItemConnect.OnConnectListener() {
            @Override
            public void onDeviceInfoGet(DeviceInfo deviceInfo) {
                MainActivity.this.deviceInfo = deviceInfo;
                // The host-control connect starts before the UI update is posted; its
                // first-connect callback is what ends the connecting phase.
                connectHostcontrol(deviceInfo);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectedDeviceText.setText(R.string.string_connected_to);
                        connectedDeviceText.setTextColor(Color.parseColor("#FFFFFF"));
                        ((TextView) findViewById(R.id.main_connect_device_text)).setText(deviceItem.getDeviceSSID());
                        findViewById(R.id.main_connect_to_place).setBackgroundResource(R.drawable.main_connect_button_hollow);
                        findViewById(R.id.main_audio_status).setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onDeviceInfoFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Connect failed.", Toast.LENGTH_SHORT).show();
                        connectingDevice = false;
                        hideProgress();
                    }
                });
            }
        });
    }

    private void connectHostcontrol(DeviceInfo deviceInfo) {
        HostControlGateway.getInstance().connect(deviceInfo, this);
    }

    /**
     * Disconnects any earlier authorization first, so at most one is held. The new one connects
     * and immediately requests display with position (0, 0); grant or denial arrives through the
     * given listener.
     */
    private void buildAuthorizeApi(AuthorizationApi.AuthorizationListener authorizationListener) {
        if (authorizationApi != null) {
            authorizationApi.disconnect();
            authorizationApi = null;
        }

        authorizationApi = new AuthorizationApiBuilder(EzCastSdk.getSharedSdk(), deviceInfo)
                .setAuthorizationListener(authorizationListener)
                .build();
        authorizationApi.connect();
        authorizationApi.requestToDisplay(0, 0);
    }

    /**
     * Posts to the UI thread, so it can be called from gateway, SDK and service callbacks on other
     * threads.
     */
    private void toastMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Click listeners are attached only if the button has none, so calls after reconnects do not
     * stack them. Long-click listeners are simply replaced, and the ButtonStateManager is
     * destroyed and rebuilt on every call.
     */
    private void initQuattroControlButton() {
        final ImageButton mirrorButton = findViewById(R.id.main_mirror_button);
        if (!mirrorButton.hasOnClickListeners()) {
            // The onDoubleClick wrapper splits taps into single and double; the mirror button acts
            // on single taps only.
            mirrorButton.setOnClickListener(new onDoubleClick(new DoubleClickListener(){
                @Override
                public void onSingleClick(View v) {
                    // Taps do nothing unless StateGateway reports CONNECTED. In IDLE a tap sends a
                    // request after the passcode step; in the two waiting states it cancels the
                    // pending request; in MIRROR it stops projection.
                    if (getConnectionState() == StateGateway.ConnectionState.CONNECTED) {
                        switch (getMirrorState()) {
                            case IDLE:
                                // While a request is pending, further taps in IDLE are ignored
                                // until a reply, cancel or mirror event clears the block.
                                if (!blockMirrorButton) {
                                    requestInputPassCodeIfNeeded(new PassCodeDialogFragment.PassCodeDialogListener(){
                                        @Override
                                        public void onSuccess() {
                                            // The block is set only after the passcode step
                                            // succeeds, so cancelling the dialog leaves the button
                                            // usable.
                                            blockMirrorButton = true;
                                            toastMsg("Start mirroring");
                                            sendGuestRequestOrStartProjection();
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }
                                break;
                            // Both waiting states cancel the pending request and unblock the
                            // button in the same way.
                            case MIRROR_AND_WAIT_FOR_REPLY:
                                HostControlGateway.getInstance().sendCancelRequestStream();
                                blockMirrorButton = false;
                                break;
                            case WAIT_FOR_REPLY:
                                HostControlGateway.getInstance().sendCancelRequestStream();
                                blockMirrorButton = false;
                                break;
                            case MIRROR:
                                toastMsg("Stop mirroring");
                                // Only stops projection here; clearing the block and disconnecting
                                // the authorization wait for onMirrorStop.
                                stopProjection();
                                break;
                            default:
                                break;
                        }
                    }
                }

                @Override
                public void onDoubleClick(View v) {

                }
            }));
        }
        // Long press asks for full screen through the passcode step. Unlike the single tap, it
        // does not check the connection state.
        mirrorButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                requestInputPassCodeIfNeeded(new PassCodeDialogFragment.PassCodeDialogListener(){
                    @Override
                    public void onSuccess() {
                        HostControlGateway.getInstance().sendRequestStreamFullScreen();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // The toast is shown right away, even if the passcode dialog is later cancelled,
                // and its text depends only on the role.
                if (getRole() == StateGateway.Role.HOST) {
                    toastMsg("Full screen mirroring");
                } else {
                    toastMsg("Full screen request");
                }
                return true;
            }
        });

        final ImageButton replyButton = findViewById(R.id.main_reply_button);
        if (!replyButton.hasOnClickListeners()) {
            // Single tap answers the pending request with ALLOW, and double tap with DENY. The
            // reply is sent in every role, but only the HOST role gets a toast.
            replyButton.setOnClickListener(new onDoubleClick(new DoubleClickListener(){
                @Override
                public void onSingleClick(View v) {
                    if (getRole() == StateGateway.Role.HOST) {
                        toastMsg("Request allowed");
                    }
                    HostControlGateway.getInstance().hostReply(BaseStampedEnvelope.REPLY.ALLOW);
                }

                @Override
                public void onDoubleClick(View v) {
                    if (getRole() == StateGateway.Role.HOST) {
                        toastMsg("Request denied");
                    }
                    HostControlGateway.getInstance().hostReply(BaseStampedEnvelope.REPLY.DENY);
                }
            }));
        }
        replyButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Disconnect-all is sent only by the host; the long press is consumed in every
                // role.
                if (getRole() == StateGateway.Role.HOST) {
                    toastMsg("Disconnect all");
                    HostControlGateway.getInstance().sendDisconnectAll();
                }
                return true;
            }
        });

        ImageButton infoButton = findViewById(R.id.main_info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Arguments for the info dialog. The name and IP keys are added only when the
                // gateway has device info, and the firmware key only when the "srcvers" parameter
                // exists.
                Bundle bundle = new Bundle();
                // Kept as the label if the package lookup fails.
                String appVersion = "Debug Version";
                try {
                    PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                    appVersion = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                DeviceInfo deviceInfo = HostControlGateway.getInstance().getDeviceInfo();
                if (deviceInfo != null) {
                    bundle.putString("com.teltetix.quattropod.dialog.INFO_DIALOG_SSID_KEY", QuattroDeviceItem.getDeviceSSID(deviceInfo));
                    if (deviceInfo.getParameter("srcvers") != null) {
                        bundle.putString("com.teltetix.quattropod.dialog.INFO_DIALOG_QUATTRO_VER_KEY", deviceInfo.getParameter("srcvers"));
                    }
                    bundle.putString("com.teltetix.quattropod.dialog.INFO_DIALOG_QUATTRO_IP_KEY", deviceInfo.getIpAddress().getHostAddress());
                }
                bundle.putString("com.teltetix.quattropod.dialog.INFO_DIALOG_APP_VER_KEY", appVersion);
                bundle.putString("com.teltetix.quattropod.dialog.INFO_DIALOG_DEVICE_KEY", Build.MODEL);
                DialogFragment infoDialogFragment = new InfoDialogFragment();
                infoDialogFragment.setArguments(bundle);
                infoDialogFragment.show(getFragmentManager(), "infoDialog");
            }
        });
        // The old manager is destroyed before its replacement is created, so only one manager
        // drives the two buttons.
        if (buttonStateManager != null) {
            buttonStateManager.destroy();
            buttonStateManager = null;
        }
        buttonStateManager = new ButtonStateManager(this);
        buttonStateManager.registerButton(new MirrorButton(mirrorButton, buttonStateManager), new ReplyButton(replyButton, buttonStateManager));
    }

    /**
     * When the gateway wants a passcode, the dialog receives the device name and the expected
     * passcode and reports back through the listener. Otherwise onSuccess runs at once, on the
     * caller's thread. Both branches read state that connect() must already have set.
     */
    private void requestInputPassCodeIfNeeded(final PassCodeDialogFragment.PassCodeDialogListener listener) {
        if (HostControlGateway.getInstance().shouldInputPasscode()) {
            PassCodeDialogFragment passCodeDialogFragment = new PassCodeDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("com.teltetix.quattropod.dialog.passcodedialog.PASSCODE_DIALOG_DONGLE_NAME_KEY", QuattroDeviceItem.getDeviceSSID(deviceInfo));
            bundle.putString("com.teltetix.quattropod.dialog.passcodedialog.PASSCODE_DIALOG_PASSCODE", HostControlGateway.getInstance().getPassCode());
            passCodeDialogFragment.setArguments(bundle);
            passCodeDialogFragment.setListener(listener);
            passCodeDialogFragment.show(getFragmentManager(), "passcodeDialog");
        } else {
            listener.onSuccess();
        }
    }

    /**
     * Only sends the stream request; projection starts later, from the allow replies.
     */
    private void sendGuestRequestOrStartProjection() {
        HostControlGateway.getInstance().sendRequestStream();
    }

    /**
     * Screen capture is asked for first; the authorization is built only inside its accept
     * callback.
     */
    private void requestProjActivityAndBuildAuthorize() {
        requestProjectionActivity();

    }

    /**
     * Each of these getters reads the live value from the StateGateway singleton; nothing is
     * cached in the activity.
     */
    private StateGateway.ConnectionState getConnectionState() {
        return StateGateway.getInstance().getConnectionState();
    }

    private StateGateway.MirrorState getMirrorState() {
        return StateGateway.getInstance().getMirrorState();
    }

    private StateGateway.Role getRole() {
        return StateGateway.getInstance().getRole();
    }

    /**
     * Runs in three stages: the system capture dialog, then on accept an authorization, then on
     * grant the service started with the capture result. resultCode and data are kept as finals so
     * the later authorization callback can pass them on.
     */
    private void requestProjectionActivity() {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION, new ActivityCallbackResult.ActivityResultCallback() {
            @Override
            public void onAccept(int requestCode, final int resultCode, final Intent data) {
                buildAuthorizeApi(new AuthorizationApi.AuthorizationListener() {
                    @Override
                    public void authorizationIsGranted(final AuthorizationApi authorization, int splitCount, int position) {
                        startScreenCastServiceMirror(resultCode, data);
                    }

                    @Override
                    public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason deniedReason) {
                        toastMsg("Auth denied, please try again.");
                        authorizationApi.disconnect();
                        stopProjection();
                    }
                });
            }

            @Override
            public void onDenied(int requestCode, int resultCode, Intent data) {
                // A refused capture stops the service unless the state is
                // MIRROR_AND_WAIT_FOR_REPLY, the same state in which the allow handlers skip
                // asking for capture.
                if (getMirrorState() != StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY) {
                    stopProjection();
                }
            }
        });
    }

    /**
     * Sent through startService with a stop action, so the service's start handling deals with it.
     * release() and destroyApi() send it whether or not anything is mirroring.
     */
    private void stopProjection() {
        Intent projectionServiceIntent = new Intent(this, ScreenCastService.class);
        projectionServiceIntent.setAction("com.teltetix.quattropod.screencast.action.stop");
        startService(projectionServiceIntent);
    }

    /**
     * The capture result code and intent travel to the service along with the device info. The
     * Bluetooth address and type are added only when the gateway has a BtInfoItem, and each only
     * when that field is non-null.
     */
    private void startScreenCastServiceMirror(int resultCode, Intent data) {
        Intent projectionServiceIntent = new Intent(this, ScreenCastService.class);
        projectionServiceIntent.setAction("com.teltetix.quattropod.screencast.action.start");
        projectionServiceIntent.putExtra("actions.service.result.code.key", resultCode);
        projectionServiceIntent.putExtra("actions.service.result.intent.key", data);
        projectionServiceIntent.putExtra("com.teltetix.quattropod.screencast.deviceinfo.key", deviceInfo);
        BtInfoItem btInfoItem = HostControlGateway.getInstance().getBtInfoItem();
        if (btInfoItem != null) {
            if (btInfoItem.addr != null) {
                projectionServiceIntent.putExtra("com.teltetix.quattropod.screencast.btaddress.key", btInfoItem.addr);
            }
            if (btInfoItem.type != null) {
                projectionServiceIntent.putExtra("com.teltetix.quattropod.screencast.bttype.key", btInfoItem.type);
            }
        }

        startService(projectionServiceIntent);
    }

    /**
     * Posted to the UI thread because it is reached from display-listener and permission
     * callbacks.
     */
    private void startScreenCastServiceAudio() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, ScreenCastService.class);
                intent.setAction("com.teltetix.quattropod.screencast.action.audio.start");

                startService(intent);
            }
        });
    }

    @Override
    public void onWaitRequestStream(int splitnum, int pos) {

    }

    /**
     * Host's answer to a sent stream request. "allow" asks for capture unless the state is already
     * MIRROR_AND_WAIT_FOR_REPLY, "deny" re-enables the mirror button, and "wait" or any other
     * string does nothing.
     */
    @Override
    public void onWaitRequestStreamAnswered(String result) {
        switch (result) {
            case "allow":
                if (StateGateway.getInstance().getMirrorState() != StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY) {
                    requestProjActivityAndBuildAuthorize();
                }

                toastMsg("Allowed by Host");
                break;
            case "deny":
                toastMsg("Denied by Host");
                blockMirrorButton = false;
                break;
            case "wait":
                break;
        }
    }

    /**
     * Handles the same three replies as the answered callback. The toasts appear only when the
     * version name contains "rc" or "dev", so "1.2-rc1" shows them and "1.2" does not.
     */
    @Override
    public void onWaitRequestStreamResponse(String result) {
        String currentVersionName;
        try {
            PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersionName = pInfo.versionName;
            if (currentVersionName.equals("debugVersion")) {
                currentVersionName = currentVersionName+ Calendar.getInstance().getTime();
            }
        } catch (PackageManager.NameNotFoundException e) {
            currentVersionName = "Error version name";
            e.printStackTrace();
        }
        switch (result) {
            case "allow":
                if (StateGateway.getInstance().getMirrorState() != StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY) {
                    requestProjActivityAndBuildAuthorize();
                }
                if (currentVersionName.contains("rc") || currentVersionName.contains("dev")) {
                    toastMsg("Allowed by Quattro AutoAllow");
                }
                break;
            case "deny":
                if (currentVersionName.contains("rc") || currentVersionName.contains("dev")) {
                    toastMsg("Denied by Quattro AutoAllow");
                }
                blockMirrorButton = false;
                break;
            case "wait":
                break;
        }
    }

    /**
     * Acts only while the activity is paused; in the foreground this callback does nothing.
     */
    @Override
    public void onGuestRequest(String hostname, String ip, HostControlMessageApi.StampedEnvelope stampedEnvelope) {
        if (isActivityPause) {
            guestRequestReceived(stampedEnvelope);
        }
    }

    @Override
    public void onGuestRequestFullScreen(String hostname, String ip, BaseStampedEnvelope stampedEnvelope) {
        if (isActivityPause) {
            guestRequestReceived(stampedEnvelope);
        }
    }

    /**
     * If the permission dialog is needed, the app is brought forward to show it. Otherwise FASHION
     * starts the floating window, OLD_SCHOOL brings the app to the front, and any other style does
     * nothing.
     */
    private void guestRequestReceived(BaseStampedEnvelope stampedEnvelope) {
        if (shouldShowPermissionDialog()) {
            reorderAppToFront();
            showPermissionDialog();
        } else {
            switch (getBackgroundReplyStyle()) {
                case FASHION:
                    showFloatWindow(stampedEnvelope);
                    break;
                case OLD_SCHOOL:
                    reorderAppToFront();
                    break;
            }
        }
    }

    /**
     * Tells the float service "full" for a FullStampedEnvelope and "split" for any other envelope.
     */
    private void showFloatWindow(BaseStampedEnvelope stampedEnvelope) {
        String connectionType = "split";
        if (stampedEnvelope instanceof HostControlMessageApi.FullStampedEnvelope) {
            connectionType = "full";
        }
        Intent intent = new Intent(this, GuestRequestFloatService.class);
        intent.putExtra("com.teltetix.quattropod.CONNECTION_TYPE_KEY", connectionType);
        startService(intent);
    }

    /**
     * Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK. REORDER_TO_FRONT
     * brings an existing instance forward instead of creating a new one.
     */
    private void reorderAppToFront() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    /**
     * Unlike the answered variant, "allow" here also skips capture when the state is already
     * MIRROR.
     */
    @Override
    public void onRequestStreamFullScreen(String result) {
        switch (result) {
            case "allow":
                if (StateGateway.getInstance().getMirrorState() != StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY
                    && StateGateway.getInstance().getMirrorState() != StateGateway.MirrorState.MIRROR) {
                    requestProjActivityAndBuildAuthorize();
                }
                break;
            case "deny":
                blockMirrorButton = false;
                break;
            case "wait":
                break;
        }
    }

    @Override
    public void onRequestStreamFullScreenAnswered(String result) {
        switch (result) {
            case "allow":
                if (StateGateway.getInstance().getMirrorState() != StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY) {
                    requestProjActivityAndBuildAuthorize();
                }
                break;
            case "deny":
                blockMirrorButton = false;
                break;
            case "wait":
                break;
        }
    }

    @Override
    public void onAssignRole(StateGateway.Role role) {

    }

    @Override
    public void onCancelRequestStreamReceived() {

    }

    @Override
    public void onCancelRequestStreamSend() {

    }

    /**
     * Resets to the disconnected state: clears both flags, hides progress, stops projection and
     * the authorization, and restores the disconnected look on the UI thread. It then re-runs
     * init() and rebuilds the button wiring; disconnectFromDongle follows the same sequence.
     */
    @Override
    public void onConnectionError(Exception e) {
        blockMirrorButton = false;
        connectingDevice = false;
        hideProgress();
        release();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedDeviceText.setText(R.string.string_connecting_to);
                connectedDeviceText.setTextColor(Util.getQuattroGreyBgColorInt());
                ((TextView) findViewById(R.id.main_connect_device_text)).setText(R.string.click_and_connect);
                findViewById(R.id.main_connect_to_place).setBackgroundResource(R.drawable.main_connect_button_white);
                findViewById(R.id.main_audio_status).setVisibility(View.GONE);
            }
        });
        init();
        initQuattroControlButton();
    }

    @Override
    public void onDescriptionSet(JSONObject jsonObject) {
        // Saves the received description JSON through DebugUtil as text.
        DebugUtil.saveDeviceDescription(this, jsonObject.toString());
    }

    /**
     * First successful connect ends the connecting phase, which lets the device list open.
     */
    @Override
    public void onFirstConnect(DeviceInfo dongleDeviceInfo) {
        connectingDevice = false;
        hideProgress();
    }

    /**
     * Same reset as onConnectionError; reason and message are not used.
     */
    @Override
    public void disconnectFromDongle(int reason, String message) {
        blockMirrorButton = false;
        connectingDevice = false;
        hideProgress();
        release();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedDeviceText.setText(R.string.string_connecting_to);
                connectedDeviceText.setTextColor(Util.getQuattroGreyBgColorInt());
                ((TextView) findViewById(R.id.main_connect_device_text)).setText(R.string.click_and_connect);
                findViewById(R.id.main_connect_to_place).setBackgroundResource(R.drawable.main_connect_button_white);
                findViewById(R.id.main_audio_status).setVisibility(View.GONE);
            }
        });
        init();
        initQuattroControlButton();
    }

    /**
     * Cancels discovery and shows the connecting look. When already CONNECTED it tears down the
     * gateways, then 500 ms later re-creates them, rewires the buttons and connects; otherwise it
     * connects at once.
     */
    @Override
    public void onItemSelected(final DeviceItem deviceItem) {
        if (devicesGetWithinTime != null) {
            devicesGetWithinTime.cancel();
        }
        connectingDevice = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedDeviceText.setText(R.string.string_connecting_to);
                ((TextView) findViewById(R.id.main_connect_device_text)).setText(R.string.click_and_connect);
            }
        });
        showProgress();
        if (getConnectionState() == StateGateway.ConnectionState.CONNECTED) {
            destroyApi();
            // new Handler() binds to the calling thread's Looper, so this callback must arrive on
            // a thread that has one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    init();
                    initQuattroControlButton();
                    connect(deviceItem);
                }
            }, 500);
        } else {
            connect(deviceItem);
        }
    }

    @Override
    public void onFwVersionGet(int version) {

    }

    @Override
    public void onServiceGet(JSONObject jsonObject) {

    }

    @Override
    public void onRoleChanged(StateGateway.Role role) {

    }

    @Override
    public void onConnected(DeviceInfo dongleDeviceInfo) {

    }

    @Override
    public void onDisconnected() {
        blockMirrorButton = false;
    }

    /**
     * When the resolution notice is shown, the Bluetooth audio check waits until it is dismissed;
     * otherwise it runs now. The mirror button is unblocked at once in both cases.
     */
    @Override
    public void onMirrorStart(final DisplayApi displayApi) {
        ResolutionNotifyDlg dlg = new ResolutionNotifyDlg();
        if (dlg.shouldShow(getApplicationContext())) {
            dlg.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    checkAndStartBtAudio(displayApi);
                }
            });
            dlg.show(getFragmentManager(), "resolution_notify");
        } else {
            checkAndStartBtAudio(displayApi);
        }

        blockMirrorButton = false;
    }

    /**
     * Acts only when the gateway supports Bluetooth audio and the display is full screen or split
     * into at most one part. For example, a SplitScreenInterface with split count 4 does nothing,
     * and one with count 1 starts audio. If phone Bluetooth is off, it asks first and starts audio
     * only on accept.
     */
    public void checkAndStartBtAudio(DisplayApi api) {
        if (HostControlGateway.getInstance().supportBtAudio()) {
            boolean fullScreen = true;
            int splitCount = 1;
            if (api instanceof SplitScreenInterface) {
                fullScreen = false;
                splitCount = ((SplitScreenInterface) api ).getSplitCount();
            }
            if (fullScreen || splitCount <= 1) {
                if (phoneDeviceBlueToothOn()) {
                    startScreenCastServiceAudio();
                } else {
                    checkAndAskBlueTooothPermission(new ActivityCallbackResult.ActivityResultCallback() {
                        @Override
                        public void onAccept(int requestCode, int resultCode, Intent data) {
                            startScreenCastServiceAudio();
                        }

                        @Override
                        public void onDenied(int requestCode, int resultCode, Intent data) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the mirror button block and disconnects the authorization but keeps its reference, so
     * the next buildAuthorizeApi disconnects it again before replacing it.
     */
    @Override
    public void onMirrorStop() {
        blockMirrorButton = false;
        if (authorizationApi != null) {
            authorizationApi.disconnect();
        }
    }

    /**
     * Follows A2DP connection changes, mirrors them into StateGateway and swaps the audio icon
     * between phone and screen.
     */
    private class BtReceiver extends BroadcastReceiver {
        /**
         * Set by onReceive and read by the audio-tip click handler; it stays false until a
         * connected event arrives.
         */
        private boolean connectState = false;
        public boolean getConnectState() {
            return connectState;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only A2DP connection state changes update the audio state
            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing extra defaults to 0, which equals BluetoothProfile.STATE_DISCONNECTED,
                // so it counts as a disconnect.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                // Only fully disconnected and fully connected states are acted on; connecting and
                // disconnecting leave the flag and the icon unchanged.
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    StateGateway.getInstance().setBluetoothState(StateGateway.BluetoothState.DISCONNECTED);
                    connectState = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) findViewById(R.id.main_audio_tip)).setImageResource(R.drawable.main_sound_button_phone);
                        }
                    });
                }
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    StateGateway.getInstance().setBluetoothState(StateGateway.BluetoothState.CONNECTED);
                    connectState = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) findViewById(R.id.main_audio_tip)).setImageResource(R.drawable.main_sound_button_screen);
                        }
                    });
                }
            }
        }
    }
}
