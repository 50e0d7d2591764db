/*
 * Runs submitted Runnable tasks on a replaceable thread pool and keeps a record of every task
 * handed to it. Until a concurrency limit is set, the pool has no core threads, no upper bound and
 * a direct hand-off queue, so tasks start at once. Setting a limit swaps in a fixed-size pool.
 */
package io.rollout.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class OperationQueue {

    private ExecutorService executor = new PausableThreadPoolExecutor(
            0,
            Integer.MAX_VALUE,
            0L,
            TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    /**
     * Tasks are only appended here and never removed, so this list and operationCount include
     * finished tasks.
     */
    private List operations = new ArrayList();
    private boolean suspended;
    private int maxConcurrentOperationCount;

    public List operations() {
        return operations;
    }

    public int operationCount() {
        return this.operations == null ? 0 : this.operations.size();
    }

    public int maxConcurrentOperationCount() {
        return this.maxConcurrentOperationCount;
    }

    /**
     * This replaces the executor and shuts the old one down; tasks already submitted keep running
     * there. With this many threads busy, new tasks wait in the queue.
     */
    public void setMaxConcurrentOperationCount(int count) {
        this.maxConcurrentOperationCount = count;
        executor.shutdown();
        executor = new PausableThreadPoolExecutor(
                count,
                count,
                0L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void addOperation(Runnable op) {
        // The task is recorded before it is executed, so it stays listed even if execute rejects
        // it.
        operations.add(op);
        executor.execute(op);
    }
}
