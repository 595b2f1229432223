/*
 * Tracks incoming blocks, keeps the longest fork after the last confirmed block as an unconfirmed
 * queue, and confirms the oldest entry once that queue holds more than BLOCK_CONFIRMED_THRESHOLD
 * blocks. addBlock is the entry point. It inserts the block into the ChainListNode fork structure
 * and rebuilds the unconfirmed queue from the longest list. When it confirms a block, it removes
 * that block from the fork structure, writes its stats into 20-slot ring arrays indexed by height,
 * and sends reports and alerts. At each epoch boundary it reports the block count per height and
 * the validators below the production threshold, then clears both per-epoch maps.
 */
package team.chain.monitor.supervisor.listener;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import team.chain.monitor.Args;
import team.chain.monitor.alert.DingUtil;
import team.chain.monitor.message.BlockMessage;
import team.chain.monitor.utils.AssertUtil;

/**
 * 区块链管理：
 * - 确认区块管理：确认区块满足条件即移除，有用信息显示并提示
 * - 未确认区块管理：根据parentHash维护多阵营的区块
 */
public class BlockChain {

    private static final Logger logger = LoggerFactory.getLogger(BlockChain.class);
    // 区块的确认个数阈值
    // 当未确认区块数量大于该阈值时，新的区块产生则最老的未确认区块即确认
    private static final int BLOCK_CONFIRMED_THRESHOLD = 20;
    // 统计区块交易数量和出块间隔时间的样本数
    private static final int NUMBER_OF_SAMPLES = 20;
    // 区块间隔时间的阈值，当区块的间隔时间超过该值，则产生预警信息
    private static final int BLOCK_PRODUCE_INTERVAL_THRESHOLD = 5;
    // 每个Epoch的区块数量
    private static final int BLOCK_NUMBER_EVERY_EPOCH = Args.getBlockNumberEpoch();
    // 每个epoch内，每个节点产出区块数量的告警阈值
    private static final int BLOCK_PRODUCE_THRESHOLD_EVERY_EPOCH = Args.getBlockProduceThreshold();


    /**
     * The comparison is >=, so a block with exactly 200 transactions already raises the alert.
     */
    private static final int TRANSACTION_COUNT_EVERY_BLOCK = 200;

    /**
     * 监控开始标识
     */
    private boolean synced = false;

    // 最后已确认区块的高度
    private BigInteger confirmedHeight;
    /**
     * Static, so it is shared by every BlockChain instance and can be read through getHeadHeight
     * without one. It holds the height of the last block in the longest list, updated on each
     * accepted block.
     */
    private static BigInteger headHeight;
    // 最后已确认区块的Hash
    private String confirmedHash;
    // 统计交易数量的数组
    private Integer[] txCount;
    // 统计区块时间戳的数组
    private Long[] blockTimestamp;
    // 该块是否为低难度区块
    private Boolean[] isLowDifficultyBlock;

    // 已确认的区块队列
    private CircularFifoQueue<BlockWrapper> confirmedBlocks = new CircularFifoQueue<>();
    // 每个出块节点在本轮Epoch内产出的区块Hash
    private Map<String, Set<String>> minerBlocks;
    // 未确认区块队列
    private CircularFifoQueue<BlockWrapper> unconfirmedBlocks;
    // key为区块高度， value 为高度等于key的区块Hash集合
    private Map<Long, Set<String>> heightHashSet;

    /**
     * Holds the blocks not yet confirmed together with their forks. findLongestList and
     * showForkChain read it, and confirmed blocks are removed from it.
     */
    private ChainListNode cln = new ChainListNode();

    /**
     * Zero and false fill the arrays so that slots no confirmed block has written can still be
     * read. A zero timestamp marks an empty slot.
     */
    public BlockChain() {
        txCount = new Integer[NUMBER_OF_SAMPLES];
        blockTimestamp = new Long[NUMBER_OF_SAMPLES];
        isLowDifficultyBlock = new Boolean[NUMBER_OF_SAMPLES];
        Arrays.fill(this.txCount, 0);
        Arrays.fill(this.blockTimestamp, 0l);
        Arrays.fill(this.isLowDifficultyBlock, false);

        heightHashSet = new HashMap<>();
        minerBlocks = new HashMap<>();
    }

