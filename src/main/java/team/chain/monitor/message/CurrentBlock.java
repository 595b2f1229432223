/*
 * Snapshot of one chain block as a BLOCK-tagged node message, carrying hash, parent hash, number,
 * miner, difficulty, block time and transaction count. The no-argument constructor inherits IP,
 * host and capture time from AbstractMessage and then sets the type byte. The three-argument
 * constructor fills only hash, parent hash and number, so the remaining fields stay at null or
 * zero until their setters are called. toString reports the block fields together with the type
 * byte and the capture time.
 */
package team.chain.monitor.message;

import java.math.BigInteger;

public class CurrentBlock extends NodeMessage{
    public String hash;
    public String parentHash;
    public String miner;
    /**
     * number is the only private block field, so other code must read and write it through
     * getNumber and setNumber, unlike the public fields.
     */
    private BigInteger number;
    public BigInteger difficulty;
    /**
     * The block's own time, as supplied by the caller. It is separate from the inherited
     * timestamp, which records when this object was built.
     */
    public long blockTimestamp;
    /**
     * Stays 0 until setTransactionCount is called, so a block built through either constructor
     * reports zero transactions by default.
     */
    public long transactionCount;

    public CurrentBlock() {
        super();
        this.msgType = MessageTypes.BLOCK.asByte();
    }

    /**
     * Chains to this(), so the snapshot is tagged BLOCK as well.
     */
    public CurrentBlock(String hash, String parentHash, BigInteger number) {
        this();
        this.hash = hash;
        this.parentHash = parentHash;
        this.number = number;
    }

    @Override
    public String toString() {
        // hostName and IP are left out, so two snapshots taken on different machines can print
        // identically.
        return "CurrentBlock{" +
                "msgType=" + msgType +
                ", timestamp=" + timestamp +
                ", hash='" + hash + '\'' +
                ", parentHash='" + parentHash + '\'' +
                ", miner='" + miner + '\'' +
                ", number=" + number +
                ", difficulty=" + difficulty +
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

    public long getBlockTimestamp() {
        return blockTimestamp;
    }

    public void setBlockTimestamp(long blockTimestamp) {
        this.blockTimestamp = blockTimestamp;
    }

    public long getTransactionCount() {
        return transactionCount;
    }

    public void setTransactionCount(long transactionCount) {
        this.transactionCount = transactionCount;
    }
}
