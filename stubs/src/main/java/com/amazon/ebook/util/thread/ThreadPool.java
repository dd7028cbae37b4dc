// Stand-in for the e-reader's framework thread pool: a cached pool of named daemon threads.
package com.amazon.ebook.util.thread;

import com.amazon.ebook.util.log.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static final Log LOG = Log.getLogger(ThreadPool.class.getName());
    private static final ThreadPool INSTANCE = new ThreadPool();

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pool");
        t.setDaemon(true);
        return t;
    });

    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task, String name) {
        execute(task, name, Thread.NORM_PRIORITY);
    }

    /** Runs the task on a pool thread renamed to name; a throwable is logged, not rethrown. */
    public void execute(Runnable task, String name, int threadPriority) {
        executor.execute(() -> {
            Thread t = Thread.currentThread();
            String oldName = t.getName();
            int oldPriority = t.getPriority();
            t.setName(name != null ? name : oldName);
            t.setPriority(threadPriority);
            try {
                task.run();
            } catch (Throwable e) {
                LOG.exception(t.getName(), e);
            } finally {
                t.setName(oldName);
                t.setPriority(oldPriority);
            }
        });
    }
}
