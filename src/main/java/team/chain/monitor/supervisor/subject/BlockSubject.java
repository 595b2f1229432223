/*
 * Stores any given value as the subject's message, then calls notifyObserver.
 */
package team.chain.monitor.supervisor.subject;

public class BlockSubject<BlockMessage> extends Subject {

    public void updateBlockStatus(BlockMessage blockMessage) {
        this.message = blockMessage;
        notifyObserver();
    }
}
