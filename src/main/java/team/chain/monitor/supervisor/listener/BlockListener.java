/*
 * Receives block messages from its subject, drops any whose hash it has handled before, and passes
 * the rest to its own BlockChain, which holds all fork and confirmation state.
 */
package team.chain.monitor.supervisor.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import team.chain.monitor.message.BlockMessage;
import team.chain.monitor.supervisor.subject.Observer;
import team.chain.monitor.supervisor.subject.Subject;

/**
 * 区块监听类
 */
public class BlockListener extends CopyHandler<BlockMessage> implements Observer {

    private static final Logger logger = LoggerFactory.getLogger(BlockListener.class);

    public static final int BLOCK_VALIDATOR_COUNT_THRESHOLD = 10;

    public static final int RECENT_BLOCK_COUNT = 100;

    public static final int NEW_BLOCK_NOTICE_PER_COUNT = 10;

    /**
     * 处理业务逻辑的业务线程池
     */
    private ExecutorService executorService;

    private Map<String, BlockMessage> blockMap;
    private BlockChain chain;

    private long transactionCount;

    public BlockListener() {
        this.blockMap = new HashMap<>();
        chain = new BlockChain();
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * 区块数据
     *
     * @param t
     * @param <T>
     */
    @Override
    public <T> void doHandle(T t) {
        BlockMessage block = (BlockMessage) t;

        // 检测区块的Hash是否重复
        if (this.blockMap.containsKey(block.hash)) {
            return;
        }
        this.blockMap.put(block.hash, block);
        this.chain.addBlock(block);
    }

    @Override
    public void update(Subject subject) {
        // The cast assumes this listener is attached only to a subject whose message is a
        // BlockMessage, as Supervisor attaches it to blockSubject. handle is inherited from
        // CopyHandler.
        BlockMessage msg = (BlockMessage) subject.getMessage();
        handle(msg);
    }
}
