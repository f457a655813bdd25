/*
 * Extends AsyncTask so a task can wait on other dependencies and carry a priority. All dependency,
 * readiness, priority, cancel, done and error state lives in one private DependencyGraph, which
 * getHolder exposes. Dependencies may be added only while the task is still PENDING. executeOn
 * wraps the given ExecutorService in a TaskExecutor, so each Runnable that AsyncTask submits is
 * wrapped in a RunnableTask whose delegate is this task.
 */
package tasks.dependency;

import android.os.AsyncTask;

import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public abstract class DependencyTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> implements
        DependencyHolder, Prioritized, Dependency {

    private final DependencyGraph dependencies = new DependencyGraph();

    @Override
    public void addDependency(Object dependency) {
        // The cast throws ClassCastException for a non-Dependency, and routing to the typed
        // overload keeps its PENDING check.
        addDependency((Dependency) dependency);
    }

    public final void executeOn(ExecutorService executor, Params... params) {
        super.executeOnExecutor(new TaskExecutor<Result>(executor, this), params);
    }

    @Override
    public int compareTo(Object another) {
        // Ordering is decided entirely by Priority.compare on this task and the other object.
        return Priority.compare(this, another);
    }

    public void addDependency(Dependency dependency) {
        // Once execute or executeOn starts the task its status leaves PENDING, so the dependency
        // set is fixed from then on.
        if (getStatus() != Status.PENDING) {
            throw new IllegalStateException("Must not add Dependency after task is running");
        }
        getHolder().addDependency(dependency);
    }

    @Override
    public Collection<Dependency> getDependencies() {
        return getHolder().getDependencies();
    }

    @Override
    public boolean isReady() {
        return getHolder().isReady();
    }

    @Override
    public Priority getPriority() {
        return getHolder().getPriority();
    }

    @Override
    public void setCancelled(boolean isCancelled) {
        getHolder().setCancelled(isCancelled);
    }

    @Override
    public boolean isDone() {
        return getHolder().isDone();
    }

    @Override
    public void setError(Throwable error) {
        getHolder().setError(error);
    }

    /**
     * The cast to T is unchecked and relies on DependencyGraph implementing DependencyHolder,
     * Prioritized and Dependency.
     */
    public <T extends DependencyHolder<Dependency> & Prioritized & Dependency> T getHolder() {
        return (T) dependencies;
    }

//////////////////////////////////////////////////////////////////////
// INNER CLASSES
//////////////////////////////////////////////////////////////////////

    private static class TaskExecutor<Result> implements Executor {

        /**
         * executor runs the work, and task is the owner that every wrapped Runnable reports as its
         * delegate.
         */
        private final Executor executor;
        private final DependencyTask task;

        public TaskExecutor(Executor executor, DependencyTask task) {
            this.executor = executor;
            this.task = task;
        }

        @Override
        public void execute(Runnable r) {
            // getDelegate is overridden to return the owning task, not anything derived from r.
            executor.execute(new RunnableTask<Result>(r, null) {
                @Override
                public <T extends DependencyHolder<Dependency> & Prioritized & Dependency> T getDelegate() {
                    return (T) TaskExecutor.this.task;
                }
            });
        }
    }
}
