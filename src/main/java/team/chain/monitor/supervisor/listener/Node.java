/*
 * Plain holder for the last known state of one host. NodeManagerListener creates one per host
 * name, fills it from that host's messages and reads it in its notice and alert tasks.
 */
package team.chain.monitor.supervisor.listener;

import java.math.BigInteger;

public class Node {
    private boolean standard;
    /**
     * Mining address, set together with mining from MiningStatus messages.
     */
    private String coinbase;
    private String ip;
    private String name;
    /**
     * Stays null until a BlockMessage arrives, and the alert task skips its lag check while it is
     * null.
     */
    private BigInteger height;
    private boolean alive;
    private boolean rpcAlive;
    /**
     * Copied from NodeStatus.getRpcDelay; the summary prints it followed by ms.
     */
    private long rpcDelay;
    /**
     * Time reported by the host itself, unlike lastMessageTime, which comes from this process's
     * clock.
     */
    private long machineTimestamp;
    private boolean mining;
    /**
     * Milliseconds from System.currentTimeMillis when any message from the host was last handled;
     * 0 until then.
     */
    private long lastMessageTime;

    /**
     * Lists every field, for logging.
     */
    @Override
    public String toString() {
        return "Node{" +
                "standard=" + standard +
                ", coinbase='" + coinbase + '\'' +
                ", ip='" + ip + '\'' +
                ", name='" + name + '\'' +
                ", height=" + height +
                ", alive=" + alive +
                ", rpcAlive=" + rpcAlive +
                ", rpcDelay=" + rpcDelay +
                ", machineTimestamp=" + machineTimestamp +
                ", mining=" + mining +
                ", lastMessageTime=" + lastMessageTime +
                '}';
    }

    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    public boolean isStandard() {
        return standard;
    }

    public void setCoinbase(String coinbase) {
        this.coinbase = coinbase;
    }

    public String getCoinbase() {
        return coinbase;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setHeight(BigInteger height) {
        this.height = height;
    }

    public BigInteger getHeight() {
        return height;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setRpcAlive(boolean rpcAlive) {
        this.rpcAlive = rpcAlive;
    }

    public boolean isRpcAlive() {
        return rpcAlive;
    }

    public void setRpcDelay(long rpcDelay) {
        this.rpcDelay = rpcDelay;
    }

    public long getRpcDelay() {
        return rpcDelay;
    }

    public void setMachineTimestamp(long machineTimestamp) {
        this.machineTimestamp = machineTimestamp;
    }

    public long getMachineTimestamp() {
        return machineTimestamp;
    }

    public void setMining(boolean mining) {
        this.mining = mining;
    }

    public boolean isMining() {
        return mining;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }
}
