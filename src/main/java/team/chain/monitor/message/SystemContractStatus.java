/*
 * SYSTEM_CONTRACT-tagged node message that bundles a validators-contract snapshot and a
 * punish-contract snapshot into one report. Both parts start null and are attached through
 * setters.
 */
package team.chain.monitor.message;

public class SystemContractStatus extends NodeMessage {
    private ValidatorsContractStatus validatorsContractStatus;
    private PunishContractStatus punishContractStatus;

    /**
     * The implicit super() stamps IP, host and capture time before the type byte is set.
     */
    public SystemContractStatus() {
        this.msgType = MessageTypes.SYSTEM_CONTRACT.asByte();
    }

    @Override
    public String toString() {
        // Delegates to each part's own toString and prints "null" for a part not yet attached.
        return "SystemContractStatus{" +
                "msgType=" + msgType +
                ", timestamp=" + timestamp +
                ", validatorsContractStatus=" + validatorsContractStatus +
                ", punishContractStatus=" + punishContractStatus +
                '}';
    }

    public ValidatorsContractStatus getValidatorsContractStatus() {
        return validatorsContractStatus;
    }

    public void setValidatorsContractStatus(ValidatorsContractStatus validatorsContractStatus) {
        this.validatorsContractStatus = validatorsContractStatus;
    }

    public PunishContractStatus getPunishContractStatus() {
        return punishContractStatus;
    }

    public void setPunishContractStatus(PunishContractStatus punishContractStatus) {
        this.punishContractStatus = punishContractStatus;
    }
}
