/*
 * Walks the manager through one session and prints what it sees instead of asserting. It connects,
 * waits for blocks from the first mount, switches to the second coordinate system and waits for
 * its blocks, then prints the account and queries the plan. Callbacks on a HandlerThread feed
 * blocking queues. Each wait gives up after 10 s with a printed note, so a failed connection
 * shortens the run rather than stopping it.
 */
package com.qx.wz.dj.rtcm.example;

import android.os.HandlerThread;
import android.os.Looper;

import com.qx.wz.dj.rtcm.Options;
import com.qx.wz.dj.rtcm.QxRtcmListener;
import com.qx.wz.dj.rtcm.QxRtcmManger;
import com.qx.wz.dj.rtcm.QxRtcmPlan;
import com.qx.wz.dj.rtcm.QxRtcmPlanQueryListener;
import com.qx.wz.dj.rtcm.RtcmSnippet;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app uses it, under Robolectric (the Android host), against the stand-in caster started as the
 * README says. An example, not a test: it asserts nothing. Run: mvn -B test -Dtest=RtcmExample
 */
@RunWith(RobolectricTestRunner.class)
public class RtcmExample {
    private static final String GGA = "$GPGGA,023634.00,3014.0000,N,12010.0000,E,1,12,0.8,10.0,M,0.0,M,,*5A";
    /**
     * Filled by the callbacks on the looper thread and drained by await on the test thread.
     */
    private final BlockingQueue<Integer> mCodes = new LinkedBlockingQueue<>();
    private final BlockingQueue<RtcmSnippet> mBlocks = new LinkedBlockingQueue<>();
    private final BlockingQueue<List<QxRtcmPlan>> mPlans = new LinkedBlockingQueue<>();

    private final QxRtcmListener mListener = new QxRtcmListener() {
        @Override
        public void onRtcmChanged(RtcmSnippet bean) {
            // Prints at most the first 8 bytes in hex; Math.min keeps shorter blocks in range, so
            // a 5-byte block prints 5 pairs.
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < Math.min(bean.getLength(), 8); i++) {
                hex.append(String.format(" %02x", bean.getData()[i]));
            }
            System.out.println("RTCM block: " + bean.getLength() + " bytes," + hex);
            mBlocks.add(bean);
        }

        @Override
        public void onStatusChanged(int status, String errorMsg) {
            System.out.println("status: " + status);
            mCodes.add(status);
        }
    };

    @Test
    public void run() throws InterruptedException {
        HandlerThread thread = new HandlerThread("example");
        thread.start();
        Looper looper = thread.getLooper();
        // Options also gets a listener on the same looper, which only prints statuses and tags
        // them so its lines can be told apart from mListener's.
        Options options = new Options.Builder()
                .context(RuntimeEnvironment.getApplication())
                .dsk("example-dsk").dss("example-dss").deviceId("example-device").deviceType("example-type")
                .rtcmListener(new QxRtcmListener() {
                    @Override
                    public void onRtcmChanged(RtcmSnippet bean) {
                    }

                    @Override
                    public void onStatusChanged(int status, String errorMsg) {
                        System.out.println("status (Options' listener): " + status);
                    }
                }, looper)
                .build();
        QxRtcmManger manager = QxRtcmManger.getIntance();
        manager.init(options);
        manager.requestUpdates(mListener, looper);
        manager.sendGga(GGA);
        // Waits for status 1101 while skipping other codes. If it never comes, the mount steps are
        // skipped, but the account and plan are still queried.
        if (awaitCode(1101, "the NTRIP connection")) {
            await(mBlocks, "RTCM from the first mount");
            System.out.println("coordinate systems: " + manager.getCoordinateSystem());
            // Index 1 picks the second entry of the coordinate-system list printed above.
            manager.setCoordinateSystem(1);
            awaitCode(1101, "the connection to the second mount");
            // The caster sends a mount's bytes only in reply to a GGA line, so one is sent again
            // after the switch.
            manager.sendGga(GGA);
            await(mBlocks, "RTCM from the second mount");
        }
        System.out.println("account: " + manager.getQxAccount());
        // The answer arrives on the looper, which prints each plan's type and time before the list
        // is queued.
        manager.queryPlan(new QxRtcmPlanQueryListener() {
            @Override
            public void onRtcmPlanQueryChanged(List<QxRtcmPlan> list) {
                for (QxRtcmPlan plan : list) {
                    System.out.println("plan: type " + plan.getType() + ", expires " + plan.getTime());
                }
                mPlans.add(list);
            }
        }, looper);
        await(mPlans, "the plan");
        // The listener is removed before close, and quitSafely lets callbacks already queued run
        // before the thread ends.
        manager.removeUpdates(mListener);
        manager.close();
        thread.quitSafely();
    }

    /**
     * Reads codes until one equals the wanted code and returns false as soon as a 10 s wait comes
     * back empty.
     */
    private boolean awaitCode(int code, String what) throws InterruptedException {
        for (Integer c = await(mCodes, what); c != null; c = await(mCodes, what)) {
            if (c == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null on timeout after printing what was awaited, so callers branch on it instead of
     * failing.
     */
    private static <T> T await(BlockingQueue<T> queue, String what) throws InterruptedException {
        T t = queue.poll(10, TimeUnit.SECONDS);
        if (t == null) {
            System.out.println("no answer within 10 s: " + what);
        }
        return t;
    }
}
