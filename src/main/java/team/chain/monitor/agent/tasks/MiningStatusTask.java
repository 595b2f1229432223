/*
 * A scheduled task that stores ProbeUtil's mining status and asks to run every 5000 ms.
 */
package team.chain.monitor.agent.tasks;

import team.chain.monitor.agent.ProbeUtil;

/**
 * 查询挖矿状态
 */
public class MiningStatusTask extends TaskProbe {

    @Override
    public long getFrequency() {
        return 5000;
    }

    @Override
    protected Object probe() throws Exception {
        return ProbeUtil.getMiningStatus();
    }
}
