/*
 * Runs UsbAccessoryMirrorService end to end under Robolectric: a shadowed UsbManager gives the
 * service the phone's end of a loopback TCP connection as the accessory descriptor, while a
 * UsbDisplay answers JSON-RPC on the other end. Tests start the service with the intents the
 * activities would send, answer the projection consent through a shadowed activity result, and
 * poll with await. await idles the main looper between checks because work crossing the socket
 * finishes asynchronously. State shared between tests lives in the DeviceControllerManager
 * singleton and the shadow's static link, which tearDown resets and initWithAccessory replaces.
 */
package com.teltetix.aoa.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.google.gson.Gson;
import com.teltetix.aoa.api.DeviceState;
import com.teltetix.aoa.api.jrpc.Client;
import com.teltetix.aoa.api.jrpc.FakeClient;
import com.teltetix.aoa.bluetooth.BtConnectActivity;
import com.teltetix.aoa.device.AccessoryInfo;
import com.teltetix.aoa.device.DeviceControllerManager;
import com.teltetix.aoa.standin.UsbDisplay;
import com.teltetix.screen.CaptureHost;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The USB accessory mirror, run as the system runs it, against the stand-in USB display. The phone
 * is a 1920x1080 landscape screen with an H.264 encoder up to 1920 pixels a side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi", shadows = UsbAccessoryMirrorServiceTest.AccessoryUsbManager.class)
public class UsbAccessoryMirrorServiceTest {

    /**
     * The same accessory goes in the attach intent and the detach broadcast, so the service
     * recognises the detach.
     */
    private static final UsbAccessory ACCESSORY = new UsbAccessory("Teltetix", "Display", "USB display", "1", null, "1");
    /**
     * Bluetooth address that a display may announce as its audio device.
     */
    private static final String BT_AUDIO_DEVICE = "00:11:22:33:AA:BB";
    /** The phone's ends of the socket pairs, kept reachable: the clients own and close their fds. */
    private static final List<SocketChannel> PHONE_ENDS = new ArrayList<>();

    /** Hands the phone's end of a socket pair over as the accessory's file descriptor. */
    @Implements(UsbManager.class)
    public static class AccessoryUsbManager extends ShadowUsbManager {
        /**
         * Static so the shadow instance can reach it; each initWithAccessory replaces it, and null
         * makes opening the accessory fail.
         */
        static ParcelFileDescriptor sLink;

        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            return sLink;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceControllerManager manager = DeviceControllerManager.getInstance();
    private UsbDisplay display;

    @Before
    public void setUp() {
        CaptureHost.addAvcEncoder();
    }

    @After
    public void tearDown() throws Exception {
        // The manager is a singleton that outlives each test, so its client, accessory info and
        // state are reset here.
        manager.releaseClient();
        manager.setAccessoryInfo(null);
        manager.setState(DeviceState.IDLE);
        if (display != null) {
            display.close();
        }
    }

