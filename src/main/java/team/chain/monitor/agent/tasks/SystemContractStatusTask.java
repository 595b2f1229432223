/*
 * A scheduled task that stores ProbeUtil's system contract status and asks to run every 10000 ms.
 */
package team.chain.monitor.agent.tasks;

import team.chain.monitor.agent.ProbeUtil;

/**
 * 查询系统合约状态
 */
public class SystemContractStatusTask extends TaskProbe {

    @Override
    public long getFrequency() {
        return 10000;
    }

    @Override
    protected Object probe() throws Exception {
        return ProbeUtil.getSystemContractStatus();
    }
}
