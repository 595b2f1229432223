/*
 * Message carrying one block's header data, filled through setters and tagged BLOCK in the
 * constructor. getTimestamp and setTimestamp work on blockTimestamp, and toString prints both the
 * inherited timestamp field and blockTimestamp.
 */
package team.chain.monitor.message;

import java.math.BigInteger;

/**
 * 新区块消息，由订阅的出块信息填充。timestamp为区块自身的时间戳(秒)，
 * 与继承的timestamp(消息创建时间，毫秒)分开保存。
 */
public class BlockMessage extends NodeMessage {
    public String hash;
    private String parentHash;
    private String miner;
    private BigInteger number;
    private BigInteger difficulty;
    private String extraData;
    private BigInteger gasUsed;
    private BigInteger gasLimit;
    /**
     * Number of transactions in the block, an int unlike the BigInteger header values.
     */
    private int transactionCount;
    private long blockTimestamp;

    /**
     * Setting msgType here means every BlockMessage carries the BLOCK tag without callers setting
     * it.
     */
    public BlockMessage() {
        super();
        this.msgType = MessageTypes.BLOCK.asByte();
    }

    @Override
    public String toString() {
        return "BlockMessage{" +
                "msgType=" + msgType +
                ", timestamp=" + timestamp +
                ", hash='" + hash + '\'' +
                ", parentHash='" + parentHash + '\'' +
                ", miner='" + miner + '\'' +
                ", number=" + number +
                ", difficulty=" + difficulty +
                ", extraData='" + extraData + '\'' +
                ", gasUsed=" + gasUsed +
                ", gasLimit=" + gasLimit +
                ", transactionCount=" + transactionCount +
                ", blockTimestamp=" + blockTimestamp +
                '}';
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getParentHash() {
        return parentHash;
    }

    public void setParentHash(String parentHash) {
        this.parentHash = parentHash;
    }

    public String getMiner() {
        return miner;
    }

    public void setMiner(String miner) {
        this.miner = miner;
    }

    public BigInteger getNumber() {
        return number;
    }

    public void setNumber(BigInteger number) {
        this.number = number;
    }

    public BigInteger getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(BigInteger difficulty) {
        this.difficulty = difficulty;
    }

    /**
     * extraData, gasUsed and gasLimit have setters but no getters, and reach readers only through
     * toString or field-based serialization such as Protostuff's runtime schema.
     */
    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public void setGasUsed(BigInteger gasUsed) {
        this.gasUsed = gasUsed;
    }

    public void setGasLimit(BigInteger gasLimit) {
        this.gasLimit = gasLimit;
    }

    public int getTransactionCount() {
        return transactionCount;
    }

    public void setTransactionCount(int transactionCount) {
        this.transactionCount = transactionCount;
    }

    /**
     * 区块时间戳，单位秒
     */
    public long getTimestamp() {
        // Before passing this to DateTimeUtils.timestampToTime, multiply it by 1000, because that
        // helper expects milliseconds.
        return blockTimestamp;
    }

    /**
     * Writes blockTimestamp only and leaves the inherited timestamp field as it was.
     */
    public void setTimestamp(long timestamp) {
        this.blockTimestamp = timestamp;
    }
}