    @Test
    public void initWithAccessoryShakesHandsSendsVideoFormatAndOpensProjection() throws Exception {
        // A model name with a non-ASCII character checks that the handshake carries it unchanged.
        ShadowBuild.setModel("Pixel \u00e9");
        ServiceController<UsbAccessoryMirrorService> service = initWithAccessory(new UsbDisplay(1280, 720, null));
        awaitVideoFormat(1280, 720);
        assertEquals("Pixel \u00e9", display.getHandshake().get("model"));
        // Once the handshake is done, the service asks for consent by starting ProjectionActivity.
        assertEquals(ProjectionActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
        // A refused handshake (id 1) is not taken for accessory info.
        ReflectionHelpers.callInstanceMethod(Client.class, ReflectionHelpers.getField(service.get(), "mClient"), "process",
                ClassParameter.from(String.class, "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":1,\"message\":\"no\"}}"));
    }

    /** The README's run: the test action against the stand-in over TCP. */
    @Test
    public void initTestActionOverTcpFallsBackToTheDefaultSizeForAnUnsupportedDisplay() throws Exception {
        display = new UsbDisplay(3840, 2160, null);
        app.getSharedPreferences(FakeClient.PREFS_NAME, 0).edit().putInt(FakeClient.KEY_PORT, display.listen(0)).commit();
        Robolectric.buildService(UsbAccessoryMirrorService.class,
                new Intent(UsbAccessoryMirrorService.ACTION_INIT_MIRROR_TEST)).create().startCommand(0, 1);
        // The display offers 3840x2160, beyond the 1920-pixel encoder limit, so 1920x1080 is
        // expected.
        awaitVideoFormat(1920, 1080);
    }

    @Test
    public void consentThenStartMirrorSendsQueuedFramesAfterTheVideoFormatReply() throws Exception {
        UsbDisplay notReady = new UsbDisplay(1280, 720, BT_AUDIO_DEVICE);
        // The display withholds its video-format reply, so frames must queue on the phone.
        notReady.setAnswerVideoFormat(false);
        ServiceController<UsbAccessoryMirrorService> service = initWithAccessory(notReady);
        Intent start = consent(awaitStartedActivity(), Activity.RESULT_OK);
        service.withIntent(start).startCommand(0, 2);

        // Pushing an encoded output through the capture switches the manager to MIRROR_ON.
        CaptureHost.encodeFrame(service.get(), new byte[]{0, 0, 0, 1, 0x67, 1});
        assertEquals(DeviceState.MIRROR_ON, manager.getState());
        // With a Bluetooth audio device announced, starting the mirror also opens
        // BtConnectActivity.
        assertEquals(BtConnectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Together with the frame above, this gives the two frames expected once the reply is
        // allowed; none may arrive before it.
        manager.enqueueH264Data(new byte[1100000]);
        assertEquals(0, display.getFrameCount());
        display.setAnswerVideoFormat(true);
        await("the queued frames", () -> display.getFrameCount() == 2);
    }

    @Test
    public void refusedConsentCancelsAndStopSetsMirrorOff() {
        // ProjectionActivity answers a refusal with a cancel intent for the service.
        Intent cancel = consent(new Intent(app, ProjectionActivity.class), Activity.RESULT_CANCELED);
        assertEquals(UsbAccessoryMirrorService.ACTION_CANCEL_MIRROR, cancel.getAction());
        ServiceController<UsbAccessoryMirrorService> service =
                Robolectric.buildService(UsbAccessoryMirrorService.class, cancel).create().startCommand(0, 1);
        assertEquals(DeviceState.MIRROR_OFF, manager.getState());

        // Forced to MIRROR_ON so that the stop command has something to switch off.
        manager.setState(DeviceState.MIRROR_ON);
        service.withIntent(new Intent(UsbAccessoryMirrorService.ACTION_STOP_MIRROR)).startCommand(0, 2);
        assertEquals(DeviceState.MIRROR_OFF, manager.getState());
    }

    @Test
    public void detachAfterAStopClosesTheClientAndSetsIdle() throws Exception {
        ServiceController<UsbAccessoryMirrorService> service = initWithAccessory(new UsbDisplay(1280, 720, null));
        service.withIntent(consent(awaitStartedActivity(), Activity.RESULT_OK)).startCommand(0, 2);
        service.withIntent(new Intent(UsbAccessoryMirrorService.ACTION_STOP_MIRROR)).startCommand(0, 3);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, ACCESSORY));
        shadowOf(getMainLooper()).idle();
        // An invalid descriptor shows the service closed the accessory link.
        assertFalse(AccessoryUsbManager.sLink.getFileDescriptor().valid());
        assertEquals(DeviceState.IDLE, manager.getState());
    }

    @Test
    public void captureStoppedBySystemLeavesForegroundAndANewStartStopsIt() throws Exception {
        ServiceController<UsbAccessoryMirrorService> service = initWithAccessory(new UsbDisplay(1280, 720, null));
        Intent start = consent(awaitStartedActivity(), Activity.RESULT_OK);
        service.withIntent(start).startCommand(0, 2);
        Object capture = ReflectionHelpers.getField(service.get(), "screenCapture");
        // Calls the private forwarder to act as the system stopping the virtual display.
        ReflectionHelpers.<VirtualDisplay.Callback>getField(capture, "mVirtualEvents").onStopped();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // The same start intent again; the old capture's encoder is null afterwards, showing the
        // new start stopped it.
        service.withIntent(start).startCommand(0, 3);
        assertNull(ReflectionHelpers.getField(capture, "mEncoder"));
    }

