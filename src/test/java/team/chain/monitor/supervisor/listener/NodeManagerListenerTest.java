/*
 * Drives NodeManagerListener through four subjects and checks its per-host Node records, its
 * choice and settling of the standard host, and its alert task. Host identity comes from the from
 * helper: the order of from calls decides which node each later update lands on. Notices are
 * captured by DingReceiver, whose start clears them, so counts in each test start from zero. The
 * subjects are instance fields, so with JUnit's default per-method lifecycle each test gets fresh
 * ones.
 */
package team.chain.monitor.supervisor.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;

import team.chain.monitor.agent.MyProbe;
import team.chain.monitor.message.BlockMessage;
import team.chain.monitor.message.MiningStatus;
import team.chain.monitor.message.NodeStatus;
import team.chain.monitor.message.StandardNodeMessage;
import team.chain.monitor.supervisor.subject.BlockSubject;
import team.chain.monitor.supervisor.subject.MiningStatusSubject;
import team.chain.monitor.supervisor.subject.NodeStatusSubject;
import team.chain.monitor.supervisor.subject.StandardNodeSubject;

public class NodeManagerListenerTest {

    /**
     * Instance fields, so listeners attached in one test do not carry over into another.
     */
    BlockSubject<BlockMessage> blockSubject = new BlockSubject<>();
    MiningStatusSubject<MiningStatus> miningStatusSubject = new MiningStatusSubject<>();
    NodeStatusSubject<NodeStatus> nodeStatusSubject = new NodeStatusSubject<>();
    StandardNodeSubject<StandardNodeMessage> standardNodeSubject = new StandardNodeSubject<>();

    /**
     * Messages built after this carry the host's name and IP, as on the agent of that host.
     */
    static void from(String host, String ip) {
        // The probe is built only so that later messages carry this host name and IP. Its service
        // is shut down straight away.
        new MyProbe("127.0.0.1:8545", host, ip).getService().shutdown();
    }

    /**
     * rpcDelay 7 and rpcAlive true are the values the Node assertions below expect to find.
     */
    void reportStatus(long machineTime) {
        NodeStatus status = new NodeStatus();
        status.setMachineTime(machineTime);
        status.setRpcDelay(7);
        status.setRpcAlive(true);
        nodeStatusSubject.updateNodeStatus(status);
    }

    @Test
    public void nodesStandardNodeAndAlerts() throws Exception {
        DingReceiver.start();
        NodeManagerListener listener = new NodeManagerListener();
        blockSubject.attach(new BlockListener());
        // BlockListener is attached before the node listener, so both see every block.
        blockSubject.attach(listener);
        miningStatusSubject.attach(listener);
        nodeStatusSubject.attach(listener);
        standardNodeSubject.attach(listener);

        from("host-a", "127.0.0.2");
        MiningStatus mining = new MiningStatus();
        mining.setMining(true);
        mining.setCoinbase("0xc0");
        miningStatusSubject.updateMiningStatus(mining);
        reportStatus(42);
        // Seven linked blocks, 994 to 1000, all mined by 0xc0. host-a's height ends at 1000, the
        // last block reported.
        for (long n = 994; n <= 1000; n++) {
            blockSubject.updateBlockStatus(BlockListenerTest.block(n, "0xh" + n, "0xh" + (n - 1), "0xc0", 2, 0, n));
        }
        Node a = listener.getNodeMap().get("host-a");
        assertTrue(a.isMining());
        assertEquals("0xc0", a.getCoinbase());
        assertEquals(BigInteger.valueOf(1000), a.getHeight());
        assertEquals(42, a.getMachineTimestamp());
        assertEquals("host-a", a.getName());
        assertEquals("127.0.0.2", a.getIp());
        assertTrue(a.isRpcAlive());
        assertEquals(7, a.getRpcDelay());

        // The first standard host is settled with one info; its next report sends nothing.
        standardNodeSubject.updateStandardNode(new StandardNodeMessage());
        standardNodeSubject.updateStandardNode(new StandardNodeMessage());
        // Exactly one notice exists after two standard reports: the settling info for host-a with
        // its IP.
        assertEquals(List.of("host-a, 127.0.0.2"), DingReceiver.notices.stream().map(n -> n.substring(n.indexOf("host"))).toList());

        // Another host cannot take over while the standard one is reporting.
        from("host-b", "127.0.0.3");
        // host-b's status report puts it in the node map before it claims to be standard.
        reportStatus(43);
        standardNodeSubject.updateStandardNode(new StandardNodeMessage());
        assertSame(a, listener.getStandardNode());
        assertEquals(1, DingReceiver.notices.size());

        // After 30 s of silence it can: an alert, then an info when it is settled.
        a.setLastMessageTime(System.currentTimeMillis() - 31 * 1000);
        // The first report from host-b switches the standard host and sends an alert. The second
        // report settles it and sends one info.
        standardNodeSubject.updateStandardNode(new StandardNodeMessage());
        assertSame(listener.getNodeMap().get("host-b"), listener.getStandardNode());
        assertFalse(listener.isStandardSettled());
        assertEquals(1, DingReceiver.find("ALERT", "host-b, 127.0.0.3").size());
        standardNodeSubject.updateStandardNode(new StandardNodeMessage());
        assertTrue(listener.isStandardSettled());
        assertEquals(1, DingReceiver.find("INFO", "host-b, 127.0.0.3").size());

        // host-b is 6 blocks behind the head, host-c has been silent for 16 s.
        blockSubject.updateBlockStatus(BlockListenerTest.block(994, "0xh994", "0xh993", "0xc0", 2, 0, 994));
        from("host-c", "127.0.0.4");
        reportStatus(44);
        // host-c is backdated by 16 s and host-a is refreshed, so only host-b and host-c should
        // raise notices.
        listener.getNodeMap().get("host-c").setLastMessageTime(System.currentTimeMillis() - 16 * 1000);
        a.setLastMessageTime(System.currentTimeMillis());
        DingReceiver.notices.clear();
        // The alert task is run directly instead of on a schedule. It produces two infos: host-b
        // behind (1000 vs 994) and host-c silent.
        listener.buildAlertTask(listener.getNodeMap()).run();
        assertEquals(2, DingReceiver.notices.size());
        assertTrue(DingReceiver.find("INFO", "host-a").isEmpty());
        List<String> behind = DingReceiver.find("INFO", "host-b");
        assertEquals(1, behind.size());
        assertTrue(behind.get(0).contains("1000") && behind.get(0).contains("994"));
        assertEquals(1, DingReceiver.find("INFO", "host-c").size());
    }

    @Test
    public void standardHostThatHasNotReportedItsStatus() throws Exception {
        DingReceiver.start();
        NodeManagerListener listener = new NodeManagerListener();
        standardNodeSubject.attach(listener);

        // host-d is settled before any status of its own, then host-e reports as standard too.
        from("host-d", "127.0.0.5");
        // host-d has sent no status, yet its standard report alone creates its Node and settles
        // it.
        standardNodeSubject.updateStandardNode(new StandardNodeMessage());
        from("host-e", "127.0.0.6");
        // A standard report from host-e does not displace the settled host-d, and no second notice
        // is sent.
        standardNodeSubject.updateStandardNode(new StandardNodeMessage());
        assertSame(listener.getNodeMap().get("host-d"), listener.getStandardNode());
        assertEquals(1, DingReceiver.notices.size());
    }
}
