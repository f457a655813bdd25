package tasks.dependency;

import java.util.Collection;

/**
 * Holds the dependencies of a task, in the order they were added.
 */
public interface DependencyHolder<T> {

    void addDependency(T dependency);

    Collection<T> getDependencies();
}