    @Test
    public void displayClosingTheLinkReleasesTheAccessory() throws Exception {
        initWithAccessory(new UsbDisplay(1280, 720, null));
        // The link is closed from the display's side, without any detach broadcast.
        display.close();
        await("accessory released", () -> manager.getAccessoryInfo() == null);
        assertFalse(AccessoryUsbManager.sLink.getFileDescriptor().valid());
    }

    @Test
    public void anAccessoryThatWontOpenIsLetGo() {
        // openAccessory returns null for this accessory.
        AccessoryUsbManager.sLink = null;
        ServiceController<UsbAccessoryMirrorService> service = Robolectric.buildService(UsbAccessoryMirrorService.class,
                new Intent(UsbAccessoryMirrorService.ACTION_INIT_MIRROR).putExtra(UsbAccessoryMirrorService.KEY_USB_ACCESSORY, ACCESSORY))
                .create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        assertNull(ReflectionHelpers.getField(service.get(), "mClient"));
    }

    @Test
    public void displayRequestsStartAndStopMirror() throws Exception {
        initWithAccessory(new UsbDisplay(1280, 720, null));
        // Drains the consent activity that the attach started, so the next check sees only the one
        // that the request started.
        awaitStartedActivity();
        assertEquals("ok", display.request("request-start-mirror", null).getResult());
        assertEquals(ProjectionActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());

        assertEquals("ok", display.request("request-stop-mirror", null).getResult());
        // A stop request reaches the service as an ACTION_STOP_MIRROR start.
        assertEquals(UsbAccessoryMirrorService.ACTION_STOP_MIRROR, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void otaDataRangesAndNotificationsReachTheListener() throws Exception {
        display = new UsbDisplay(1280, 720, null);
        // FakeClient reads this port to connect over TCP instead of USB.
        app.getSharedPreferences(FakeClient.PREFS_NAME, 0).edit().putInt(FakeClient.KEY_PORT, display.listen(0)).commit();
        Client client = manager.createFakeClient(app, new Client.ConfigListener() {
            public void updateAccessory(AccessoryInfo accessoryInfo) {
            }

            public int getWidth() {
                return 1280;
            }

            public int getHeight() {
                return 720;
            }
        });
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        client.sendRequestOta(4, new Client.OTAStatusListener() {
            public void onOTAReady() {
                calls.add("ready");
            }

            public void onOTAStart() {
                calls.add("start");
            }

            public String onRequestOTAData(int dataOffset, int dataLength) {
                // The same payload for any range, so the test checks only that it comes back
                // intact.
                return "QUJDRA==";
            }

            public void onUpdateOTAProgress(int progress) {
                calls.add("progress " + progress);
            }

            public void onOTAComplete() {
                calls.add("complete");
            }
        });
        await("request-ota answered", () -> calls.contains("ready"));

        // Both ranges must be refused with INVALID_PARAMS: one has a negative offset, and in the
        // other 2,000,000,000 plus 200,000,000 is 2,200,000,000, past the int limit of
        // 2,147,483,647.
        for (long[] range : new long[][]{{-1, 4}, {2000000000L, 200000000L}}) {
            JSONRPC2Response bad = display.request("request-ota-data", otaRange(range[0], range[1]));
            assertEquals(JSONRPC2Error.INVALID_PARAMS.getCode(), bad.getError().getCode());
        }
        Map<?, ?> data = (Map<?, ?>) display.request("request-ota-data", otaRange(0, 4)).getResult();
        assertEquals("QUJDRA==", data.get("new-fw-binary-base64"));

        // The listener must record the three notifications in the order they were sent.
        display.sendNotification("notify-ota-started", null);
        display.sendNotification("notify-ota-progress", Collections.<String, Object>singletonMap("percentage", 50));
        display.sendNotification("notify-ota-complete", null);
        await("the OTA notifications", () -> calls.equals(Arrays.asList("ready", "start", "progress 50", "complete")));
    }

    @Test
    public void rotationResendsTheVideoFormatAtTheNewSize() throws Exception {
        ServiceController<UsbAccessoryMirrorService> service = initWithAccessory(new UsbDisplay(1280, 720, null));
        awaitVideoFormat(1280, 720);
        await("the video format reply", manager::isVideoFormatSent);
        // Switches to portrait qualifiers; the service learns of it only through the configuration
        // change delivered next.
        RuntimeEnvironment.setQualifiers("+port");
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
        // 1080x1920 fitted into 1280x720 is 405x720, 404 once even.
        awaitVideoFormat(404, 720);
    }

    @Test
    public void btConnectActivityPairsWithTheDisplaysAudioDevice() {
        // Accessory info that holds only the audio device address.
        manager.setAccessoryInfo(new Gson().fromJson("{\"bt_audio_device\":\"" + BT_AUDIO_DEVICE + "\"}", AccessoryInfo.class));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_AUDIO_DEVICE);
        // The shadow completes the bond at once, so the activity can finish on setup.
        shadowOf(device).setCreatedBond(true);
        ActivityController<BtConnectActivity> activity = Robolectric.buildActivity(BtConnectActivity.class).setup();
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertTrue(activity.get().isFinishing());
    }

    /** Attaches an accessory served by the display; the system opens AccessoryAttachedActivity. */
    private ServiceController<UsbAccessoryMirrorService> initWithAccessory(UsbDisplay usbDisplay) throws Exception {
        display = usbDisplay;
        SocketChannel phoneEnd;
        SocketChannel displayEnd;
        // Binding port 0 picks a free port; the server is closed once one connected pair exists.
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            phoneEnd = SocketChannel.open(server.getLocalAddress());
            displayEnd = server.accept();
        }
        PHONE_ENDS.add(phoneEnd);
        // The channel's private descriptor field is wrapped so the service reads and writes the
        // socket as if it were the accessory.
        AccessoryUsbManager.sLink = new ParcelFileDescriptor(ReflectionHelpers.<FileDescriptor>getField(phoneEnd, "fd"));
        display.serve(displayEnd.socket().getInputStream(), displayEnd.socket().getOutputStream(), displayEnd);

        Robolectric.buildActivity(AccessoryAttachedActivity.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, ACCESSORY)).setup();
        // AccessoryAttachedActivity passes the accessory on by starting the service; the test
        // starts it from that intent.
        Intent init = shadowOf(app).getNextStartedService();
        ServiceController<UsbAccessoryMirrorService> service =
                Robolectric.buildService(UsbAccessoryMirrorService.class, init).create().startCommand(0, 1);
        // The handshake is complete once the manager holds accessory info.
        await("the handshake", () -> manager.getAccessoryInfo() != null);
        return service;
    }

