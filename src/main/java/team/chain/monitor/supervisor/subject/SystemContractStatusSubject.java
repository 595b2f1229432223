/*
 * Puts any given value in the subject's message field, then calls notifyObserver so observers see
 * it.
 */
package team.chain.monitor.supervisor.subject;

public class SystemContractStatusSubject<SystemContractStatus> extends Subject {

    public void updateSystemContractStatus(SystemContractStatus systemContractStatus) {
        this.message = systemContractStatus;
        notifyObserver();
    }
}