    /**
     * 区块添加后，区块状态改为已确认
     *
     * @param block 待确定的区块
     * @return
     */
    public boolean solidifyBlock(BlockWrapper block) {
        AssertUtil.isTrue(block.getStatus() == BlockWrapper.Status.UNCONFIRMED, "This block already confirmed");

        block.setStatus(BlockWrapper.Status.CONFIRMED);
        if (!confirmedBlocks.isEmpty()) {
            String parentHash = block.getParentHash();
            // The last element is the newest entry, that is, the previous confirmed block.
            BlockWrapper parentBlock = confirmedBlocks.get(confirmedBlocks.size() - 1);
            AssertUtil.isTrue(parentHash.equals(parentBlock.getHash()), "This block is unlinked");
        }

        // confirmedBlocks uses the default CircularFifoQueue capacity of 32, so once it is full
        // each offer evicts the oldest confirmed wrapper.
        confirmedBlocks.offer(block);
        // These two fields become the starting point that updateUnconfirmedBlocks checks the next
        // list against.
        confirmedHeight = block.getNumber();
        confirmedHash = block.getHash();

        return true;
    }

    /**
     * 未确认区块的超出数量时，移除未确认的最旧区块
     * @return
     */
    public BlockWrapper removeUnconfirmedBlock() {
        // 移除unconfirmedBlocks的第一个元素
        BlockWrapper block = unconfirmedBlocks.poll();
        return block;
    }

    /**
     * 更新未确认的区块队列
     * 校验链表与最后确认区块相连后，用其替换未确认区块队列
     *
     * @param list 从最后确认区块起的最长链
     * @return
     */
    public boolean updateUnconfirmedBlocks(List<BlockMessage> list) {
        // The default capacity is 32, so a list longer than 32 blocks keeps only its last 32 in
        // the queue.
        CircularFifoQueue<BlockWrapper> newQueue = new CircularFifoQueue<>();

        // 从最后确认区块的高度和Hash开始校验
        String hash = confirmedHash;
        BigInteger height = confirmedHeight;

        for (BlockMessage block : list) {
            // 当前已经有区块确认，进行确认高度和Hash一致，若不一致，链未更新
            if (confirmedHash != null && (!block.getParentHash().equals(hash) || !block.getNumber().subtract(BigInteger.valueOf(1)).equals(height))) {
                logger.warn("当前确认区块的Hash：{}，待更新的未确认区块队列：{}", confirmedHash, list);
                return false;
            }

            BlockWrapper blockWrapper = new BlockWrapper(block, BlockWrapper.Status.UNCONFIRMED);
            newQueue.offer(blockWrapper);
            hash = block.getHash();
            height = block.getNumber();
        }

        setUnconfirmedBlocks(newQueue);
        return true;
    }