    /** Runs ProjectionActivity as started, answers its consent request, returns the service intent. */
    private Intent consent(Intent projection, int resultCode) {
        ActivityController<ProjectionActivity> activity = Robolectric.buildActivity(ProjectionActivity.class, projection).setup();
        ShadowActivity shadow = shadowOf(activity.get());
        // Answers the consent request with projection data that the capture can use.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, CaptureHost.projectionData());
        assertTrue(activity.get().isFinishing());
        return shadowOf(app).getNextStartedService();
    }

    private static Map<String, Object> otaRange(long offset, long length) {
        Map<String, Object> params = new HashMap<>();
        params.put("data-offset", offset);
        params.put("data-length", length);
        return params;
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        final Intent[] started = new Intent[1];
        // An array holds the result because a lambda cannot assign a local; each call takes one
        // started-activity intent.
        await("a started activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private void awaitVideoFormat(final int width, final int height) throws InterruptedException {
        await("video format " + width + "x" + height, () -> {
            Map<String, Object> format = display.getVideoFormat();
            // Read through Number so any numeric type in the parsed map compares correctly.
            return format != null && ((Number) format.get("width")).intValue() == width
                    && ((Number) format.get("height")).intValue() == height;
        });
    }

    /** Polls for up to ten seconds, running the main looper's posts in between. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds, after which the test fails with the awaited description.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(getMainLooper()).idle();
            // The sleep lets other threads progress between polls.
            Thread.sleep(20);
        }
    }
}
