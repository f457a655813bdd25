/*
 * Tests the ordering rules of DependencyTask on a ThreadPoolExecutor fed by a
 * PriorityBlockingQueue. A task with a dependency must not enter doInBackground until the
 * dependency is done, and a higher-priority ready task runs before a normal one. Adding a
 * dependency after executeOn throws, and the cancel and error flags are read back from the task's
 * DependencyGraph holder. Each Step coordinates with the test through two latches: entered opens
 * when its work starts, and gate holds that work until the test releases it.
 */
package tasks.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AsyncTask needs the Android runtime, hence Robolectric. Tasks record their name in {@link #order}
 * when their doInBackground has passed its gate.
 */
@RunWith(RobolectricTestRunner.class)
public class DependencyTaskTest {

    /**
     * Synchronized because Steps append from pool threads while the test thread reads the list.
     */
    private final List<String> order = Collections.synchronizedList(new ArrayList<String>());
    private ThreadPoolExecutor executor;

    @After
    public void shutDownExecutor() {
        if (executor != null) {
            // shutdownNow interrupts any Step still waiting on its gate, so no pool thread
            // outlives the test.
            executor.shutdownNow();
        }
    }

    @Test
    public void dependentTaskRunsOnlyAfterItsDependencyIsDone() throws Exception {
        Step a = new Step("A", Priority.NORMAL, new CountDownLatch(1));
        Step b = new Step("B", Priority.NORMAL, new CountDownLatch(0));
        b.addDependency(a);
        ThreadPoolExecutor pool = executor(2);

        // B is submitted first on a two-thread pool, so it could start at once if its dependency
        // were ignored.
        b.executeOn(pool);
        a.executeOn(pool);
        assertTrue(a.entered.await(5, TimeUnit.SECONDS));
        // A is held at its gate; B not entering within 300 ms shows that it waits for A.
        assertFalse("B ran while A was not done", b.entered.await(300, TimeUnit.MILLISECONDS));

        a.gate.countDown();
        // Releasing A lets B run, and get blocks until B finishes, so order is complete when it is
        // read.
        b.get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("A", "B"), order);
    }

    @Test
    public void higherPriorityReadyTaskRunsFirst() throws Exception {
        Step blocker = new Step("blocker", Priority.NORMAL, new CountDownLatch(1));
        Step normal = new Step("NORMAL", Priority.NORMAL, new CountDownLatch(0));
        Step high = new Step("HIGH", Priority.HIGH, new CountDownLatch(0));
        // A single thread means that, while the blocker holds it, normal and high both wait in the
        // priority queue.
        ThreadPoolExecutor pool = executor(1);

        blocker.executeOn(pool);
        assertTrue(blocker.entered.await(5, TimeUnit.SECONDS));
        normal.executeOn(pool);
        high.executeOn(pool);
        blocker.gate.countDown();

        normal.get(5, TimeUnit.SECONDS);
        high.get(5, TimeUnit.SECONDS);
        // HIGH runs before NORMAL even though NORMAL was queued first.
        assertEquals(Arrays.asList("blocker", "HIGH", "NORMAL"), order);
    }

    @Test
    public void addDependencyAfterExecuteOnThrows() {
        final Step task = new Step("T", Priority.NORMAL, new CountDownLatch(0));
        final Step other = new Step("O", Priority.NORMAL, new CountDownLatch(0));
        task.executeOn(executor(1));

        // executeOn closes the task to new dependencies.
        assertThrows(IllegalStateException.class, () -> task.addDependency(other));
    }

    @Test
    public void cancelAndErrorStateAreKeptInTheHolder() {
        Step task = new Step("T", Priority.NORMAL, new CountDownLatch(0));
        Throwable error = new RuntimeException("failed");

        task.setCancelled(true);
        task.setError(error);

        // The cancel flag and the error set on the task are read back through its DependencyGraph
        // holder.
        DependencyGraph graph = task.getHolder();
        assertTrue(graph.isCancelled());
        assertSame(error, graph.getError());
    }

    private ThreadPoolExecutor executor(int threads) {
        // The pool has a fixed size with core equal to max. Its unbounded priority queue holds
        // extra submissions until a thread frees up.
        executor = new ThreadPoolExecutor(threads, threads, 0, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>());
        return executor;
    }

    /** Signals entry, waits for its gate, then records its name. */
    private class Step extends DependencyTask<Void, Void, Void> {

        final String name;
        final Priority priority;
        final CountDownLatch gate;
        final CountDownLatch entered = new CountDownLatch(1);

        Step(String name, Priority priority, CountDownLatch gate) {
            this.name = name;
            this.priority = priority;
            this.gate = gate;
        }

        @Override
        public Priority getPriority() {
            return priority;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Counts down before waiting, so the test knows the task has started even while it is
            // held.
            entered.countDown();
            try {
                // The name is recorded only if the gate opens within 5 s. On a timeout it is left
                // out, and the order assertions fail.
                if (gate.await(5, TimeUnit.SECONDS)) {
                    order.add(name);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that shutdownNow set, so the pool thread can end.
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }
}