    /**
     * 新增区块
     * @param block
     */
    public void addBlock(BlockMessage block) {
        logger.info("区块添加：高度[{}], hash[{}]", block.getNumber(), block.getHash());

        // 添加新的区块，更新cln链表列表， 通过List<BlockMessage> 动态更新未确认区块
        boolean added = cln.add(block);
        // Prints every fork held in cln to standard output on each call, whether or not the block
        // was added.
        for(int i = 0; i < cln.getHeadList().size();i ++){
            System.out.println(cln.showForkChain(i));
        }
        // 若区块未被添加，则不更新未确认区块
        if (added) {
            // The list runs from after the confirmed block to the highest tip, so its last element
            // gives headHeight; this read needs a non-empty list.
            List<BlockMessage> list = cln.findLongestList(confirmedHash);
            headHeight = list.get(list.size() - 1).getNumber();
            updateUnconfirmedBlocks(list);
            logger.info("unconfirmedBlocks 数量：{}", list.size());
            // Only blocks that cln accepted are recorded by height. Several hashes at one height
            // mean competing forks at that height.
            updateHeightHash(block.getNumber().longValue(), block.getHash());
        }

        // 当前未确认区块超过阈值BLOCK_CONFIRMED_THRESHOLD时，则确认最老的未确认区块
        if (unconfirmedBlocks.size() > BLOCK_CONFIRMED_THRESHOLD) {
            BlockWrapper blockWrapper = removeUnconfirmedBlock();
            logger.info("区块晋升: 高度[{}], hash[{}]", blockWrapper.getNumber(), blockWrapper.getHash());
            // 将未确认区块设置为已确认
            boolean solidified =solidifyBlock(blockWrapper);
            if(solidified){
                // 移除已经确认的节点
                cln.remove(blockWrapper.getBlock());
                // For example, height 105 with 20 slots gives index 5, so the stats for heights 85
                // and 105 share a slot.
                int index = blockWrapper.getNumber().mod(BigInteger.valueOf(txCount.length)).intValue();
                txCount[index] = blockWrapper.getTransactionCount();
                blockTimestamp[index] = blockWrapper.getTimestamp();
                // Only a difficulty of exactly 1 counts as low difficulty.
                isLowDifficultyBlock[index] = blockWrapper.getDifficulty().equals(BigInteger.ONE);

                information();
                // Each alert string is sent as a separate message.
                alertBlockAndTx(index).forEach(DingUtil::sendAlert);
                updateMinerBlocks(blockWrapper.getMiner(), blockWrapper.getHash());
                // For example, with an epoch of 200, confirming height 400 closes the epoch
                // covering heights 200 to 399.
                if (isEpochBlock(blockWrapper.getNumberLong())) {
                    clearHeightHashAndInform();
                    clearMinerBlocksAndInform();
                }
            }
        }
    }

    /**
     * 更新区块高度得到区块Hash的关系，用于同一高度区块添加
     */
    public void updateHeightHash(Long height, String hash) {
        Set<String> set = this.heightHashSet.get(height);
        if (Objects.isNull(set)) {
            set = new HashSet<>();
        }
        set.add(hash);
        this.heightHashSet.put(height, set);
    }

    /**
     * 统计每轮高度内Epoch出块的数量
     * @param miner
     * @param hash
     */
    public void updateMinerBlocks(String miner, String hash) {
        Set<String> set = this.minerBlocks.get(miner);
        if (Objects.isNull(set)) {
            set = new HashSet<>();
        }
        set.add(hash);
        this.minerBlocks.put(miner, set);
    }

    /**
     * 判断该区块是否为Epoch最后一块
     * @param number
     * @return
     */
    public boolean isEpochBlock(Long number){
        return number % BLOCK_NUMBER_EVERY_EPOCH == 0;
    }

    /**
     * 清除已缓存的Epoch内的相关区块
     */
    public void clearHeightHashAndInform() {
        Long begin = this.confirmedHeight.longValue() - BLOCK_NUMBER_EVERY_EPOCH, end = this.confirmedHeight.longValue() - 1;
        long totals = this.heightHashSet.entrySet()
                .stream()
                .filter(d -> d.getKey() >= begin && d.getKey() <= end)
                .map(d -> d.getValue())
                .flatMap(d -> d.stream())
                .count();
        if (totals >= 50) {
            DingUtil.sendInfo(String.format("当前Epoch[%s ~ %s]产出区块总数量：%s", begin, end, totals));
        } else {
            logger.warn("产块数量不足{}个，请确认监控是否刚启动", totals);
        }

        for (long i = begin; i <= end; i++) {
            this.heightHashSet.remove(i);
        }
    }

