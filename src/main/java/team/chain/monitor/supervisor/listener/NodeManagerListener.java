/*
 * Keeps one Node per host name holding the latest state that host reported, updated from each
 * NodeMessage the subject delivers, and decides which host is the standard node. update passes the
 * message to the inherited handle, which hands doHandle what CloneUtils.clone returns. init must
 * be called to start two repeating tasks on a two-thread scheduler: a summary of all nodes every
 * 30 seconds, and every 15 seconds alerts for hosts that are silent or behind
 * BlockChain.getHeadHeight(). Those tasks read nodeMap while doHandle writes to it.
 */
package team.chain.monitor.supervisor.listener;

import java.math.BigInteger;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import team.chain.monitor.alert.DingUtil;
import team.chain.monitor.message.BlockMessage;
import team.chain.monitor.message.MiningStatus;
import team.chain.monitor.message.NodeMessage;
import team.chain.monitor.message.NodeStatus;
import team.chain.monitor.message.StandardNodeMessage;
import team.chain.monitor.supervisor.subject.Observer;
import team.chain.monitor.supervisor.subject.Subject;
import team.chain.monitor.utils.DateTimeUtils;

public class NodeManagerListener extends CopyHandler<NodeMessage> implements Observer {
    private final static Logger logger = LoggerFactory.getLogger(NodeManagerListener.class);

    /**
     * 30 000 ms: both the delay between summaries and how long the standard node may stay silent
     * before another host can replace it.
     */
    public static final long STANDARD_NODE_REPLACE_THRESHOLD = 30 * 1000;
    /**
     * 60 000 / 4 = 15 000 ms: both the alert period and the silence after which a host is listed
     * as timed out.
     */
    public static final long NODE_REPORT_TIMEOUT_THRESHOLD = 60 * 1000 / 4;
    /**
     * Blocks a host may lag; the alert needs a gap above 5, so with head height 100 a height of 94
     * is flagged but 95 is not.
     */
    public static final int BLOCK_HEIGHT_DELAY = 5;

    private ScheduledExecutorService executorService;

    /**
     * A ConcurrentHashMap lets the scheduled tasks iterate while doHandle adds hosts, without
     * ConcurrentModificationException.
     */
    public Map<String, Node> nodeMap = new ConcurrentHashMap<>();

    public Node standardNode;

    public boolean standardSettled;

    public NodeManagerListener() {
        executorService = Executors.newScheduledThreadPool(2);
    }

    public void init() {
        // Both tasks start at once, and each fixed delay counts from the end of the previous run,
        // so a slow send pushes the next run back.
        executorService.scheduleWithFixedDelay(buildNoticeTask(nodeMap), 0, STANDARD_NODE_REPLACE_THRESHOLD, TimeUnit.MILLISECONDS);
        executorService.scheduleWithFixedDelay(buildAlertTask(nodeMap), 0, NODE_REPORT_TIMEOUT_THRESHOLD, TimeUnit.MILLISECONDS);
    }

    @Override
    public void update(Subject subject) {
        NodeMessage msg = (NodeMessage) subject.getMessage();
        handle(msg);
    }

    @Override
    public <T> void doHandle(T t) {
        String host = ((NodeMessage) t).getHostName();

        // A host is added on its first message of any type, keyed by its host name.
        Node peer = nodeMap.get(host);
        if (Objects.isNull(peer)) {
            peer = new Node();
            nodeMap.put(host, peer);
        }

        // Every message refreshes this time, even one that no branch below handles; the timeout
        // alert and standard-node replacement both depend on it.
        peer.setLastMessageTime(System.currentTimeMillis());
        // Only the first matching type's branch runs.
        if (t instanceof MiningStatus) {

            // 节点字段维护
            peer.setMining(((MiningStatus) t).isMining());
            peer.setCoinbase(((MiningStatus) t).getCoinbase());
        } else if (t instanceof BlockMessage) {

            peer.setHeight(((BlockMessage) t).getNumber());
        } else if (t instanceof NodeStatus) {

            peer.setMachineTimestamp(((NodeStatus) t).getMachineTime());
            peer.setName(((NodeStatus) t).getHostName());
            peer.setIp(((NodeStatus) t).getIP());
            peer.setRpcAlive(((NodeStatus) t).isRpcAlive());
            peer.setRpcDelay(((NodeStatus) t).getRpcDelay());
        } else if (t instanceof StandardNodeMessage) {

            // A different host takes over only when the current standard node has been silent for
            // more than 30 s. The new host is then marked unsettled, so its next standard message
            // goes to the else branch, which sends the info notice and settles it. Example: X is
            // settled, and Y reports when X last spoke 31 s ago: an alert is sent, then Y's next
            // message sends the info.
            if (standardSettled && standardNode != peer) {
                if (System.currentTimeMillis() - standardNode.getLastMessageTime() > STANDARD_NODE_REPLACE_THRESHOLD) {

                    standardSettled = false;
                    standardNode = peer;
                    DingUtil.sendAlert(String.format("\u6807\u51c6\u8282\u70b9\u5df2\u66ff\u6362\u4e3a:%s, %s", peer.getName(), peer.getIp()));
                }
            } else {
                // Reached for the first standard message, for any standard message while
                // unsettled, and for repeats from the current standard node; only the first of
                // these after a change sends the info.
                standardNode = peer;
                if (!standardSettled) {
                    DingUtil.sendInfo(String.format("\u6807\u51c6\u8282\u70b9\u5df2\u8bbe\u7f6e\u4e3a:%s, %s", peer.getName(), peer.getIp()));
                }
                standardSettled = true;
            }
        }
    }


