/*
 * Watches block messages and reports each block whose difficulty has int value 1, once per hash,
 * to the log and through DingUtil.sendInfo. update takes the message from the subject, and handle,
 * inherited from CopyHandler, passes what CloneUtils.clone returns to doHandle. forkBlockMap
 * remembers the reported hashes with their miner, keeping only the 20 most recently inserted.
 */
package team.chain.monitor.supervisor.listener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import team.chain.monitor.alert.DingUtil;
import team.chain.monitor.message.BlockMessage;
import team.chain.monitor.supervisor.subject.Observer;
import team.chain.monitor.supervisor.subject.Subject;

public class ForkBlockListener extends CopyHandler<BlockMessage> implements Observer {
    private final static Logger logger = LoggerFactory.getLogger(ForkBlockListener.class);

    /**
     * Capped at 20 in insertion order; once 20 newer hashes have been put, a hash is evicted, and
     * that block would be reported again if it came back.
     */
    private Map<String, String> forkBlockMap = new FixedSizeLinkedHashMap(20);

    private ExecutorService executorService;

    public final Queue<BlockMessage> queue;

    public Map<Long, Map<String, HashSet>> map = new HashMap<>();

    public ForkBlockListener() {
        executorService = Executors.newSingleThreadExecutor();

        queue = new ArrayBlockingQueue<>(1024);
    }

    @Override
    public <T> void doHandle(T t) {
        BlockMessage block = (BlockMessage) t;

        // A non-null miner means this hash is already in forkBlockMap.
        String miner = forkBlockMap.get(block.getHash());

        //低难度区块: 记录日志并发送通知
        if (block.getDifficulty().intValue() == 1) {
            // Each agent sends the same block; only the first one is noted.
            if (!Objects.isNull(miner)) {
                return;
            }
            forkBlockMap.put(block.getHash(), block.getMiner());

            String msgTemplate = "[\u4f4e\u96be\u5ea6\u533a\u5757] height:%s hash:%s miner:%s difficulty:%s";
            logger.info(String.format(msgTemplate, block.getNumber(), block.hash, block.getMiner(), block.getDifficulty()));
            DingUtil.sendInfo(String.format(msgTemplate, block.getNumber(), block.hash, block.getMiner(), block.getDifficulty()));
        }
    }

    @Override
    public void update(Subject subject) {
        BlockMessage blockMessage = (BlockMessage) subject.getMessage();

        handle(blockMessage);
    }

    public Map<Long, Map<String, HashSet>> getMap() {
        return map;
    }


    class FixedSizeLinkedHashMap extends LinkedHashMap<String, String> {
        private static final long serialVersionUID = 6918023506928428613L;

        private int maxEntries;

        public FixedSizeLinkedHashMap(int maxEntries) {
            this.maxEntries = maxEntries;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > maxEntries;
        }

        @Override
        public String put(String key, String value) {
            if (this.size() > 10) {

            }

            return super.put(key, value);
        }


        public int getMaxEntries() {
            return maxEntries;
        }

    }


}
