/*
 * Measures one request. The constructor takes a traffic tag from a shared pool, applies it to the
 * calling thread and snapshots network stats. onError and onComplete later sum the tagged bytes
 * since that snapshot and report them with timings to NetCore.NetCoreImpl, returning the tag for
 * reuse. onError(null) only stamps the response time, which onComplete then uses for its latency
 * and transfer figures.
 */
package com.dorsazo.net;

import android.net.NetworkStats;
import android.net.TrafficStats;
import android.os.SystemClock;

import app.traffic.TrafficStatsHelper;

import java.util.LinkedList;

import kotlin.Pair;

public final class RequestMetrics {

    /**
     * When no tags are recycled, new tags count upward from here: 0xFF000000, then 0xFF000001, and
     * so on.
     */
    private static final int TAG_START = 0xFF000000;
    private static int sTagCounter = TAG_START;

    /**
     * Released tags, reused first in, first out before new ones are handed out.
     */
    private static final LinkedList<Integer> sRecycleTags = new LinkedList<>();

    private final int tag;
    private final NetCore.NetCoreImpl netcore;
    private final String method;
    private final long startUptime;
    private final NetworkStats startStats;
    private long responseTime;
    private long finishTime;
    private String status;

    public RequestMetrics(String method, NetCore.NetCoreImpl netcore) {
        this.method = method;
        this.netcore = netcore;
        this.tag = TagPool.obtainTag(tagPool);
        this.startUptime = SystemClock.uptimeMillis();
        this.startStats = TrafficStatsHelper.INSTANCE.getSnapshot();
        this.responseTime = -1;
        this.finishTime = -1;
        this.status = "";
        // TrafficStats attributes socket traffic from the current thread to this tag, and
        // sumTagBytes later totals that traffic.
        TrafficStats.setThreadStatsTag(this.tag);
    }

    /**
     * Bit 1 of mask replaces the error with null, so the call behaves like onError with no
     * argument.
     */
    public static void onError$default(RequestMetrics requestMetrics, NetCoreException netCoreException, int mask, Object unusedArg) {
        if ((mask & 1) != 0) {
            netCoreException = null;
        }
        requestMetrics.onError(netCoreException);
    }

    public final void onError(NetCoreException error) {
        responseTime = SystemClock.uptimeMillis();
        // With null, only the response time is recorded; with an error, the request is reported
        // now with a transfer time of 0 and its tag is returned.
        if (error != null) {
            status = "error-" + error.getDescription();
            TrafficStatsHelper helper = TrafficStatsHelper.INSTANCE;
            NetworkStats snapshot = helper.getSnapshot();
            // Bytes since the constructor's snapshot, filtered to this tag; a null snapshot passes
            // null on to the helper.
            Pair<Long, Long> sumTagBytes = helper.sumTagBytes(snapshot == null ? null : snapshot.subtract(startStats), tag);
            TagPool.releaseTag(tagPool, tag);
            netcore.reportStatus(method, sumTagBytes.getSecond().intValue(), sumTagBytes.getFirst().intValue(), 
                (int) (responseTime - startUptime), 0, status);
        }
    }

    public static void onComplete$default(RequestMetrics requestMetrics, NetCoreException netCoreException, int mask, Object unusedArg) {
        if ((mask & 1) != 0) {
            netCoreException = null;
        }
        requestMetrics.onComplete(netCoreException);
    }

    public final void onComplete(NetCoreException error) {
        finishTime = SystemClock.uptimeMillis();
        status = error == null ? "ok" : "error-" + error.getDescription();
        TrafficStatsHelper helper = TrafficStatsHelper.INSTANCE;
        NetworkStats snapshot = helper.getSnapshot();
        Pair<Long, Long> bytes = helper.sumTagBytes(snapshot == null ? null : snapshot.subtract(startStats), tag);
        TagPool.releaseTag(tagPool, tag);
        // Latency is responseTime minus startUptime and transfer is finishTime minus responseTime;
        // for example, start 1000, response 1300 and finish 1450 give 300 and 150. responseTime
        // stays -1 unless onError ran first.
        netcore.reportStatus(method, bytes.getSecond().intValue(), bytes.getFirst().intValue(), 
            (int) (responseTime - startUptime), 
            (int) (finishTime - responseTime), status
        );
    }

    public static final class TagPool {
        private TagPool() {}

        // Reuses a released tag if one is available, otherwise hands out the next new one.
        private synchronized int acquireTag() {
            if (sRecycleTags.isEmpty()) {
                int tag2 = sTagCounter;
                sTagCounter = tag2 + 1;
                return tag2;
            }
            // Not null here, because the list was just found to be non-empty under the same lock.
            return sRecycleTags.pollFirst();
        }

        private synchronized void recycleTag(int tag) {
            sRecycleTags.add(tag);
        }

        public static final int obtainTag(TagPool pool) {
            return pool.acquireTag();
        }

        public static final void releaseTag(TagPool pool, int tag) {
            pool.recycleTag(tag);
        }
    }

    /**
     * The single pool; its synchronized methods lock this object, so tag handout is serialised
     * across threads.
     */
    public static final TagPool tagPool = new TagPool();

    public static final int getTagCounter() {
        return sTagCounter;
    }

    public static final void setTagCounter(int i) {
        sTagCounter = i;
    }

    public static final LinkedList getRecycleTags() {
        return sRecycleTags;
    }
}