    /**
     * 清除Epoch内已统计的MinerBlocks，用于下轮Epoch的统计
     */
    public void clearMinerBlocksAndInform() {
        StringBuilder sb = new StringBuilder();
        String template = "[%s]: [%s]\n";
        for (Map.Entry<String, Set<String>> entry : minerBlocks.entrySet()) {
            if (entry.getValue().size() < BLOCK_PRODUCE_THRESHOLD_EVERY_EPOCH) {
                sb.append(String.format(template, entry.getKey(), entry.getValue().size()));
            }
        }

        // The alert goes out only when at least one miner is below the threshold.
        if (StringUtils.isNotEmpty(sb)) {
            sb.insert(0, String.format("本Epoch出块数量少于%s个的Validators:\n", BLOCK_PRODUCE_THRESHOLD_EVERY_EPOCH));
            DingUtil.sendAlert(sb.toString());
        }

        // Clearing the map starts the count for the next epoch from zero.
        minerBlocks.clear();
    }

    /**
     * Summarises the 20 slots ending at the confirmed height. It reports the transaction sum, the
     * average interval and the low-difficulty count. The average interval is (max - min) / (count
     * - 1) over the non-zero timestamps; for example, timestamps 100 to 119 in all 20 slots give
     * 19 / 19 = 1.0.
     */
    public String information(){
        StringBuilder sb = new StringBuilder();
        Long begin = confirmedHeight.longValue() - NUMBER_OF_SAMPLES + 1;
        Long end = confirmedHeight.longValue();
        sb.append(String.format("最近%s个区块[%s ~ %s]数据统计:\n", NUMBER_OF_SAMPLES, begin, end));
        sb.append(String.format("网络高度(实时):%s\n", headHeight));

        long transactionCount = Arrays.asList(txCount)
                .stream()
                .reduce(Integer::sum)
                .orElse(0);
        sb.append(String.format("交易总数量:%s\n", transactionCount));

        // Zero timestamps are slots the constructor filled and no confirmed block has written yet,
        // so they are left out.
        List<Long> tmp = Arrays.asList(blockTimestamp)
                .stream()
                .filter(f -> f > 0)
                .collect(Collectors.toList());

        final long min = Collections.min(tmp);
        final long max = Collections.max(tmp);
        // With a single sample there is no interval, so this line is left out.
        if (tmp.size() > 1) {
            sb.append(String.format("平均产块间隔:%s\n", ((float) (max - min)) / (tmp.size() - 1)));
        }
        final long lowDifficultyCount = Arrays.asList(isLowDifficultyBlock)
                .stream()
                .filter(f -> f)
                .count();
        sb.append(String.format("低难度区块数量:%s\n", lowDifficultyCount));

        // 减少消息通知数量
        if (confirmedHeight.longValue() % 5 == 0) {
            DingUtil.sendInfo(sb.toString());
        }
        return sb.toString();
    }

    /**
     * 产块间隔大于5s或交易数量超过阈值时生成告警信息
     * @param index 统计数组中当前区块的写入位置
     * @return
     */
    public List<String> alertBlockAndTx(int index) {
        List<String> list = new ArrayList<>();

        int lastIndex = (index + blockTimestamp.length - 1) % blockTimestamp.length;
        if (blockTimestamp[lastIndex] > 0 && blockTimestamp[index] - blockTimestamp[lastIndex] > BLOCK_PRODUCE_INTERVAL_THRESHOLD) {
            list.add(String.format("产块间隔超过%s秒，区块高度: %s", BLOCK_PRODUCE_INTERVAL_THRESHOLD, confirmedHeight));
        }

        if (txCount[index] >= TRANSACTION_COUNT_EVERY_BLOCK) {
            list.add(String.format("区块交易数量超过%s， 区块高度：%s", TRANSACTION_COUNT_EVERY_BLOCK, confirmedHeight));
        }

        return list;
    }

    public void alertChain() {
    }

    /**
     * Null until the first block is accepted.
     */
    public static BigInteger getHeadHeight(){
        return headHeight;
    }

    public void setUnconfirmedBlocks(CircularFifoQueue<BlockWrapper> unconfirmedBlocks) {
        this.unconfirmedBlocks = unconfirmedBlocks;
    }
}
