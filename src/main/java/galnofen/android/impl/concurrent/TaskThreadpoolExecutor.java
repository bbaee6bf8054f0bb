package galnofen.android.impl.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galnofen.android.impl.task.Task;
import galnofen.android.impl.util.Logger;

/**
 * A <code>TaskThreadpoolExecutor</code> to execute task.
 * Rejected tasks are kept and resubmitted on the next call to execute.
 *
 * @see Task
 */
public class TaskThreadpoolExecutor extends ThreadPoolExecutor implements RejectedExecutionHandler {
    private static final Logger log = Logger.getLogger(
        TaskThreadpoolExecutor.class, "Taskthreadpool");

    /**
     * null until setName is called.
     */
    private String name;
    private final BlockingQueue<Task> rejectedTask = new LinkedBlockingQueue<Task>();

    public TaskThreadpoolExecutor(
        int corePoolSize,
        int maximumPoolSize,
        long keepAliveTime,
        TimeUnit unit) {
        // With an unbounded queue, tasks beyond the core threads wait in the queue. Extra threads
        // up to maximumPoolSize are never created, and rejection happens only once the pool is
        // shut down.
        super(
            corePoolSize,
            maximumPoolSize,
            keepAliveTime,
            unit,
            new LinkedBlockingQueue<Runnable>());
        // Rejected work is parked instead of throwing RejectedExecutionException.
        this.setRejectedExecutionHandler(this);
        // Core threads exist before the first task arrives.
        int noOfThread = this.prestartAllCoreThreads();
        log.d("prestarted threads %d", noOfThread);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

    /**
     * Execute a task in the executor.
     * Prior to the execution if there are rejected command, those commands will be executed in arrival order first.
     * And finally, the input runnable will be executed.
     *
     * @param command Task to execute
     */
    public void execute(Task command) {
        // Bounded by the size taken at the start, so tasks rejected again during this loop are not
        // retried in the same call and the loop always ends. Only this Task overload drains the
        // parked tasks.
        for (int i = rejectedTask.size(); i > 0; i--) {
            Task task = rejectedTask.poll();
            if (task != null) {
                super.execute(task);
            }
        }
        super.execute(command);
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        try {
            // Rejected runnables that are not Task are dropped.
            if (runnable instanceof Task) {
                rejectedTask.add((Task) runnable);
            }
        } catch (Exception e) {
            log.e(e);
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "TaskThreadpoolExecutor{" +
            "name='" + name + "'" +
            "corePoolSize='" + this.getCorePoolSize() + "'" +
            "maxPoolSize='" + this.getMaximumPoolSize() + "'" +
            "keepAlive='" + this.getKeepAliveTime(TimeUnit.MILLISECONDS) + "'" +
            "}";
    }
}
