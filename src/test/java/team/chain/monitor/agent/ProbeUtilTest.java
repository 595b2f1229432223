/*
 * Checks ProbeUtil's reads against a fake node that is started once for the whole class: mining
 * and node status, the head block, blocks delivered through a subscription queue, and the system
 * contract status assembled from its wrappers. Expected values are recomputed from FakeNode's
 * fixed lists and its per-number formulas, so the tests hold whatever height the node has reached.
 * The last test changes the shared punishedLen and puts it back in a finally block, because every
 * test reads the same running node.
 */
package team.chain.monitor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import team.chain.monitor.exceptions.RemoteCallException;
import team.chain.monitor.message.BlockMessage;
import team.chain.monitor.message.CurrentBlock;
import team.chain.monitor.message.MiningStatus;
import team.chain.monitor.message.NodeStatus;
import team.chain.monitor.message.SystemContractStatus;
import team.chain.monitor.message.ValidatorsContractStatus;

/**
 * ProbeUtil against the loopback node of FakeNode.
 */
public class ProbeUtilTest {

    /**
     * The node is started once in a static hook, so every test sees the state left by the tests
     * before it.
     */
    @BeforeAll
    static void startNode() throws Exception {
        FakeNode.start();
    }

    @Test
    public void readsMiningAndNodeStatus() throws Exception {
        MiningStatus mining = ProbeUtil.getMiningStatus();
        assertTrue(mining.isMining());
        // The fake reports the first current validator as its coinbase.
        assertEquals(FakeNode.CURRENT.get(0), mining.getCoinbase());

        NodeStatus status = ProbeUtil.getNodeStatus();
        assertTrue(status.isRpcAlive());
        assertEquals(BigInteger.valueOf(7), status.getNetPeerCount());
    }

    @Test
    public void readsHeadBlockAndSubscribedBlocks() throws Exception {
        CurrentBlock current = ProbeUtil.getCurrentBlockWithTxCount();
        // The head height is read back rather than fixed, and each expectation is derived from it.
        // For example, head 12 gives parent hash(11) and 12 % 5 = 2 transactions.
        long n = current.getNumber().longValue();
        assertEquals(FakeNode.hash(n), current.getHash());
        assertEquals(FakeNode.hash(n - 1), current.getParentHash());
        assertEquals(n % 5, current.getTransactionCount());

        ArrayBlockingQueue<BlockMessage> queue = new ArrayBlockingQueue<>(16);
        // Blocks arrive in the queue asynchronously, so the loop polls every 100 ms for up to 10
        // s. If nothing arrives in time, the assertFalse below fails rather than the test hanging.
        ProbeUtil.subscribeBlock(queue);
        long deadline = System.currentTimeMillis() + 10000;
        while (queue.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        List<BlockMessage> blocks = ProbeUtil.getBlock(queue);
        assertFalse(blocks.isEmpty());
        BlockMessage block = blocks.get(0);
        long number = block.getNumber().longValue();
        assertEquals(FakeNode.hash(number - 1), block.getParentHash());
        // Miners rotate over the 21 current validators by block number. For example, block 45 maps
        // to index 45 % 21 = 3, and its timestamp is 1000 + 3 * 45 = 1135.
        assertEquals(FakeNode.CURRENT.get((int) (number % 21)), block.getMiner());
        assertEquals(number % 5, block.getTransactionCount());
        assertEquals(1000 + 3 * number, block.getTimestamp());
        assertEquals(BigInteger.valueOf(2), block.getDifficulty());
    }

    @Test
    public void readsSystemContractStatusThroughWrappers() {
        SystemContractStatus status = ProbeUtil.getSystemContractStatus();
        ValidatorsContractStatus validators = status.getValidatorsContractStatus();
        assertEquals(FakeNode.CURRENT, validators.getCurrentValidatorSet());
        assertEquals(FakeNode.HIGHEST, validators.getHighestValidatorsSet());
        assertEquals(BigInteger.valueOf(777), validators.getTotalStake());
        assertEquals(BigInteger.valueOf(5), validators.getTotalJailedHB());
        // Validator info holds one entry per current validator, keyed by address.
        assertEquals(21, validators.getValidatorInfo().size());
        assertEquals("Validator{feeAddr='" + FakeNode.CURRENT.get(4) + "', status=Staked, coins=40, description=null, hbIncoming=3, "
                        + "totalJailedHB=0, lastWithdrawProfitsBlock=9, stakers=[" + FakeNode.CURRENT.get(4) + ", " + FakeNode.HIGHEST.get(0) + "]}",
                validators.getValidatorInfo().get(FakeNode.CURRENT.get(4)).toString());
        assertEquals(FakeNode.PUNISHED, status.getPunishContractStatus().getPunishedValidators());
    }

    @Test
    public void failedContractReadIsRemoteCallException() {
        // The length claims one more punished validator than the node can answer for.
        FakeNode.punishedLen.set(FakeNode.PUNISHED.size() + 1);
        try {
            // A contract read that the node cannot answer must reach the caller as
            // RemoteCallException.
            assertThrows(RemoteCallException.class, ProbeUtil::getSystemContractStatus);
        } finally {
            // Restoring the length here keeps the later tests from seeing the broken length, even
            // when the assertion fails.
            FakeNode.punishedLen.set(FakeNode.PUNISHED.size());
        }
    }
}
