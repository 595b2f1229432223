/*
 * A scheduled task that stores ProbeUtil's node status and asks to run every 5000 ms.
 */
package team.chain.monitor.agent.tasks;

import team.chain.monitor.agent.ProbeUtil;

/**
 * 查询节点状态
 */
public class NodeStatusTask extends TaskProbe {

    @Override
    public long getFrequency() {
        return 5000;
    }

    @Override
    protected Object probe() throws Exception {
        return ProbeUtil.getNodeStatus();
    }
}
