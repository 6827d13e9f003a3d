/*
 * Connects HostControlGateway instances straight to a StandInDongle, without MainActivity, and
 * checks the callbacks each receives and the StateGateway connection, role and mirror states they
 * lead to. Each Phone records its callbacks as strings in its own queue, and next takes them one
 * at a time with a 5 s wait. The first gateway to connect becomes host and the next guest. A
 * guest's request therefore reaches the host as a callback, and the host's reply goes back to the
 * guest.
 */
package com.teltetix.quattropod.hostcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.standin.StandInDongle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Phones' gateways linked to a stand-in dongle on loopback. Callbacks come on each link's reading
 * thread, in the order of its messages; a later message is waited for to see the state an earlier
 * one left.
 */
@RunWith(RobolectricTestRunner.class)
public class HostControlGatewayTest {

    private final StandInDongle dongle = new StandInDongle("QuattroPod-Test");
    private final List<Phone> phones = new ArrayList<>();
    /**
     * A new StateGateway for each test, destroyed in tearDown after the gateways and the dongle.
     */
    private StateGateway state;

    @Before
    public void setUp() throws Exception {
        dongle.start();
        state = new StateGateway();
    }

    @After
    public void tearDown() throws Exception {
        for (Phone phone : phones) {
            phone.gateway.destroy();
        }
        dongle.stop();
        state.destroy();
    }

    @Test
    public void hostsRequestsAreAllowed() throws Exception {
        // The passcode and BT info set on the dongle before connecting are read back through the
        // host's gateway once its first request is answered.
        dongle.setPassCode("4711");
        dongle.setBtInfo("00:11:22:33:44:55", Arrays.asList("a2dp"));
        Phone host = connect();
        // connect returns on the first-connect callback, by which time the state is already
        // CONNECTED.
        assertEquals(StateGateway.ConnectionState.CONNECTED, state.getConnectionState());
        assertEquals("onAssignRole [HOST] @IDLE", host.next());
        assertEquals(StateGateway.Role.HOST, state.getRole());

        host.gateway.sendRequestStream();
        assertEquals("onWaitRequestStreamResponse [allow] @WAIT_FOR_REPLY", host.next());
        assertTrue(host.gateway.shouldInputPasscode());
        assertEquals("4711", host.gateway.getPassCode());
        assertTrue(host.gateway.supportBtAudio());
        assertEquals("00:11:22:33:44:55", host.gateway.getBtInfoItem().addr);
        // The allow from IDLE waits on for the mirror to start.
        dongle.announce("description", "description", new JSONObject().put("model", "stand-in"));
        assertEquals("onDescriptionSet [{\"model\":\"stand-in\"}] @WAIT_FOR_REPLY", host.next());

        // Moving to MIRROR first makes the full-screen request start from there, giving
        // MIRROR_AND_WAIT_FOR_REPLY; the firmware callback after it shows the allow has left the
        // state at MIRROR.
        state.setMirrorStart(null);
        host.gateway.sendRequestStreamFullScreen();
        assertEquals("onRequestStreamFullScreen [allow] @MIRROR_AND_WAIT_FOR_REPLY", host.next());
        dongle.announce("fw_version", "version", 3);
        assertEquals("onFwVersionGet [3] @MIRROR", host.next());
    }

