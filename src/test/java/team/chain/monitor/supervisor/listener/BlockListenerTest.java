package team.chain.monitor.supervisor.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;

import team.chain.monitor.message.BlockMessage;
import team.chain.monitor.supervisor.subject.BlockSubject;

public class BlockListenerTest {

    static BlockMessage block(long number, String hash, String parentHash, String miner, int difficulty, int txs, long timestamp) {
        BlockMessage block = new BlockMessage();
        block.setNumber(BigInteger.valueOf(number));
        block.setHash(hash);
        block.setParentHash(parentHash);
        block.setMiner(miner);
        block.setDifficulty(BigInteger.valueOf(difficulty));
        block.setTransactionCount(txs);
        block.setTimestamp(timestamp);
        return block;
    }

    /**
     * Block n of the linked run: 3 s apart but 7 s before 111, 200 transactions in 112, and 140
     * mined by a validator that makes no other block in the epoch.
     */
    static BlockMessage linked(long n) {
        return block(n, "0xb" + n, "0xb" + (n - 1), n == 140 ? "0xlazy" : "0xm" + (n % 3), 2,
                n == 112 ? 200 : (int) (n % 7), 1000 + 3 * n + (n >= 111 ? 4 : 0));
    }

    @Test
    public void blocksGiveStatisticsAlertsEpochSummaryAndForkNotice() throws Exception {
        DingReceiver.start();
        BlockSubject<BlockMessage> blockSubject = new BlockSubject<>();
        blockSubject.attach(new BlockListener());
        blockSubject.attach(new ForkBlockListener());

        for (long n = 101; n <= 124; n++) {
            blockSubject.updateBlockStatus(linked(n));
        }
        // Each block past 21 unconfirmed confirms the oldest: 101 to 104 so far, none at a height
        // divisible by 5.
        assertTrue(DingReceiver.find("INFO", "数据统计").isEmpty());
        blockSubject.updateBlockStatus(linked(125));
        List<String> stats = DingReceiver.find("INFO", "最近20个区块[86 ~ 105]数据统计");
        assertEquals(1, stats.size());
        assertTrue(stats.get(0).contains("网络高度(实时):125"));

        for (long n = 126; n <= 130; n++) {
            blockSubject.updateBlockStatus(linked(n));
        }
        // A second block at height 129 that nobody builds on.
        blockSubject.updateBlockStatus(block(129, "0xb129f", "0xb128", "0xm9", 1, 0, 1000 + 3 * 129 + 5));
        for (long n = 131; n <= 170; n++) {
            blockSubject.updateBlockStatus(linked(n));
        }

        // Confirmed 101 to 150: statistics at every fifth height, the fork block never among them.
        assertEquals(10, DingReceiver.find("INFO", "数据统计").size());
        assertEquals(10, DingReceiver.find("INFO", "低难度区块数量:0").size());
        assertEquals(List.of("ALERT:产块间隔超过5秒，区块高度: 111"), DingReceiver.find("ALERT", "产块间隔"));
        assertEquals(List.of("ALERT:区块交易数量超过200， 区块高度：112"), DingReceiver.find("ALERT", "区块交易数量"));
        // 49 linked blocks and the fork block in the epoch.
        assertEquals(1, DingReceiver.find("INFO", "当前Epoch[100 ~ 149]产出区块总数量：50").size());
        List<String> miners = DingReceiver.find("ALERT", "本Epoch出块数量少于2个的Validators");
        assertEquals(1, miners.size());
        assertTrue(miners.get(0).contains("[0xlazy]: [1]"));
        assertFalse(miners.get(0).contains("0xm0"));
        assertEquals(List.of("height:129 hash:0xb129f miner:0xm9 difficulty:1"),
                DingReceiver.notices.stream().filter(n -> n.contains("difficulty:")).map(n -> n.substring(n.indexOf("height:"))).toList());
    }

    @Test
    public void epochWithFewerThanFiftyBlocksIsOnlyLogged() throws Exception {
        DingReceiver.start();
        BlockSubject<BlockMessage> blockSubject = new BlockSubject<>();
        blockSubject.attach(new BlockListener());
        // Monitoring starts mid-epoch: 1021 to 1050 confirmed gives 30 blocks in [1000 ~ 1049].
        for (long n = 1021; n <= 1070; n++) {
            blockSubject.updateBlockStatus(linked(n));
        }
        assertEquals(1, DingReceiver.find("INFO", "最近20个区块[1031 ~ 1050]").size());
        assertTrue(DingReceiver.find("INFO", "当前Epoch").isEmpty());
    }
}
