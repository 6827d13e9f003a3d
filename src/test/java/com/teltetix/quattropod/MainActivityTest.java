/*
 * Drives MainActivity through Robolectric against StandInDongle instances on loopback and checks
 * what the screen, dialogs, toasts and started services show. Each test launches the activity with
 * or without overlay permission, lets the device search run out on the main looper's clock, and
 * waits for the connection. A proxy listener on HostControlGateway records callback names in
 * calls, which awaitCall drains. Extra Phone sockets join the same dongle as host or guest,
 * depending on whether they connect before or after the activity, and read the JSON lines the
 * dongle forwards. start and searchAndConnect are static so Launcher can reuse them.
 */
package com.teltetix.quattropod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.quattropod.hostcontrol.HostControlGateway;
import com.teltetix.quattropod.hostcontrol.HostControlMessageApi;
import com.teltetix.quattropod.screencast.ScreenCastService;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.quattropod.tool.DevicesGetWithinTime;
import com.teltetix.standin.StandInDongle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * MainActivity as a user runs it, against stand-in dongles on loopback. The host-control link is
 * read on a background thread: tests wait (bounded) for its callbacks, then idle the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started for every test in setUp; second is started only by the test that needs two dongles
     * in the search.
     */
    private final StandInDongle dongle = new StandInDongle("Quattro-1");
    private final StandInDongle second = new StandInDongle("Quattro-2");
    /**
     * Each Phone adds itself here when created, so tearDown can close its socket even when the
     * test fails afterwards.
     */
    private final List<Phone> phones = new ArrayList<>();
    /**
     * Names of HostControlMessageListener methods, in arrival order, added from the link's reading
     * thread and taken off by awaitCall.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        dongle.start();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        for (Phone phone : phones) {
            phone.socket.close();
        }
        dongle.stop();
        // Only one test starts second, so it is stopped only if it is still among the running
        // dongles.
        if (StandInDongle.running().contains(second)) {
            second.stop();
        }
    }

    @Test
    public void launchWithOneDongleConnectsAndShowsItsName() throws Exception {
        // With a single dongle found, the search connects to it without the user choosing; the
        // reply button shows enabled and the mirror button idle.
        launchAndConnect();
        assertEquals("Connected to", text(R.id.main_connection_status_connect_to));
        assertEquals("Quattro-1", text(R.id.main_connect_device_text));
        assertEquals(R.drawable.main_reply_button_enable, imageOf(R.id.main_reply_button));
        assertEquals(R.drawable.main_mirror_button_idle, imageOf(R.id.main_mirror_button));
    }

    @Test
    public void launchWithTwoDonglesWaitsForAPickFromTheList() throws Exception {
        // With two dongles in the search, the activity stays DISCONNECTED until the user picks
        // one.
        second.start();
        launch(true);
        idleFor(DevicesGetWithinTime.SEARCH_TIME_MS);
        assertEquals(StateGateway.ConnectionState.DISCONNECTED, StateGateway.getInstance().getConnectionState());

        // Tapping the status area runs a new search, and the list dialog is checked once the
        // search time has passed.
        activity.findViewById(R.id.main_connection_status_place).performClick();
        idleFor(DevicesGetWithinTime.SEARCH_TIME_MS);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        // Item 1 is the list's second entry, which the name check below shows to be Quattro-2.
        shadowOf(list).clickOnItem(1);
        await(() -> StateGateway.getInstance().getConnectionState() == StateGateway.ConnectionState.CONNECTED);
        assertFalse(list.isShowing());
        assertEquals("Quattro-2", text(R.id.main_connect_device_text));
    }

    @Test
    public void mirrorTapAsHostStartsScreenCastAfterConsentAndAuthorization() throws Exception {
        // The BT address and profile list set on the dongle come back as extras of the screen-cast
        // start intent.
        dongle.setBtInfo("00:11:22:33:44:55", Arrays.asList("a2dp"));
        launchAndConnect();
        tap(R.id.main_mirror_button);
        awaitCall("onWaitRequestStreamResponse");

        // The mirror tap starts an activity for result. Answering it with RESULT_OK and an empty
        // data intent leads MainActivity to start ScreenCastService carrying that result.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, data);
        idleFor(0);
        // launch cleared the started services, so this is the first service started since the
        // activity came up.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals("com.teltetix.quattropod.screencast.action.start", start.getAction());
        assertEquals(Activity.RESULT_OK, start.getIntExtra("actions.service.result.code.key", 0));
        assertEquals(data, start.getParcelableExtra("actions.service.result.intent.key"));
        assertEquals("Quattro-1", ((DeviceInfo) start.getParcelableExtra("com.teltetix.quattropod.screencast.deviceinfo.key")).getName());
        assertEquals("00:11:22:33:44:55", start.getStringExtra("com.teltetix.quattropod.screencast.btaddress.key"));
        assertEquals(Arrays.asList("a2dp"), start.getStringArrayListExtra("com.teltetix.quattropod.screencast.bttype.key"));
        // As the service reports the display running: the mirroring look, and the 720p notice.
        StateGateway.getInstance().setMirrorStart(null);
        idleFor(0);
        assertEquals(R.drawable.main_mirror_button_mirroring, imageOf(R.id.main_mirror_button));
        assertEquals("Mirroring at 720p", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void deniedAuthorizationStopsTheProjection() throws Exception {
        // The dongle refuses authorization, so after consent the activity shows a toast and sends
        // the stop action to the screen-cast service.
        dongle.denyAuthorization(true);
        launchAndConnect();
        tap(R.id.main_mirror_button);
        awaitCall("onWaitRequestStreamResponse");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        idleFor(0);
        assertEquals("Auth denied, please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("com.teltetix.quattropod.screencast.action.stop", shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void requiredPasscodeIsAskedFirstAndAWrongOneRefused() throws Exception {
        dongle.setPassCode("4711");
        launchAndConnect();
        // Waits until the gateway reports that a passcode is needed, so the tap below opens the
        // passcode dialog.
        await(() -> HostControlGateway.getInstance().shouldInputPasscode());
        tap(R.id.main_mirror_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("0000");
        // A wrong code sets an error on the field, and the same dialog is then used again for the
        // right code.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Wrong passcode, please try again.", input.getError().toString());

        input.setText("4711");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the right code the request goes out, and the dialog is closed by the time the
        // response callback has come.
        awaitCall("onWaitRequestStreamResponse");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapWhileWaitingCancelsTheRequest() throws Exception {
        // Created before the activity connects, this phone takes the HOST role, so the activity's
        // requests reach this socket as guest messages.
        Phone host = new Phone(true);
        launchAndConnect();
        tap(R.id.main_mirror_button);
        // tap has already waited out the double-tap timeout, so the single click has run and the
        // state is WAIT_FOR_REPLY.
        assertEquals(StateGateway.MirrorState.WAIT_FOR_REPLY, StateGateway.getInstance().getMirrorState());
        host.next("guest_request_stream");

        // A second tap while waiting cancels: the state returns to IDLE and the host receives
        // cancel_request_stream.
        tap(R.id.main_mirror_button);
        assertEquals(StateGateway.MirrorState.IDLE, StateGateway.getInstance().getMirrorState());
        host.next("cancel_request_stream");
    }

    @Test
    public void longPressSendsTheFullScreenRequest() throws Exception {
        Phone host = new Phone(true);
        launchAndConnect();
        // A long press asks for full screen; the toast shows, and the host phone gets
        // guest_request_stream_full_screen.
        activity.findViewById(R.id.main_mirror_button).performLongClick();
        idleFor(0);
        assertEquals("Full screen request", ShadowToast.getTextOfLatestToast());
        host.next("guest_request_stream_full_screen");
    }

    @Test
    public void hostAllowsAGuestByTapAndDeniesByDoubleTap() throws Exception {
        launchAndConnect();
        // Connected after the activity, this phone is the guest and the activity is the host.
        Phone guest = new Phone(false);
        guest.send("request_stream");
        awaitCall("onGuestRequest");
        tap(R.id.main_reply_button);
        assertEquals("Request allowed", ShadowToast.getTextOfLatestToast());
        assertEquals("allow", guest.next("request_stream_answered").getString("result"));

        guest.send("request_stream");
        awaitCall("onGuestRequest");
        // A click followed by tap puts two clicks inside the double-tap timeout, which counts as a
        // double tap and denies.
        activity.findViewById(R.id.main_reply_button).performClick();
        tap(R.id.main_reply_button);
        assertEquals("Request denied", ShadowToast.getTextOfLatestToast());
        assertEquals("deny", guest.next("request_stream_answered").getString("result"));
    }

    @Test
    public void pausedHostGetsAGuestRequestAsAFloatWindow() throws Exception {
        launchAndConnect();
        // Once paused, the activity answers a guest request by starting GuestRequestFloatService,
        // with split as the connection type.
        controller.pause();
        Phone guest = new Phone(false);
        guest.send("request_stream");
        awaitCall("onGuestRequest");
        Intent floatIntent = shadowOf(app()).getNextStartedService();
        assertEquals("split", floatIntent.getStringExtra("com.teltetix.quattropod.CONNECTION_TYPE_KEY"));

        // Runs the float service with the same intent MainActivity started, through create and one
        // start command.
        ServiceController<GuestRequestFloatService> service = Robolectric.buildService(GuestRequestFloatService.class, floatIntent).create().startCommand(0, 1);
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windowManager.getViews();
        // The float window is taken to be the last view added to the window manager; child 0 holds
        // the message and child 1 the allow action.
        ViewGroup window = (ViewGroup) views.get(views.size() - 1);
        assertEquals("A guest asks to mirror on the display.", ((TextView) window.getChildAt(0)).getText());
        window.getChildAt(1).performClick();
        assertEquals("allow", guest.next("request_stream_answered").getString("result"));
        // After answering, the service stops itself, and destroying it removes its window.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(windowManager.getViews().contains(window));

        // On resume the activity stops the float service.
        controller.resume();
        assertEquals(GuestRequestFloatService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionAPausedHostIsBroughtToTheFront() throws Exception {
        // Without overlay permission, a dialog opens at start; its positive button starts an
        // activity for result, answered here with RESULT_CANCELED.
        launch(false);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idleFor(0);
        // Still without the permission: asked again, and this time done without.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // searchAndConnect waits only for CONNECTED, so onAssignRole is awaited separately before
        // pausing.
        searchAndConnect();
        awaitCall("onAssignRole");
        controller.pause();
        Phone guest = new Phone(false);
        guest.send("request_stream_full_screen");
        awaitCall("onGuestRequestFullScreen");
        // Without the overlay, a paused host is brought back by starting MainActivity with
        // FLAG_ACTIVITY_REORDER_TO_FRONT, which moves the running instance forward instead of
        // stacking a new one.
        Intent front = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void longPressOnReplyDisconnectsAllGuests() throws Exception {
        launchAndConnect();
        Phone guest = new Phone(false);
        // A long press on the reply button sends the guest a disconnect message whose reason is
        // DISCONNECTED_BY_HOST.
        activity.findViewById(R.id.main_reply_button).performLongClick();
        assertEquals(StandInDongle.DISCONNECTED_BY_HOST, guest.next("disconnect").getInt("reason"));
    }

    @Test
    public void infoDialogShowsTheDevicesValues() throws Exception {
        // The srcvers value set on the dongle shows as the dongle version; the IP is loopback, and
        // the phone line is Robolectric's Build.MODEL.
        dongle.setParameter("srcvers", "2.1.0");
        launchAndConnect();
        activity.findViewById(R.id.main_info_button).performClick();
        idleFor(0);
        assertEquals("Dongle: Quattro-1\nDongle version: 2.1.0\nDongle IP: 127.0.0.1\nApp version: 1.0\nPhone: " + Build.MODEL,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void droppedLinkResetsTheScreenToConnecting() throws Exception {
        launchAndConnect();
        // Stopping the dongle drops the link; after onConnectionError the screen goes back to its
        // unconnected texts and hides the audio status.
        dongle.stop();
        awaitCall("onConnectionError");
        assertEquals("Connecting to", text(R.id.main_connection_status_connect_to));
        assertEquals("Tap to connect", text(R.id.main_connect_device_text));
        assertEquals(View.GONE, activity.findViewById(R.id.main_audio_status).getVisibility());
    }

    @Test
    public void a2dpBroadcastSwapsTheAudioIcon() throws Exception {
        launch(true);
        // A2DP connected sets BluetoothState CONNECTED and the screen icon, and a click on the
        // icon then opens no dialog.
        a2dp(BluetoothProfile.STATE_CONNECTED);
        assertEquals(R.drawable.main_sound_button_screen, imageOf(R.id.main_audio_tip));
        assertEquals(StateGateway.BluetoothState.CONNECTED, StateGateway.getInstance().getBluetoothState());
        activity.findViewById(R.id.main_audio_tip).performClick();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Disconnected brings back the phone icon, and a click opens the dialog titled Sound on
        // the display.
        a2dp(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(R.drawable.main_sound_button_phone, imageOf(R.id.main_audio_tip));
        activity.findViewById(R.id.main_audio_tip).performClick();
        assertEquals("Sound on the display", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        launch(true);
        // Back asks each time: the negative button keeps the activity, and the positive one
        // finishes it.
        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * MainActivity with the overlay permission given or not, and a recorder of the host-control
     * callbacks.
     */
    private void launch(boolean overlayPermission) {
        controller = start(overlayPermission);
        activity = controller.get();
        // Services started during setup are cleared, so getNextStartedService in a test returns
        // one started by the test's own actions.
        shadowOf(app()).clearStartedServices();
        // A dynamic proxy implements each listener method by recording its name and returning
        // null, so new callbacks are recorded without changes here.
        HostControlGateway.getInstance().addHostControlListener((HostControlMessageApi.HostControlMessageListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {HostControlMessageApi.HostControlMessageListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
    }

    /**
     * MainActivity as its host starts it, with ScreenCastService bound as Android binds it.
     */
    static ActivityController<MainActivity> start(boolean overlayPermission) {
        // Set before the activity is built, so the permission state holds from its first lifecycle
        // step.
        ShadowSettings.setCanDrawOverlays(overlayPermission);
        ScreenCastService service = Robolectric.buildService(ScreenCastService.class).create().get();
        // The service is created directly and its binder registered for that component, so
        // MainActivity's bindService to ScreenCastService receives this binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ScreenCastService.class), service.onBind(null));
        // setup runs create, start, postCreate and resume and makes the window visible before
        // returning.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Also waits for the role, which tells the dongle has taken the link.
     */
    private void launchAndConnect() throws InterruptedException {
        launch(true);
        searchAndConnect();
        awaitCall("onAssignRole");
    }

    static void searchAndConnect() throws InterruptedException {
        // The search runs on the main looper's clock; idling for SEARCH_TIME_MS lets its timer
        // fire, and the connection state is then polled for.
        idleFor(DevicesGetWithinTime.SEARCH_TIME_MS);
        await(() -> StateGateway.getInstance().getConnectionState() == StateGateway.ConnectionState.CONNECTED);
    }

    private void awaitCall(String name) throws InterruptedException {
        String call;
        do {
            // Each poll waits up to 5 s, so the whole loop can take longer. Names before the
            // wanted one are dropped, and a consumed name is gone: awaiting the same callback
            // again needs a new call.
            call = calls.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + name + " in time", call);
        } while (!call.equals(name));
        // Runs the main-looper work that is due now, so UI checks see what the callback queued.
        idleFor(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 5 s; the final assertTrue checks again, so a condition that
        // turns true right at the deadline still passes.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
        idleFor(0);
    }

    private static void idleFor(long millis) {
        // Advances Robolectric's main-looper clock by millis and runs each task due by then; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * One tap: the double-tap timeout passes before the single click counts.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        // The click handler tells single from double taps by waiting; e.g. with a 300 ms timeout,
        // the single-tap action runs only once 300 ms of looper time have passed.
        idleFor(ViewConfiguration.getDoubleTapTimeout());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int imageOf(int id) {
        // Returns the resource id the ImageView's drawable was loaded from, comparable to
        // R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(AlertDialog dialog, int button) {
        // Idling after the click lets the dismissal and any follow-up dialog or activity start
        // take place.
        dialog.getButton(button).performClick();
        idleFor(0);
    }

    private void a2dp(int state) {
        // Sends the A2DP connection broadcast with only EXTRA_STATE set; idling delivers it to
        // registered receivers.
        activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state));
        idleFor(0);
    }

    /**
     * Another phone on the dongle, speaking host-control lines from a plain socket.
     */
    private class Phone {
        final Socket socket;
        final BufferedReader in;

        /**
         * Connects a plain socket to the dongle's host-control port. The dongle's first role
         * message is checked against host: HOST for a phone connected before the activity, GUEST
         * after.
         */
        Phone(boolean host) throws Exception {
            DeviceInfo deviceInfo = dongle.getDeviceInfo();
            socket = new Socket(deviceInfo.getIpAddress(), deviceInfo.getHostControlPort());
            // A 5 s read timeout makes next fail with an exception instead of blocking the test
            // when a message never comes.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Registered before the role check, so tearDown closes the socket even if that check
            // fails.
            phones.add(this);
            assertEquals(host ? "HOST" : "GUEST", next("role").getString("role"));
        }

        void send(String type) throws IOException {
            // Writes one JSON object per line, e.g. {"type":"request_stream"} followed by a
            // newline.
            socket.getOutputStream().write(("{\"type\":\"" + type + "\"}\n").getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The next message of the type, skipping others.
         */
        JSONObject next(String type) throws Exception {
            JSONObject message;
            do {
                // Messages of other types are read and dropped, so they cannot be looked for
                // later.
                message = new JSONObject(in.readLine());
            } while (!message.getString("type").equals(type));
            return message;
        }
    }
}
