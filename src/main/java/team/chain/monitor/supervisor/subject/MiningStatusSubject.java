/*
 * Saves any value as the subject's message, then calls notifyObserver.
 */
package team.chain.monitor.supervisor.subject;

public class MiningStatusSubject<MiningStatus> extends Subject {

    public void updateMiningStatus(MiningStatus miningStatus) {
        this.message = miningStatus;
        notifyObserver();
    }
}
