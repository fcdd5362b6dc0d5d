// Stand-in for the platform's ThreadPool: a named pool whose tasks run with the submitter's request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {

    void execute(Runnable task);

    /** Runs the task with the given request context. */
    void execute(Runnable task, RequestContext context);

    <T> Future<T> submit(Callable<T> task);

    void close();
}
