/*
 * MINING-tagged node message that reports whether the node is mining and its coinbase value. The
 * implicit super call also records IP, host and capture time.
 */
package team.chain.monitor.message;

public class MiningStatus extends NodeMessage{
    private boolean isMining;
    private String coinbase;



    public MiningStatus() {
        this.msgType = MessageTypes.MINING.asByte();
    }

    @Override
    public String toString() {
        return "MiningStatus{" +
                "msgType=" + msgType +
                ", timestamp=" + timestamp +
                ", isMining=" + isMining +
                ", coinbase='" + coinbase + '\'' +
                '}';
    }

    /**
     * The isMining/setMining pair follows bean naming for a boolean. Until setMining is called,
     * the value reads as false.
     */
    public boolean isMining() {
        return isMining;
    }

    public void setMining(boolean mining) {
        isMining = mining;
    }

    public String getCoinbase() {
        return coinbase;
    }

    public void setCoinbase(String coinbase) {
        this.coinbase = coinbase;
    }
}