    @Test
    public void guestsRequestsGoThroughTheHost() throws Exception {
        Phone host = connect();
        assertEquals("onAssignRole [HOST] @IDLE", host.next());
        Phone guest = connect();
        assertEquals("onAssignRole [GUEST] @IDLE", guest.next());

        // Both phones share the one StateGateway here; only the guest's requests move its mirror state.
        guest.gateway.sendRequestStream();
        assertEquals("onWaitRequestStreamResponse [wait] @WAIT_FOR_REPLY", guest.next());
        // The host sees the guest's request with a name, the loopback IP and the envelope to
        // answer, recorded by class name; \S+ accepts any name.
        assertTrue(host.next().matches("onGuestRequest \\[\\S+, 127\\.0\\.0\\.1, StampedEnvelope\\] @WAIT_FOR_REPLY"));
        // hostReply answers the pending envelope. The guest gets deny, and its mirror state falls
        // back to IDLE from the reading thread, so that state is waited for.
        host.gateway.hostReply(BaseStampedEnvelope.REPLY.DENY);
        assertEquals("onWaitRequestStreamAnswered [deny] @WAIT_FOR_REPLY", guest.next());
        awaitMirrorState(StateGateway.MirrorState.IDLE);

        state.setMirrorStart(null);
        guest.gateway.sendRequestStreamFullScreen();
        assertEquals("onRequestStreamFullScreen [wait] @MIRROR_AND_WAIT_FOR_REPLY", guest.next());
        assertTrue(host.next().matches("onGuestRequestFullScreen \\[\\S+, 127\\.0\\.0\\.1, FullStampedEnvelope\\] @MIRROR_AND_WAIT_FOR_REPLY"));
        host.gateway.hostReply(BaseStampedEnvelope.REPLY.ALLOW);
        assertEquals("onRequestStreamFullScreenAnswered [allow] @MIRROR_AND_WAIT_FOR_REPLY", guest.next());
        awaitMirrorState(StateGateway.MirrorState.MIRROR);

        // A request during MIRROR, then a cancel: the guest's state stays MIRROR, and the host
        // receives the request and then the cancel, in that order.
        guest.gateway.sendRequestStream();
        assertEquals("onWaitRequestStreamResponse [wait] @MIRROR_AND_WAIT_FOR_REPLY", guest.next());
        guest.gateway.sendCancelRequestStream();
        assertEquals("onCancelRequestStreamSend [] @MIRROR_AND_WAIT_FOR_REPLY", guest.next());
        assertEquals(StateGateway.MirrorState.MIRROR, state.getMirrorState());
        assertTrue(host.next().startsWith("onGuestRequest "));
        assertTrue(host.next().startsWith("onCancelRequestStreamReceived "));

        // The host disconnects all guests; the guest is told the reason code and text, and the
        // shared state becomes DISCONNECTED.
        host.gateway.sendDisconnectAll();
        assertEquals("disconnectFromDongle [" + StandInDongle.DISCONNECTED_BY_HOST + ", Disconnected by the host] @MIRROR", guest.next());
        assertEquals(StateGateway.ConnectionState.DISCONNECTED, state.getConnectionState());
    }

    @Test
    public void droppedLinkGivesConnectionError() throws Exception {
        Phone phone = connect();
        assertEquals("onAssignRole [HOST] @IDLE", phone.next());

        // Stopping the dongle closes the link; the gateway reports onConnectionError and marks the
        // state DISCONNECTED.
        dongle.stop();
        assertTrue(phone.next().startsWith("onConnectionError "));
        assertEquals(StateGateway.ConnectionState.DISCONNECTED, state.getConnectionState());
    }

    private void awaitMirrorState(StateGateway.MirrorState expected) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        // Polls every 5 ms for up to 5 s, because the state change can land after the callback was
        // recorded.
        while (state.getMirrorState() != expected && System.nanoTime() < deadline) {
            Thread.sleep(5);
        }
        assertEquals(expected, state.getMirrorState());
    }

    private Phone connect() throws InterruptedException {
        Phone phone = new Phone();
        // Added before connecting, so tearDown destroys the gateway even when the latch times out.
        phones.add(phone);
        final CountDownLatch connected = new CountDownLatch(1);
        // The latch opens on the first connect callback; the dongle's DeviceInfo supplies the
        // address and port to connect to.
        phone.gateway.addFirstConnectListener(deviceInfo -> connected.countDown());
        phone.gateway.connect(dongle.getDeviceInfo(), RuntimeEnvironment.getApplication());
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        return phone;
    }

    /**
     * A phone's gateway whose callbacks are recorded as "name [arguments] @mirror state at the call".
     */
    private static class Phone {
        final HostControlGateway gateway = new HostControlGateway();
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        Phone() {
            gateway.addHostControlListener((HostControlMessageApi.HostControlMessageListener) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {HostControlMessageApi.HostControlMessageListener.class},
                    (proxy, method, args) -> {
                        List<Object> shown = new ArrayList<>();
                        // Envelope arguments are shown by simple class name, e.g. StampedEnvelope
                        // or FullStampedEnvelope, so the strings compare by type alone; a call
                        // with no arguments shows as [].
                        for (Object arg : args == null ? new Object[0] : args) {
                            shown.add(arg instanceof BaseStampedEnvelope ? arg.getClass().getSimpleName() : arg);
                        }
                        calls.add(method.getName() + " " + shown + " @" + StateGateway.getInstance().getMirrorState());
                        return null;
                    }));
        }

        String next() throws InterruptedException {
            // Waits up to 5 s for the next callback and fails the test when none comes.
            String call = calls.poll(5, TimeUnit.SECONDS);
            assertNotNull("no callback in time", call);
            return call;
        }
    }
}
