/*
 * Sets the subject's message to any given value, then notifies observers.
 */
package team.chain.monitor.supervisor.subject;

public class NodeStatusSubject<NodeStatus> extends Subject {

    public void updateNodeStatus(NodeStatus nodeStatus) {
        this.message = nodeStatus;
        notifyObserver();
    }
}
