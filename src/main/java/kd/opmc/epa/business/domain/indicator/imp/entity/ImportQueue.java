/*
 * Wraps a named LinkedBlockingQueue and reports each enqueue attempt to the monitor obtained from
 * the IndImportStart given at construction, keyed by the queue name.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;

/**
 * 导入的队列详细信息
 */
public class ImportQueue<T> {

    private static Log log = LogFactory.getLog(ImportQueue.class);

    /**
     * 队列名称
     */
    private String name;
    /**
     * 队列
     */
    private LinkedBlockingQueue<T> queue;

    private IndImportStart importStart;

    public ImportQueue(String name, LinkedBlockingQueue<T> queue , IndImportStart importStart) {
        this.name = name;
        this.queue = queue;
        this.importStart = importStart;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LinkedBlockingQueue<T> getQueue() {
        return queue;
    }

    public void setQueue(LinkedBlockingQueue<T> queue) {
        this.queue = queue;
    }

    /**
     * Waits up to 10 seconds for space. On a timeout it records (name, 0, -1), and on success it
     * records (name, 1, current size). Any Throwable, including interruption or a failing monitor
     * call, is logged and returned as false, even if the item was already queued.
     */
    @SuppressWarnings("unchecked")
    public boolean putOnceWithTimeOut(ImportBillData data) {
        try {
            boolean result = queue.offer((T)data, 10, TimeUnit.SECONDS);
            if (result == false) {
                importStart.getMonitor().addQueueStatistics(name, 0, -1);
            } else {
                importStart.getMonitor().addQueueStatistics(name, 1, queue.size());
            }
            return result;
        } catch (Throwable e) {
            log.error(e);
        }
        return false;
    }

    /**
     * Works like putOnceWithTimeOut but does not wait. It returns false at once when the queue is
     * full, after recording (name, 0, -1).
     */
    @SuppressWarnings("unchecked")
    public boolean putOnce(ImportBillData data) {
        try {
            boolean result = queue.offer((T)data);
            if (result == false) {
                importStart.getMonitor().addQueueStatistics(name, 0, -1);
            } else {
                importStart.getMonitor().addQueueStatistics(name, 1, queue.size());
            }
            return result;
        } catch (Throwable e) {
            log.error(e);
        }
        return false;
    }
}
