package tasks.dependency;

/**
 * Has a priority. The raw Comparable lets an implementation compare itself with any object
 * (see Priority.compare).
 */
@SuppressWarnings("rawtypes")
public interface Prioritized extends Comparable {

    Priority getPriority();
}
