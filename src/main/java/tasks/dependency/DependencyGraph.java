package tasks.dependency;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state behind a DependencyTask: its dependencies (in addition order), its priority (always
 * NORMAL here; a task changes it by overriding getPriority()) and its done, cancel and error state.
 */
public class DependencyGraph implements DependencyHolder<Dependency>, Prioritized, Dependency {

    private final List<Dependency> dependencies = new CopyOnWriteArrayList<Dependency>();
    private volatile boolean isDone;
    private volatile boolean isCancelled;
    private volatile Throwable error;

    @Override
    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }

    @Override
    public Collection<Dependency> getDependencies() {
        return Collections.unmodifiableList(dependencies);
    }

    /** Ready when every dependency is done. */
    @Override
    public boolean isReady() {
        for (Dependency dependency : dependencies) {
            if (!dependency.isDone()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    @Override
    public int compareTo(Object another) {
        return Priority.compare(this, another);
    }

    @Override
    public boolean isDone() {
        return isDone;
    }

    /** Marks this done and wakes the RunnableTasks waiting for their dependencies. */
    public void setDone(boolean isDone) {
        synchronized (RunnableTask.LOCK) {
            this.isDone = isDone;
            RunnableTask.LOCK.notifyAll();
        }
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void setCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public void setError(Throwable error) {
        this.error = error;
    }
}
