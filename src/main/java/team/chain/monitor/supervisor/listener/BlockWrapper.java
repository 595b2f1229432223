/*
 * Pairs a BlockMessage with an UNCONFIRMED or CONFIRMED status and forwards the block's fields.
 * BlockChain moves the same wrapper from its unconfirmed queue to its confirmed queue, changing
 * only its status.
 */
package team.chain.monitor.supervisor.listener;

import java.math.BigInteger;

import team.chain.monitor.message.BlockMessage;
import team.chain.monitor.utils.AssertUtil;

/**
 * 单区块的包装类，使得单区块具有自包含能力
 */
public class BlockWrapper {

    private BlockMessage block;
    private Status status;

    /// 获取区块的各项属性 begin

    public BigInteger getNumber(){
        return block.getNumber();
    }

    /**
     * longValue keeps only the low 64 bits, so a height beyond the long range would not be
     * preserved.
     */
    public Long getNumberLong(){
        return block.getNumber().longValue();
    }

    public String getHash(){
        return block.getHash();
    }

    public String getParentHash() {return block.getParentHash();}

    public int getTransactionCount(){
        return block.getTransactionCount();
    }

    public String getMiner(){
        return block.getMiner();
    }

    public BigInteger getDifficulty(){
        return block.getDifficulty();
    }

    public Long getTimestamp(){
        return block.getTimestamp();
    }

    /// end

    public BlockWrapper(BlockMessage block, Status status) {
        AssertUtil.notNull(block, "block can not be null");

        this.block = block;
        this.status = status;
    }

    @Override
    public String toString() {
        return "BlockWrapper{" +
                "block=" + block +
                ", status=" + status +
                '}';
    }

    public BlockMessage getBlock() {
        return block;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * solidifyBlock in BlockChain uses this to move a wrapper from UNCONFIRMED to CONFIRMED.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    public static enum Status {
        UNCONFIRMED, CONFIRMED;
    }
}
