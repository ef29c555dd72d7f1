/*
 * Drives QxRtcmManger end to end against the NtripCaster program, which is started once per class
 * as a child JVM on localhost port 2101 with two mount files and fixed account values. Listener
 * callbacks run on a fresh HandlerThread, and a Recorder stores them in blocking queues that the
 * test thread polls with timeouts. Where several calls must reach the qx-rtcm SDK thread as one
 * batch, the test pauses that looper and resumes it afterwards. tearDown closes the manager and
 * waits until Ndk's account holds no dsk.
 */
package com.qx.wz.dj.rtcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK's jobs through QxRtcmManger, with the native stand-ins (stubs/), against stubs/NtripCaster.java on
 * localhost:2101 (the native library's default caster).
 */
@RunWith(RobolectricTestRunner.class)
public class QxRtcmMangerTest {
    /**
     * These keys are given both to the caster and to Options; the caster accepts only this pair,
     * so any other dss gets a 401.
     */
    private static final String DSK = "test-dsk";
    private static final String DSS = "test-dss";
    /**
     * Written to the caster's mount files. The caster replays a mount's whole array once per GGA,
     * so the received bytes are compared with these arrays, which are 6 and 5 bytes long.
     */
    private static final byte[] MOUNT_A = {(byte) 0xd3, 0x00, 0x03, 0x3e, 0x70, 0x01};
    private static final byte[] MOUNT_B = {(byte) 0xd3, 0x00, 0x02, 0x44, 0x22};
    /**
     * The caster only logs this sentence; each line it reads triggers one replay of the mount.
     */
    private static final String GGA = "$GPGGA,023634.00,3014.0000,N,12010.0000,E,1,12,0.8,10.0,M,0.0,M,,*5A";
    /**
     * Number of seconds each blocking poll waits before the wait counts as failed; it also bounds
     * the close waits.
     */
    private static final long TIMEOUT = 10;
    /**
     * One caster process serves the whole class and is destroyed in stopCaster.
     */
    private static Process sCaster;

    private final QxRtcmManger mManager = QxRtcmManger.getIntance();
    private final Recorder mRecorder = new Recorder();
    /**
     * A second listener that checks that data and plan answers reach every registered listener,
     * not only the first.
     */
    private final Recorder mOther = new Recorder();
    /**
     * A new thread is made per test, and its looper is passed with each listener so that callbacks
     * arrive off the SDK thread.
     */
    private HandlerThread mThread;

    @BeforeClass
    public static void startCaster() throws Exception {
        Path dir = Files.createTempDirectory("mounts");
        Files.write(dir.resolve("a"), MOUNT_A);
        Files.write(dir.resolve("b"), MOUNT_B);
        // Runs the caster source with this JVM's java launcher. The arguments are port, dsk, dss,
        // service type, plan type, expiry and one NAME=FILE pair per mount, and the caster's
        // output goes to target/caster.log.
        sCaster = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NtripCaster.java",
                "2101", DSK, DSS, "RTK", "2", "1893456000", "MOUNT_A=" + dir.resolve("a"), "MOUNT_B=" + dir.resolve("b"))
                .redirectErrorStream(true).redirectOutput(new File("target/caster.log")).start();
        // Tries the port every 100 ms for up to 30 s. The last connect error is rethrown on
        // timeout or once the process has died, so a failed start fails the class at once.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (true) {
            try (Socket socket = new Socket("localhost", 2101)) {
                // A successful connect is enough. The socket closes at once, and the caster treats
                // it as an empty request and returns.
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline || !sCaster.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopCaster() {
        sCaster.destroy();
    }

    @Before
    public void setUp() {
        mThread = new HandlerThread("listener");
        mThread.start();
    }

    @After
    public void tearDown() throws Exception {
        mManager.close();
        // close runs on the SDK's thread; Robolectric clears pending messages after a test, so wait for it
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT);
        // A null dsk is taken as the sign that close has finished. After TIMEOUT seconds the loop
        // gives up without failing.
        while (Ndk.getInstance().getAccount().getDsk() != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        mThread.quit();
    }

    /**
     * Only dss varies between tests, so the refusal test can pass a wrong one.
     */
    private Options options(String dss) {
        return new Options.Builder().context(RuntimeEnvironment.getApplication())
                .dsk(DSK).dss(dss).deviceId("device-1").deviceType("rover").build();
    }

    private void start(String dss) {
        // Pausing before init requires the qx-rtcm thread to exist already. Init and both
        // registrations then run as one batch, so neither listener misses events delivered between
        // them.
        ShadowLooper sdk = pauseSdkThread();
        mManager.init(options(dss));
        mManager.requestUpdates(mRecorder, mThread.getLooper());
        mManager.requestUpdates(mOther, mThread.getLooper());
        sdk.unPause();
    }

    /** Holds the SDK's thread so that the next calls reach it together. */
    private static ShadowLooper pauseSdkThread() {
        // Finds the SDK looper by its thread name and fails with an AssertionError if no such
        // thread exists.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("qx-rtcm")) {
                ShadowLooper sdk = shadowOf(looper);
                sdk.pause();
                return sdk;
            }
        }
        throw new AssertionError("no qx-rtcm thread");
    }

    @Test
    public void streamsTheFirstMountOnceForEachGga() throws Exception {
        start(DSS);
        mManager.sendGga(GGA);
        // awaitCode consumes every code it skips, so the coordinate-system code must arrive before
        // the connected code, or else the second wait times out.
        mRecorder.awaitCode(Constant.QXWZ_STATUS_GET_COORD_SYS_SUCCESS);
        mRecorder.awaitCode(Constant.QXWZ_STATUS_NTRIP_CONNECTED);
        // One GGA yields exactly one copy of MOUNT_A's 6 bytes.
        assertArrayEquals(MOUNT_A, mRecorder.awaitBytes(MOUNT_A.length));
        mManager.sendGga(GGA);
        // A second GGA on the open stream must bring a second copy.
        assertArrayEquals(MOUNT_A, mRecorder.awaitBytes(MOUNT_A.length));
        // mOther reads the first copy from its own queue, which shows that the data was fanned
        // out.
        assertArrayEquals(MOUNT_A, mOther.awaitBytes(MOUNT_A.length));
    }

    @Test
    public void removeUpdatesStopsTheStreamAndCloseForgetsTheAccount() throws Exception {
        start(DSS);
        mRecorder.awaitCode(Constant.QXWZ_STATUS_NTRIP_CONNECTED);
        mManager.sendGga(GGA);
        assertArrayEquals(MOUNT_A, mRecorder.awaitBytes(MOUNT_A.length));
        // Both removals take effect together, before the next GGA is sent.
        ShadowLooper sdk = pauseSdkThread();
        mManager.removeUpdates(mRecorder);
        mManager.removeUpdates(mOther);
        sdk.unPause();
        mManager.sendGga(GGA);
        // With no listener left, nothing may arrive within 1 s of the GGA.
        assertNull(mRecorder.mData.poll(1, TimeUnit.SECONDS));
        mManager.requestUpdates(mRecorder, mThread.getLooper());
        mRecorder.awaitCode(Constant.QXWZ_STATUS_NTRIP_CONNECTED);
        mManager.close();
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT);
        // close finishes on the SDK thread, so getQxAccount is polled until it reads null or
        // TIMEOUT passes.
        while (mManager.getQxAccount() != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertNull(mManager.getQxAccount());
    }

    @Test
    public void setCoordinateSystemStreamsTheChosenMount() throws Exception {
        start(DSS);
        mRecorder.awaitCode(Constant.QXWZ_STATUS_NTRIP_CONNECTED);
        QxCoordSysRsp rsp = mManager.getCoordinateSystem();
        // The list follows the caster's mounts in command-line order, which its LinkedHashMap
        // keeps, and index 0 starts as current.
        assertEquals(2, rsp.getQxCoordSysList().size());
        assertEquals("MOUNT_A", rsp.getQxCoordSysList().get(0).getName());
        assertEquals("MOUNT_B", rsp.getQxCoordSysList().get(1).getName());
        assertEquals(0, rsp.getCoordSysCurrent());
        // Index 1 selects MOUNT_B, and the test waits for the new connected code before it sends a
        // GGA.
        mManager.setCoordinateSystem(1);
        mRecorder.awaitCode(Constant.QXWZ_STATUS_NTRIP_CONNECTED);
        mManager.sendGga(GGA);
        assertArrayEquals(MOUNT_B, mRecorder.awaitBytes(MOUNT_B.length));
        assertEquals(1, mManager.getCoordinateSystem().getCoordSysCurrent());
    }

    @Test
    public void accountAndPlanComeFromTheCaster() throws Exception {
        mManager.init(options(DSS));
        // Both queries are queued while the SDK thread is paused and are handled together, yet
        // each listener must still get its own answer.
        ShadowLooper sdk = pauseSdkThread();
        mManager.queryPlan(mRecorder, mThread.getLooper());
        mManager.queryPlan(mOther, mThread.getLooper());
        sdk.unPause();
        List<QxRtcmPlan> plans = mRecorder.mPlans.poll(TIMEOUT, TimeUnit.SECONDS);
        assertNotNull(plans);
        assertNotNull(mOther.mPlans.poll(TIMEOUT, TimeUnit.SECONDS));
        // A later query for mOther alone must not answer mRecorder again, which the 500 ms poll
        // checks.
        mManager.queryPlan(mOther, mThread.getLooper());
        assertNotNull(mOther.mPlans.poll(TIMEOUT, TimeUnit.SECONDS));
        assertNull(mRecorder.mPlans.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(2, plans.get(0).getType());
        assertEquals(1893456000L, plans.get(0).getTime());
        // The account combines the Options values with the caster's service type and expiry.
        QxAccount account = mManager.getQxAccount();
        assertEquals(DSK, account.getDsk());
        assertEquals(DSS, account.getDss());
        assertEquals("device-1", account.getDeviceId());
        assertEquals("rover", account.getDeviceType());
        assertEquals("RTK", account.getServiceType());
        assertEquals(1893456000L, account.getExpire_time());
    }

    @Test
    public void refusedKeysRetryPerPolicyThenResumeAfterResetDsk() throws Exception {
        // With wrong-dss, the caster answers 401 to every request that needs keys.
        mManager.init(options("wrong-dss"));
        mManager.setAuthRetryPolicy(2, 1);
        mManager.requestUpdates(mRecorder, mThread.getLooper());
        // With policy (2, 1), exactly three 1103 codes are expected, followed by none for 1.5 s.
        for (int i = 0; i < 3; i++) {
            assertEquals(1103, mRecorder.nextCode());
        }
        assertNull(mRecorder.mCodes.poll(1500, TimeUnit.MILLISECONDS));
        // Without a policy, a single rtcmResume must give exactly one 1103 and then silence.
        mManager.clearAuthRetryPolicy();
        mManager.rtcmResume();
        assertEquals(1103, mRecorder.nextCode());
        assertNull(mRecorder.mCodes.poll(1500, TimeUnit.MILLISECONDS));
        // resetDsk swaps in the accepted keys, so the next resume must connect.
        mManager.resetDsk(options(DSS));
        mManager.rtcmResume();
        mRecorder.awaitCode(Constant.QXWZ_STATUS_NTRIP_CONNECTED);
    }

    private static class Recorder implements QxRtcmListener, QxRtcmPlanQueryListener {
        final BlockingQueue<Integer> mCodes = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> mData = new LinkedBlockingQueue<>();
        final BlockingQueue<List<QxRtcmPlan>> mPlans = new LinkedBlockingQueue<>();

        @Override
        public void onRtcmChanged(RtcmSnippet bean) {
            // Keeps only the first getLength bytes, copied into an array the queue owns.
            mData.add(Arrays.copyOf(bean.getData(), bean.getLength()));
        }

        @Override
        public void onStatusChanged(int status, String errorMsg) {
            mCodes.add(status);
        }

        @Override
        public void onRtcmPlanQueryChanged(List<QxRtcmPlan> list) {
            mPlans.add(list);
        }

        int nextCode() throws InterruptedException {
            Integer code = mCodes.poll(TIMEOUT, TimeUnit.SECONDS);
            assertNotNull("no status code", code);
            return code;
        }

        void awaitCode(int code) throws InterruptedException {
            // Discards codes until the wanted one arrives and fails through nextCode if TIMEOUT
            // passes with no code.
            while (nextCode() != code) {
            }
        }

        /**
         * A mount's bytes may arrive over several callbacks, so chunks are joined until at least
         * count bytes are in. For example, chunks of 4 and 2 bytes give MOUNT_A's 6 bytes after
         * two polls. Any extra bytes in the last chunk are returned as well.
         */
        byte[] awaitBytes(int count) throws InterruptedException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (bytes.size() < count) {
                byte[] data = mData.poll(TIMEOUT, TimeUnit.SECONDS);
                assertNotNull("no RTCM data", data);
                bytes.write(data, 0, data.length);
            }
            return bytes.toByteArray();
        }
    }
}
