/*
 * Stores any given value as this subject's message, then calls notifyObserver to alert observers.
 */
package team.chain.monitor.supervisor.subject;

public class StandardNodeSubject<StandardNodeMessage> extends Subject {

    public void updateStandardNode(StandardNodeMessage standardNodeMessage) {
        this.message = standardNodeMessage;
        notifyObserver();
    }
}
