/*
 * Both probe and getResultOnce lock on this task, so a block added during a hand-over lands either
 * in the returned list or in the next one, and is not lost.
 */
package team.chain.monitor.agent.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import team.chain.monitor.agent.ProbeUtil;
import team.chain.monitor.message.BlockMessage;

/**
 * 订阅的新区块先进入有界队列，run将其取出暂存，getResultOnce交出上次调用以来的全部区块。
 */
public class BlockTask extends TaskProbe {

    /**
     * Holds at most 1024 blocks and is a concurrent queue, so another thread may add to it while
     * run reads from it.
     */
    private final Queue<BlockMessage> blockMessageQueue = new ArrayBlockingQueue<>(1024);

    private List<BlockMessage> blocks = new ArrayList<>();

    @Override
    public long getFrequency() {
        return 1000;
    }

    @Override
    protected Object probe() {
        List<BlockMessage> list = ProbeUtil.getBlock(blockMessageQueue);
        synchronized (this) {
            blocks.addAll(list);
        }
        // Returns null so the inherited result slot stays empty, and blocks leave only through the
        // overridden getResultOnce.
        return null;
    }

    /**
     * 无新区块时返回空列表，不返回null
     */
    @Override
    public synchronized Object getResultOnce() {
        List<BlockMessage> result = blocks;
        blocks = new ArrayList<>();
        return result;
    }

    public Queue<BlockMessage> getBlockMessageQueue() {
        return blockMessageQueue;
    }
}
