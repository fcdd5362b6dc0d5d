// Stand-in for the platform's ThreadPoolImpl: a ThreadPoolExecutor whose tasks run with the submitter's RequestContext.
package kd.bos.threads.impl;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.threads.ThreadPool;

/**
 * The field es holds the executor wrapped as its delegateService (MethodUtil reads both by reflection).
 */
public class ThreadPoolImpl implements ThreadPool {

    private final ContextExecutorService es;

    public ThreadPoolImpl(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        executor.allowCoreThreadTimeOut(true);
        this.es = new ContextExecutorService(executor);
    }

    @Override
    public void execute(Runnable task) {
        es.execute(task);
    }

    @Override
    public void execute(Runnable task, RequestContext context) {
        es.execute(task, context);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return es.submit(task);
    }

    /** Runs the tasks already handed in, takes no more. */
    @Override
    public void close() {
        es.shutdown();
    }

    /** Binds the submitting thread's request context in the worker for each task. */
    private static final class ContextExecutorService extends AbstractExecutorService {

        private final ThreadPoolExecutor delegateService;

        private ContextExecutorService(ThreadPoolExecutor delegateService) {
            this.delegateService = delegateService;
        }

        @Override
        public void execute(Runnable command) {
            execute(command, RequestContext.get());
        }

        private void execute(Runnable command, RequestContext context) {
            delegateService.execute(() -> {
                if (context != null) {
                    RequestContextThreadBinder.bind(context);
                }
                command.run();
            });
        }

        @Override
        public void shutdown() {
            delegateService.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return delegateService.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return delegateService.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegateService.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return delegateService.awaitTermination(timeout, unit);
        }
    }
}
