/*
 * A scheduled task that stores ProbeUtil's standard-node block message and asks to run every 3000
 * ms.
 */
package team.chain.monitor.agent.tasks;

import team.chain.monitor.agent.ProbeUtil;

/**
 * 查询标准节点区块
 */
public class StandardNodeTask extends TaskProbe {

    @Override
    public long getFrequency() {
        return 3000;
    }

    @Override
    protected Object probe() throws Exception {
        return ProbeUtil.getStandardNodeMessage();
    }
}
