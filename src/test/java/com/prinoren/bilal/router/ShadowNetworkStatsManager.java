/*
 * Feeds fixed traffic rows to code that queries NetworkStatsManager. The rows sit in one static
 * list that every query filters into a fresh NetworkStats, and that object's shadow then walks its
 * own bucket list one entry at a time. install() must run before the code under test looks up the
 * service, because it clears the rows and registers the shadow-backed manager. add() and the
 * queries lock the list. Rows added after a query never reach a NetworkStats that was already
 * returned.
 */
package com.prinoren.bilal.router;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests' stand-in for the system's NetworkStatsManager, which Robolectric doesn't shadow: the
 * traffic rows {uid, time, rx, tx} that a test adds are handed out as NetworkStats buckets of the
 * queried time range (ends included). Use with @Config(shadows = {ShadowNetworkStatsManager.class,
 * ShadowNetworkStatsManager.ShadowStats.class}) and call install() before the screen starts.
 */
@Implements(NetworkStatsManager.class)
public class ShadowNetworkStatsManager {
    /**
     * Static, so rows outlive a single test and are cleared only by install().
     */
    static final List<long[]> rows = new ArrayList<>();

    static void install() {
        rows.clear();
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.NETWORK_STATS_SERVICE,
                Shadow.newInstanceOf(NetworkStatsManager.class));
    }

    static void add(int uid, long time, long rx, long tx) {
        synchronized (rows) {
            rows.add(new long[]{uid, time, rx, tx});
        }
    }

    /**
     * networkType and subscriberId are ignored, so every query filters the same rows.
     */
    @Implementation
    protected NetworkStats querySummary(int networkType, String subscriberId, long startTime, long endTime) {
        // A null uid disables the uid filter, so the summary covers rows of every uid.
        return stats(startTime, endTime, null);
    }

    @Implementation
    protected NetworkStats queryDetailsForUid(int networkType, String subscriberId, long startTime, long endTime, int uid) {
        return stats(startTime, endTime, uid);
    }

    private static NetworkStats stats(long start, long end, Integer uid) {
        NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
        ShadowStats shadow = Shadow.extract(stats);
        synchronized (rows) {
            for (long[] row : rows) {
                if ((uid == null || row[0] == uid) && row[1] >= start && row[1] <= end) {
                    // The row arrays themselves are added, not copies.
                    shadow.buckets.add(row);
                }
            }
        }
        return stats;
    }

    @Implements(NetworkStats.class)
    public static class ShadowStats {
        final List<long[]> buckets = new ArrayList<>();
        /**
         * Index of the bucket to hand out next; it rises by one per getNextBucket call and
         * hasNextBucket compares it with the bucket count.
         */
        private int next;

        @Implementation
        protected boolean hasNextBucket() {
            return next < buckets.size();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            long[] row = buckets.get(next++);
            // Only uid, rx and tx are set on the bucket; the row's time is not copied into it.
            ReflectionHelpers.setField(bucket, "mUid", (int) row[0]);
            ReflectionHelpers.setField(bucket, "mRxBytes", row[2]);
            ReflectionHelpers.setField(bucket, "mTxBytes", row[3]);
            return true;
        }

        @Implementation
        protected void close() {
        }
    }
}