    //当前节点状态定时公告任务
    public Runnable buildNoticeTask(Map<String, Node> map) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //名称 挖矿地址 ip 高度 RPC延迟时间 机器时间戳 是否在挖矿 最后上报信息时间
                String template = "\u8282\u70b9[\u540d\u79f0: %s], [\u6316\u77ff\u5730\u5740: %s], [IP: %s], [\u9ad8\u5ea6: %s], [RPC\u5ef6\u8fdf\u65f6\u95f4: %sms], [\u673a\u5668\u65f6\u95f4\u6233: %s], [\u662f\u5426\u5728\u6316\u77ff: %s], [\u6700\u540e\u4e0a\u62a5\u4fe1\u606f\u65f6\u95f4: %s]\n";
                StringBuilder reportMsg = new StringBuilder();
                for (Map.Entry<String, Node> entry : map.entrySet()) {
                    Node peer = entry.getValue();
                    //报活情况
                    String tmp = String.format(
                            template, peer.getName(), peer.getCoinbase(), peer.getIp(), peer.getHeight(), peer.getRpcDelay(), peer.getMachineTimestamp(), peer.isMining(), DateTimeUtils.timestampToTime(peer.getLastMessageTime(), null));
                    reportMsg.append(tmp);
                }
                // With no hosts, nothing is sent.
                if (map.size() > 0) {
                    DingUtil.sendInfo("\u8282\u70b9\u4fe1\u606f\u6c47\u603b:\n" + reportMsg);
                }
            }
        };
        return runnable;
    }

    //当前节点 事件性检查报警
    public Runnable buildAlertTask(Map<String, Node> map) {
        Runnable runnable = new Runnable() {
            String template1 = "\u8282\u70b9\u4e0a\u62a5\u65f6\u95f4\u5df2\u8d85\u65f6[\u540d\u79f0: %s], [IP: %s], [\u6700\u540e\u4e0a\u62a5\u4fe1\u606f\u65f6\u95f4: %s]\n";
            String template2 = "\u8282\u70b9\u9ad8\u5ea6\u843d\u540e[\u540d\u79f0: %s], [IP: %s], [\u5168\u7f51\u9ad8\u5ea6: %s], [\u8282\u70b9\u9ad8\u5ea6: %s]\n";

            @Override
            public void run() {
                StringBuilder reportDelayMsg = new StringBuilder();
                StringBuilder heightDelayMsg = new StringBuilder();
                for (Map.Entry<String, Node> entry : map.entrySet()) {
                    Node peer = entry.getValue();
                    //判断上报情况以及区块高度
                    if (System.currentTimeMillis() - peer.getLastMessageTime() > NODE_REPORT_TIMEOUT_THRESHOLD) {
                        String tmp = String.format(
                                template1, peer.getName(), peer.getIp(), DateTimeUtils.timestampToTime(peer.getLastMessageTime(), null));
                        reportDelayMsg.append(tmp);
                    }

                    // 尚未上报区块的节点没有高度, 跳过高度检查
                    if (peer.getHeight() != null
                            && BlockChain.getHeadHeight().subtract(peer.getHeight()).compareTo(new BigInteger(BLOCK_HEIGHT_DELAY + "")) > 0) {
                        String tmp = String.format(
                                template2, peer.getName(), peer.getIp(), BlockChain.getHeadHeight(), peer.getHeight());
                        heightDelayMsg.append(tmp);
                    }
                }

                // Each summary is sent only when at least one host is listed in it.
                if (StringUtils.isNotEmpty(reportDelayMsg)) {
                    DingUtil.sendInfo("\u8282\u70b9\u4e0a\u62a5\u8d85\u65f6\u6c47\u603b:\n" + reportDelayMsg);
                }
                if (StringUtils.isNotEmpty(heightDelayMsg)) {
                    DingUtil.sendInfo("\u8282\u70b9\u9ad8\u5ea6\u843d\u540e\u6c47\u603b:\n" + heightDelayMsg);
                }
            }
        };
        return runnable;
    }

    /**
     * Prints 10, the absolute difference of 10 and 20.
     */
    public static void main(String[] args) {
        BigInteger a = new BigInteger("10");
        BigInteger b = new BigInteger("20");
        System.out.println(a.subtract(b).abs());
    }

    public ScheduledExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Returns the live map that the scheduled tasks read.
     */
    public Map<String, Node> getNodeMap() {
        return nodeMap;
    }

    public Node getStandardNode() {
        return standardNode;
    }

    public boolean isStandardSettled() {
        return standardSettled;
    }
}
