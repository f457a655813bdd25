package tasks.dependency;

/**
 * Something a task can wait for: it is ready when whatever it waits for is done, and it keeps its
 * own done, cancel and error state.
 */
public interface Dependency {

    boolean isReady();

    boolean isDone();

    void setCancelled(boolean isCancelled);

    void setError(Throwable error);
}
