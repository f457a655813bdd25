package tasks.dependency;

/**
 * Priority levels, lowest first.
 */
public enum Priority {
    LOW, NORMAL, HIGH;

    /**
     * Negative when a has the higher priority, so a min-heap such as PriorityBlockingQueue hands
     * out higher priorities first. A b that is not Prioritized counts as NORMAL.
     */
    public static int compare(Prioritized a, Object b) {
        Priority other = b instanceof Prioritized ? ((Prioritized) b).getPriority() : NORMAL;
        return Integer.compare(other.ordinal(), a.getPriority().ordinal());
    }
}
