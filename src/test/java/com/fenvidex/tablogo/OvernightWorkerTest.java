/*
 * Checks that starting the app schedules unique periodic work named "OvernightDownloader", that
 * WorkManager runs it, seen through its toast and a "Ran Auto Processing" log under the "TabloGo"
 * tag, and that a second start keeps the same work item rather than replacing it.
 */
package com.fenvidex.tablogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OvernightWorkerTest {

    /**
     * getWorkInfosForUniqueWork returns a future, and get() blocks until the query finishes.
     */
    private static List<WorkInfo> overnightWork() throws Exception {
        return WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("OvernightDownloader").get();
    }

    /** The start enqueues the overnight worker as daily unique work; WorkManager runs it; a restart keeps it. */
    @Test
    public void workManagerRunsTheOvernightWorker() throws Exception {
        App.start(null);
        // waitFor keeps idling the main looper, which gives the worker its chance to run and post
        // the toast.
        assertTrue(App.waitFor(() -> "Worker Ran".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(ShadowLog.getLogsForTag("TabloGo").stream().anyMatch(log -> log.msg.equals("Ran Auto Processing")));
        List<WorkInfo> work = overnightWork();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState()); // a periodic worker waits for its next day
        // The id is kept for after the restart: the same id means the existing unique work was
        // kept, not replaced.
        UUID id = work.get(0).getId();

        App.start(null);
        work = overnightWork();
        assertEquals(1, work.size());
        assertEquals(id, work.get(0).getId());
    }
}
