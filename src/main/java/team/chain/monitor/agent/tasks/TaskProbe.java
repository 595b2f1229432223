/*
 * Base for scheduled probes: run stores each probe result in one atomic slot and getResultOnce
 * takes it out, so a newer result replaces one not yet collected.
 */
package team.chain.monitor.agent.tasks;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时探测任务：每次运行保存最新结果，getResultOnce只交出一次。
 * 运行中的异常只记录日志，任务在下次调度时继续(scheduleWithFixedDelay会丢弃抛出异常的任务)。
 */
public abstract class TaskProbe implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(TaskProbe.class);

    private final AtomicReference<Object> result = new AtomicReference<>();

    /**
     * 调度间隔，毫秒
     */
    public abstract long getFrequency();

    protected abstract Object probe() throws Exception;

    @Override
    public void run() {
        try {
            // If probe throws, set is never reached, so the slot keeps its earlier uncollected
            // value instead of being cleared.
            result.set(probe());
        } catch (Exception e) {
            logger.warn("{} 探测失败: {}", getClass().getSimpleName(), e.toString());
        }
    }

    /**
     * 返回最新结果并清空，无新结果时返回null
     */
    public Object getResultOnce() {
        return result.getAndSet(null);
    }
}
