/*
 * NODE_STATUS-tagged node message holding machine time, peer count, RPC delay and whether RPC
 * responded. All four are filled through setters after construction, on top of the IP, host and
 * capture time stamped by AbstractMessage.
 */
package team.chain.monitor.message;

import java.math.BigInteger;

public class NodeStatus extends NodeMessage {
    /**
     * Set by callers and separate from the inherited timestamp, which marks when the object was
     * created.
     */
    private long machineTime;
    /**
     * Stays null until set, and toString then prints "null".
     */
    private BigInteger netPeerCount;
    private long rpcDelay;
    /**
     * Defaults to false, so a status whose liveness was never set reads as not alive.
     */
    private boolean rpcAlive;



    public NodeStatus() {
        super();
        msgType = MessageTypes.NODE_STATUS.asByte();
    }

    @Override
    public NodeStatus clone() throws CloneNotSupportedException {
        return (NodeStatus)super.clone();
    }

    @Override
    public String toString() {
        // rpcDelay and rpcAlive are not included in this text.
        return "NodeStatus{" +
                "msgType=" + msgType +
                ", timestamp=" + timestamp +
                ", machineTime=" + machineTime +
                ", netPeerCount=" + netPeerCount +
                '}';
    }



    public long getMachineTime() {
        return machineTime;
    }

    public void setMachineTime(long machineTime) {
        this.machineTime = machineTime;
    }

    public BigInteger getNetPeerCount() {
        return netPeerCount;
    }

    public void setNetPeerCount(BigInteger netPeerCount) {
        this.netPeerCount = netPeerCount;
    }

    public long getRpcDelay() {
        return rpcDelay;
    }

    public void setRpcDelay(long rpcDelay) {
        this.rpcDelay = rpcDelay;
    }

    public boolean isRpcAlive() {
        return rpcAlive;
    }

    public void setRpcAlive(boolean rpcAlive) {
        this.rpcAlive = rpcAlive;
    }
}
