/*
 * Tests the task package directly. A Tasklist must refuse a second TaskExecution whose task has
 * the same name. A TaskRunner on a one-thread pool and a single-thread timer must not run a
 * refused task. Iterating the list while adding to it must not lose entries. A task that throws
 * can be run again. One task throwing in update must not stop others from running. A Scatter must
 * still report its Gather when a GatherTask throws. Counting is the shared test task: it has a
 * name and a Countdown of the given seconds, and it opens a one-shot latch when executed.
 */
package galnofen.android.impl.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.impl.TaskException;
import galnofen.android.impl.concurrent.TaskThreadpoolExecutor;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.impl.util.parallel.Gather;
import galnofen.android.impl.util.parallel.GatherTask;
import galnofen.android.impl.util.parallel.Scatter;

/**
 * Tasks as the task runner submits and ticks them, and gather tasks run by a scatter.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

    /**
     * Tests read or await ran: a count of 1 means execute has not run, 0 means it has.
     */
    static class Counting extends Task {
        final String name;
        final CountDownLatch ran = new CountDownLatch(1);

        Counting(String name, long seconds) {
            super(new Countdown(seconds));
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        protected void execute() {
            ran.countDown();
        }
    }

    /**
     * One core thread, one maximum thread and a one-second keep-alive. tearDown shuts both
     * executors down after every test.
     */
    private final TaskThreadpoolExecutor pool = new TaskThreadpoolExecutor(1, 1, 1, TimeUnit.SECONDS);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    @After
    public void tearDown() {
        pool.shutdownNow();
        timer.shutdownNow();
    }

    @Test
    public void aSecondTaskOfTheSameNameBeforeATickIsRefused() throws Exception {
        Tasklist tasklist = new Tasklist();
        tasklist.add(new TaskExecution(pool, new Counting("same", 5)));

        // Both tasks are named "same" and added with no tick between them, so the second add must
        // throw TaskException.
        assertThrows(TaskException.class, () -> tasklist.add(new TaskExecution(pool, new Counting("same", 5))));
    }

    @Test
    public void aRefusedSubmissionDoesNotRun() throws Exception {
        TaskRunner runner = new TaskRunner(new Tasklist(), pool, timer);
        runner.run(new Counting("same", 0));
        Counting second = new Counting("same", 0);

        assertThrows(TaskException.class, () -> runner.run(second));
        // Shutting down and awaiting lets any queued work finish, so a latch still at 1 proves the
        // refused task never executed.
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals(1, second.ran.getCount());
    }

    @Test
    public void tasksAddedWhileTheTimerTicksAreAllKept() throws Exception {
        Tasklist tasklist = new Tasklist();
        AtomicBoolean adding = new AtomicBoolean(true);
        // Another thread keeps iterating the list, as ticks do, while this thread adds 20000
        // tasks; every one of them must still be there afterwards.
        Future<?> ticks = Executors.newSingleThreadExecutor().submit(() -> {
            while (adding.get()) {
                tasklist.iterator();
            }
            return null;
        });
        for (int i = 0; i < 20000; i++) {
            tasklist.add(new TaskExecution(pool, new Counting("task" + i, 5)));
        }
        adding.set(false);
        ticks.get();

        int kept = 0;
        // Counts entries without reading them; it.next() in the update part advances the loop.
        for (Iterator<TaskExecution> it = tasklist.iterator(); it.hasNext(); it.next()) {
            kept++;
        }
        assertEquals(20000, kept);
    }

    @Test
    public void aTaskThatThrowsRunsAgain() {
        Task failing = new Counting("failing", 0) {
            @Override
            protected void execute() {
                throw new IllegalStateException("failed");
            }
        };

        // Both calls must reach execute and rethrow, so a first failure does not keep the task
        // from running a second time.
        assertThrows(IllegalStateException.class, failing::run);
        assertThrows(IllegalStateException.class, failing::run);
    }

    @Test
    public void theOtherTasksAreStillTickedAfterOneFails() throws Exception {
        TaskRunner runner = new TaskRunner(new Tasklist(), pool, timer);
        // This task's update throws on every call. later has a two-second Countdown and must still
        // execute within ten seconds.
        runner.run(new Counting("failing", 5) {
            @Override
            public void update() {
                throw new IllegalStateException("failed");
            }
        });
        Counting later = new Counting("later", 2);
        runner.run(later);

        assertTrue(later.ran.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void aGatherTaskThatThrowsStillCompletesTheGather() {
        Scatter scatter = new Scatter();
        scatter.add(new GatherTask<String>() {
            @Override
            public void execute() throws Exception {
                throw new IOException("offline");
            }

            @Override
            public Class<String> getGatherTaskClass() {
                return String.class;
            }
        });
        List<Gather> completed = new ArrayList<Gather>();

        // The cast gives the lambda its CompleteListener type. The assertions right after it
        // expect the listener to have been called once before execute returns, with the
        // IOException stored in the Gather under String.class.
        scatter.execute((CompleteListener<Gather, TimeoutException>) (gather, timeout) -> completed.add(gather));

        assertEquals(1, completed.size());
        assertTrue(completed.get(0).getError(String.class) instanceof IOException);
    }
}
