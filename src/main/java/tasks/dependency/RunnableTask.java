package tasks.dependency;

import java.util.concurrent.FutureTask;

/**
 * What the executor receives for a task: it waits until its delegate is ready, runs the wrapped
 * work, and then marks the delegate done. In a priority queue it is ordered by its delegate's
 * priority.
 */
public abstract class RunnableTask<Result> extends FutureTask<Result>
        implements Comparable<RunnableTask<?>> {

    /** The monitor on which tasks wait for their dependencies and are woken when one is done. */
    static final Object LOCK = new Object();

    public RunnableTask(Runnable runnable, Result result) {
        super(runnable, result);
    }

    public abstract <T extends DependencyHolder<Dependency> & Prioritized & Dependency> T getDelegate();

    @Override
    public void run() {
        synchronized (LOCK) {
            while (!isCancelled() && !getDelegate().isReady()) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    cancel(false);
                    return;
                }
            }
        }
        super.run();
    }

    /** Called when the work has finished or was cancelled. */
    @Override
    protected void done() {
        Object delegate = getDelegate();
        DependencyGraph graph = delegate instanceof DependencyTask
                ? ((DependencyTask<?, ?, ?>) delegate).<DependencyGraph>getHolder()
                : (DependencyGraph) delegate;
        graph.setDone(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(RunnableTask<?> another) {
        return getDelegate().compareTo(another.getDelegate());
    }
}
