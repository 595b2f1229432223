/*
 * Message with the standard node's latest block height, hash, parent hash and difficulty, tagged
 * STANDARD_NODE in its constructor.
 */
package team.chain.monitor.message;

import java.math.BigInteger;

/**
 * 标准节点上报的最新区块。
 */
public class StandardNodeMessage extends NodeMessage {
    /**
     * These fields have setters only, so readers see them through toString or after
     * deserialization.
     */
    private BigInteger difficulty;
    private BigInteger height;
    private String hash;
    private String parentHash;

    public StandardNodeMessage() {
        super();
        this.msgType = MessageTypes.STANDARD_NODE.asByte();
    }

    @Override
    public String toString() {
        return "StandardNodeMessage{" +
                "msgType=" + msgType +
                ", timestamp=" + timestamp +
                ", difficulty=" + difficulty +
                ", height=" + height +
                ", hash='" + hash + '\'' +
                ", parentHash='" + parentHash + '\'' +
                '}';
    }

    public void setDifficulty(BigInteger difficulty) {
        this.difficulty = difficulty;
    }

    public void setHeight(BigInteger height) {
        this.height = height;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setParentHash(String parentHash) {
        this.parentHash = parentHash;
    }
}
