/*
 * Callback taking a Subject; SystemContractStatusListener reads its message through getMessage.
 */
package team.chain.monitor.supervisor.subject;

public interface Observer {

    // 更新方法
    void update(Subject subject);
}
