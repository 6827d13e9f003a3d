/*
 * Drives ScreenCastService under Robolectric against a StandInDongle and checks the results on
 * both sides: what the dongle receives and shows, the mirror state in StateGateway, and the
 * service's wake lock, notification and overlay. Each test starts the service with the same intent
 * the start helper builds. Later commands go through the same ServiceController. Frames are pushed
 * through the service's encoder with CaptureHost. Main-looper work is drained after every command,
 * so posted callbacks have run before any assertion. Audio retries run on their own thread, so
 * those tests poll with await and advance that thread's looper by hand.
 */
package com.teltetix.quattropod.screencast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.screen.CaptureHost;
import com.teltetix.standin.StandInDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScreenCastServiceTest {

    /**
     * The encoder passes input through unchanged, so the tests compare the dongle's last frame and
     * the recorded file against these bytes, byte for byte.
     */
    private static final byte[] FRAME = {0, 0, 0, 1, 0x65, 7};

    private final Application app = RuntimeEnvironment.getApplication();
    private StateGateway stateGateway;
    private StandInDongle dongle;
    private Intent startIntent;
    /**
     * Given to the adapter by startAudio as its A2DP proxy. The last test closes it to simulate a
     * Bluetooth disconnect.
     */
    private final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);

    @Before
    public void setUp() throws Exception {
        // The EzCastSdk constructor stores itself as the shared SDK, so each test replaces
        // whatever SDK the previous test left.
        new EzCastSdk(app, "", "");
        stateGateway = new StateGateway();
        // The dongle must be running before start. DisplayApiBuilder and AuthorizationApiBuilder
        // look it up with StandInDongle.find, and unreachableDongleStopsCaptureAndAnnouncesError
        // stops it first to make that lookup fail.
        dongle = new StandInDongle("dongle");
        dongle.start();
    }

    @After
    public void tearDown() throws Exception {
        dongle.stop();
        stateGateway.destroy();
    }

    /** Starts the service as MainActivity.startScreenCastServiceMirror does, with consent given. */
    private ServiceController<ScreenCastService> start(String btType) {
        Intent intent = new Intent(app, ScreenCastService.class)
                .setAction(ScreenCastService.ACTION_START_SCREENCAST)
                .putExtra("actions.service.result.code.key", Activity.RESULT_OK)
                .putExtra("actions.service.result.intent.key", CaptureHost.projectionData())
                .putExtra(ScreenCastService.KEY_SCREENCAST_DEVICE_INFO, dongle.getDeviceInfo());
        // Passing null starts plain mirroring. Any other value adds the Bluetooth audio address
        // and a one-element type list, which the audio tests need.
        if (btType != null) {
            intent.putExtra(ScreenCastService.KEY_SCREENCAST_BT_AUDIO_ADDRESS, "00:11:22:33:44:55")
                    .putExtra(ScreenCastService.KEY_SCREENCAST_BT_AUDIO_TYPE, new ArrayList<>(Arrays.asList(btType)));
        }
        // Kept so that aSecondStartReplacesCaptureAndWakeLock can send the identical start again.
        startIntent = intent;
        ServiceController<ScreenCastService> controller =
                Robolectric.buildService(ScreenCastService.class, intent).create().startCommand(0, 1);
        // With no device, DisplayApiBuilder posts onConnectionFailed to the main looper instead of
        // calling it directly. Idling here means a failed connection has already been reported by
        // the time start returns.
        idle();
        return controller;
    }

    private static void send(ServiceController<ScreenCastService> controller, Intent intent) {
        // Later commands use start id 2, and withIntent swaps in the new intent on the same
        // service instance.
        controller.withIntent(intent).startCommand(0, 2);
        idle();
    }

    private Intent action(String action) {
        return new Intent(app, ScreenCastService.class).setAction(action);
    }

    private void startAudio(ServiceController<ScreenCastService> controller) {
        // Registers a2dp as the A2DP profile proxy handed out by the shadow adapter. This must
        // happen before the audio start action is sent.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        send(controller, action(ScreenCastService.ACTION_START_AUDIO_SCREENCAST));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 1000 rounds, about 10 s, then asserts. The retry thread
        // runs on real time, not on the paused main looper.
        for (int wait = 0; wait < 1000 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void awaitRetriesStopped(ScreenCastService service) throws InterruptedException {
        // The service clears tryStartAudioThread when its retries end, so a null field means
        // retrying has stopped.
        await(() -> ReflectionHelpers.getField(service, "tryStartAudioThread") == null);
    }

    /** Waits for the retry thread's first attempt; returns that thread's looper. */
    private ShadowLooper awaitFirstAudioStart(ScreenCastService service) throws InterruptedException {
        await(() -> dongle.getAudioStarts() == 1);
        // Reads the retry thread's private looper so the test can advance that looper's clock
        // instead of sleeping through the retry delay.
        Looper looper = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "tryStartAudioThread"), "myLooper");
        return shadowOf(looper);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startMirrorsEncodedFramesToDongle() {
        // The encoder must be listed before start, when the service picks its capture size.
        CaptureHost.addAvcEncoder();
        ScreenCastService service = start(null).get();
        CaptureHost.encodeFrame(service, FRAME);

        assertEquals(1, dongle.connectedDisplays());
        assertTrue(dongle.isDisplaying());
        assertEquals(StateGateway.MirrorState.MIRROR, stateGateway.getMirrorState());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertArrayEquals(FRAME, dongle.getLastFrame());
        // 1080x1920 is chosen here because the listed encoder accepts it. With no encoder listed,
        // the rotation test shows the 720x1280 fallback.
        assertEquals(1080, dongle.getLastFrameWidth());
        assertEquals(1920, dongle.getLastFrameHeight());
    }

    @Test
    public void stopByActionOrFromNotificationEndsCaptureAndReleasesDisplay() throws Exception {
        // Each pass starts a fresh service against the same running dongle. The second pass's
        // checks of zero displays therefore also show that the first stop detached.
        for (boolean fromNotification : new boolean[] {false, true}) {
            ServiceController<ScreenCastService> controller = start(null);
            ScreenCastService service = controller.get();
            Intent stop = action(ScreenCastService.ACTION_STOP_SCREENCAST);
            if (fromNotification) {
                // Under Robolectric, sending the notification's PendingIntent only records the
                // service start. The test fetches that recorded intent and delivers it itself.
                shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
                stop = shadowOf(app).getNextStartedService();
                assertEquals(ScreenCastService.ACTION_STOP_SCREENCAST_FROM_NOTIFICATION, stop.getAction());
            }
            send(controller, stop);

            assertFalse(service.isCapturing());
            assertTrue(shadowOf(service).isForegroundStopped());
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(0, dongle.connectedDisplays());
            assertFalse(dongle.isDisplaying());
            assertEquals(StateGateway.MirrorState.IDLE, stateGateway.getMirrorState());
        }
    }

    @Test
    public void dongleRequestsReachServiceAndActivityListener() {
        // Overlay permission is granted before start, and exactly one window view is expected.
        // After the stop request below, the view count drops to 0.
        ShadowSettings.setCanDrawOverlays(true);
        ScreenCastService service = start(null).get();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        CaptureHost.encodeFrame(service, FRAME);
        List<String> heard = new ArrayList<>();
        service.setDisplayListener((DisplayApi.DisplayListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DisplayApi.DisplayListener.class}, (proxy, method, args) -> {
                    // Drops the first argument, the DisplayApi, so that positionDidChange(display,
                    // 2, 1) is recorded as "positionDidChange[2, 1]".
                    heard.add(method.getName() + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)));
                    return null;
                }));
        // A one-element array so the lambda can increment it.
        int[] errors = {0};
        stateGateway.setErrorCallback(() -> errors[0]++);

        dongle.changePosition(2, 1);
        // Only one frame was encoded, yet the dongle counts 2 after the position change.
        assertEquals(2, dongle.getFrameCount());
        dongle.requestStartDisplaying();
        assertEquals(Arrays.asList("positionDidChange[2, 1]", "remoteRequestToStartDisplaying[2, 1]"), heard);

        dongle.requestDisconnect();
        // A disconnect request from the dongle reaches StateGateway's error callback exactly once.
        assertEquals(1, errors[0]);

        dongle.requestStopDisplaying();
        // Index 3, because the disconnect request recorded the third entry.
        assertEquals("remoteRequestToStopDisplaying[]", heard.get(3));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(service.isCapturing());
        assertEquals(0, windows.getViews().size());
        assertEquals(0, dongle.connectedDisplays());
        assertEquals(StateGateway.MirrorState.IDLE, stateGateway.getMirrorState());
    }

    @Test
    public void aSecondStartReplacesCaptureAndWakeLock() {
        ServiceController<ScreenCastService> controller = start(null);
        // The first capture object and wake lock are kept so the test can check that the second
        // start released them.
        Object capture = ReflectionHelpers.getField(controller.get(), "screenCapture");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        send(controller, startIntent);
        assertFalse(lock.isHeld());
        // The old capture's encoder field is nulled, which shows the old capture was torn down
        // rather than reused.
        assertNull(ReflectionHelpers.getField(capture, "mEncoder"));
    }

    @Test
    public void unreachableDongleStopsCaptureAndAnnouncesError() throws Exception {
        int[] errors = {0};
        stateGateway.setErrorCallback(() -> errors[0]++);
        // With the dongle stopped, find returns null and the failure posted on the main looper is
        // delivered during start's idle.
        dongle.stop();
        ScreenCastService service = start(null).get();

        assertFalse(service.isCapturing());
        assertEquals(StateGateway.MirrorState.IDLE, stateGateway.getMirrorState());
        assertEquals(1, errors[0]);
    }

    @Test
    public void rotationRestartsCaptureAtSwappedFallbackSize() {
        // No AVC encoder is listed, so the phone can't encode 1080x1920.
        ScreenCastService service = start(null).get();
        CaptureHost.encodeFrame(service, FRAME);
        assertEquals(720, dongle.getLastFrameWidth());
        assertEquals(1280, dongle.getLastFrameHeight());

        // The current configuration is copied so that orientation is the only field that changes.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(landscape);
        CaptureHost.encodeFrame(service, FRAME);
        // Width and height swap, from 720x1280 to 1280x720, after the landscape change.
        assertEquals(1280, dongle.getLastFrameWidth());
        assertEquals(720, dongle.getLastFrameHeight());
    }

    @Test
    public void audioStartRetriesUntilBluetoothConnected() throws Exception {
        ServiceController<ScreenCastService> controller = start("a2dp");
        startAudio(controller);
        ShadowLooper retries = awaitFirstAudioStart(controller.get());
        // 7 s on the retry looper's clock brings exactly one more attempt while Bluetooth is not
        // connected.
        retries.idleFor(Duration.ofMillis(7000));
        assertEquals(2, dongle.getAudioStarts());

        stateGateway.setBluetoothState(StateGateway.BluetoothState.CONNECTED);
        // After CONNECTED, the same 7 s adds no attempt: audio is on and the retry thread ends.
        retries.idleFor(Duration.ofMillis(7000));
        assertEquals(2, dongle.getAudioStarts());
        assertTrue(dongle.isAudioOn());
        awaitRetriesStopped(controller.get());
    }

    @Test
    public void recordingDumpsEncodedStreamToFile() throws Exception {
        // commit writes the preference synchronously, so the service sees record_screen when it
        // starts.
        app.getSharedPreferences("debug", Context.MODE_PRIVATE).edit().putBoolean("record_screen", true).commit();
        ServiceController<ScreenCastService> controller = start(null);
        CaptureHost.encodeFrame(controller.get(), FRAME);
        // The stop comes before the file is read; the test expects the dump to hold exactly FRAME
        // by then.
        send(controller, action(ScreenCastService.ACTION_STOP_SCREENCAST));

        File[] dumps = new File(Environment.getExternalStorageDirectory(), "QuattroPod_Screen_Record").listFiles();
        assertEquals(1, dumps.length);
        // No encoder is listed, so the recorded size in the file name is the 720x1280 fallback.
        assertTrue(dumps[0].getName().endsWith("_720_1280.h264"));
        assertArrayEquals(FRAME, Files.readAllBytes(dumps[0].toPath()));
    }

    @Test
    public void audioRetriesStopOnA2dpDisconnectAndNeedAnUnsplitDisplay() throws Exception {
        ServiceController<ScreenCastService> controller = start("a2dp");
        startAudio(controller);
        awaitFirstAudioStart(controller.get());
        // Closing the proxy stands in for A2DP disconnecting. Retries end without audio being
        // turned on.
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, a2dp);
        awaitRetriesStopped(controller.get());
        assertFalse(dongle.isAudioOn());

        // The display is now split two ways, and a new audio start makes no attempt, so the count
        // stays at the first one.
        dongle.changePosition(2, 1);
        startAudio(controller);
        awaitRetriesStopped(controller.get());
        assertEquals(1, dongle.getAudioStarts());
    }
}
