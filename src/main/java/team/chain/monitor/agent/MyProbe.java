/*
 * Runs a node-side probe that schedules periodic polling tasks against one node's JSON-RPC
 * endpoint and gathers their results as NodeMessage lists. A constructor fixes the host identity
 * and creates the scheduler. startService then initialises ProbeUtil with the node URL, adds each
 * task to taskList and schedules it. fetchMsg later asks every task in that list for one result.
 * hostName and ip are static, so all instances share the identity set last, and setStandard must
 * be called before startService for the standard-node task to be added.
 */
package team.chain.monitor.agent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;

import team.chain.monitor.agent.tasks.BlockTask;
import team.chain.monitor.agent.tasks.MiningStatusTask;
import team.chain.monitor.agent.tasks.NodeStatusTask;
import team.chain.monitor.agent.tasks.StandardNodeTask;
import team.chain.monitor.agent.tasks.SystemContractStatusTask;
import team.chain.monitor.agent.tasks.TaskProbe;
import team.chain.monitor.message.NodeMessage;

public class MyProbe {
    private boolean standard;
    private final String nodeURL;
    /**
     * Static, so each constructor overwrites the values seen by every other MyProbe instance and
     * by the static getters.
     */
    private static String hostName;
    private static String ip;
    /**
     * Counter behind generateMsgKey, starting at 0 and incremented once per key.
     */
    private long msgNo;
    /**
     * Filled by startService in scheduling order; fetchMsg walks it in the same order.
     */
    private List<TaskProbe> taskList = new ArrayList<>();
    private ScheduledExecutorService service;
    /*
    标准节点本地探针
     */
    public MyProbe(String nodeURL, String host, String ipAddress){
        this.nodeURL = nodeURL;
        // The local host lookup is used when either argument is null or empty. The given pair is
        // used only when both are non-empty.
        if(StringUtils.isEmpty(host) || StringUtils.isEmpty(ipAddress)){
            setHostAndIP();
        }else {
            hostName = host;
            ip = ipAddress;
        }
        // Only this constructor uses initPool with 8 named threads. The single-argument
        // constructor creates a 16-thread pool with default names.
        initPool();
    }

    /**
     * 初始化任务线程池，使用第三方管理普通内部类的ThreadFactory:BasicThreadFactory.
     *
     */
    public  void initPool() {
        ThreadFactory basicThreadFactory = new BasicThreadFactory.Builder()
                .namingPattern("MyProbePool-%d").build();
        // Thread names come from the pattern MyProbePool-%d with a running counter. A second
        // initPool call replaces service without shutting down the old pool.
        service = Executors.newScheduledThreadPool(8, basicThreadFactory);
    }

    public MyProbe(String nodeURL){
        this.nodeURL = nodeURL;
        setHostAndIP();
        service = Executors.newScheduledThreadPool(16);
    }

    public String getId(){
        return hostName+":"+ip;
    }

    public String generateMsgKey(){
        return getId()+":"+(msgNo++);
    }

    /*
    返回Message
     */
    public List<NodeMessage> fetchMsg(){

        List<NodeMessage> list = new ArrayList<>();
        for(TaskProbe task: taskList){
             Object tmp = task.getResultOnce();
             // A BlockTask result is treated as a list and appended whole. Every other task adds
             // at most one message, and a null result is skipped.
             if(task instanceof BlockTask){
                 list.addAll((List<NodeMessage>)tmp);
             }else {
                 if(!Objects.isNull(tmp)) {
                     list.add((NodeMessage) tmp);
                 }
             }
        }

        return list;
    }

    public void startService(){
        // All tasks wait 1000 ms before their first run. After that, each repeats at its own
        // frequency measured from the end of its previous run, since scheduleWithFixedDelay is
        // used.
        long initialDelay = 1000;

        // Must come first: it builds the static client and contract wrappers that subscribeBlock
        // below relies on.
        ProbeUtil.init(nodeURL);

        //向服务器查询挖矿状态
        MiningStatusTask miningStatusTask = new MiningStatusTask();
        taskList.add(miningStatusTask);
        getService().scheduleWithFixedDelay(miningStatusTask, initialDelay,
                miningStatusTask.getFrequency(), TimeUnit.MILLISECONDS);

        //向服务器查询节点状态
        NodeStatusTask nodeStatusTask = new NodeStatusTask();
        taskList.add(nodeStatusTask);
        getService().scheduleWithFixedDelay(nodeStatusTask, initialDelay,
                nodeStatusTask.getFrequency(), TimeUnit.MILLISECONDS);

        SystemContractStatusTask systemContractStatusTask = new SystemContractStatusTask();
        taskList.add(systemContractStatusTask);
        getService().scheduleWithFixedDelay(systemContractStatusTask, initialDelay,
                systemContractStatusTask.getFrequency(), TimeUnit.MILLISECONDS);

        BlockTask blockTask = new BlockTask();
        taskList.add(blockTask);
        getService().scheduleWithFixedDelay(blockTask, initialDelay,
                blockTask.getFrequency(), TimeUnit.MILLISECONDS);
        // The block subscription feeds the queue held by blockTask.
        ProbeUtil.subscribeBlock(blockTask.getBlockMessageQueue());   //订阅出块信息

        // standard defaults to false, so this task is added only after setStandard(true).
        if(standard){
            //是否是标准节点
            StandardNodeTask standardNodeTask = new StandardNodeTask();
            taskList.add(standardNodeTask);
            getService().scheduleWithFixedDelay(standardNodeTask, initialDelay,
                    standardNodeTask.getFrequency(), TimeUnit.MILLISECONDS);
        }
    }


    public void setHostAndIP(){

        //set host name and ip
        try {
            InetAddress address = InetAddress.getLocalHost();
            ip = address.getHostAddress();
            // Two random alphanumeric characters are appended, e.g. server01-a7, so probes on the
            // same machine tend to get different ids.
            hostName = address.getHostName()+"-"+ RandomStringUtils.randomAlphanumeric(2);
        } catch (Exception e) {
            // If the lookup fails, the id falls back to 18 random characters with the loopback
            // address.
            hostName = RandomStringUtils.randomAlphanumeric(18);
            ip = "127.0.0.1";
        }

    }

    public static void main(String args[]) throws Exception {
        // Manual run against a local node with a fixed host name and IP.
        MyProbe probe = new MyProbe("127.0.0.1:8545", "myHost", "127.0.0.1");

        probe.startService();
    }

    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    public static String getHostName() {
        return hostName;
    }

    public static String getIp() {
        return ip;
    }

    public ScheduledExecutorService getService() {
        return service;
    }

}
