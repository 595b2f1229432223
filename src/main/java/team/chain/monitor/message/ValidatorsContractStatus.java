/*
 * Serializable snapshot of the validators contract: the current and highest validator sets, the
 * total stake, the total jailed amount, and a map of per-validator details. Each Validator entry
 * is built from a web3j Tuple7 whose seven components are unpacked in order into fee address,
 * status, coins, incoming amount, jailed amount, last profit-withdrawal block and stakers. The
 * numeric status passes through Status.intToStatus, so the package-private Status enum is the only
 * decoding step. Everything else is plain storage, read through getters and printed by toString.
 */
package team.chain.monitor.message;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.web3j.tuples.generated.Tuple7;

public class ValidatorsContractStatus implements Serializable {
    private List<String> currentValidatorSet;
    private List<String> highestValidatorsSet;
    private BigInteger totalStake;
    /**
     * The contract-wide total, distinct from each Validator's own totalJailedHB field.
     */
    private BigInteger totalJailedHB;
    /**
     * Keyed by validator string. It starts as an empty map, while the two lists and both totals
     * start null.
     */
    private Map<String, Validator> validatorInfo;

    public ValidatorsContractStatus() {
        validatorInfo = new HashMap<>();
    }

    @Override
    public String toString() {
        return "ValidatorsContractStatus{" +
                "currentValidatorSet=" + currentValidatorSet +
                ", highestValidatorsSet=" + highestValidatorsSet +
                ", totalStake=" + totalStake +
                ", totalJailedHB=" + totalJailedHB +
                ", validatorInfo=" + validatorInfo +
                '}';
    }

    public List<String> getCurrentValidatorSet() {
        return currentValidatorSet;
    }

    /**
     * Keeps the caller's list rather than a copy.
     */
    public void setCurrentValidatorSet(List<String> currentValidatorSet) {
        this.currentValidatorSet = currentValidatorSet;
    }

    public List<String> getHighestValidatorsSet() {
        return highestValidatorsSet;
    }

    public void setHighestValidatorsSet(List<String> highestValidatorsSet) {
        this.highestValidatorsSet = highestValidatorsSet;
    }

    public BigInteger getTotalStake() {
        return totalStake;
    }

    public void setTotalStake(BigInteger totalStake) {
        this.totalStake = totalStake;
    }

    public BigInteger getTotalJailedHB() {
        return totalJailedHB;
    }

    public void setTotalJailedHB(BigInteger totalJailedHB) {
        this.totalJailedHB = totalJailedHB;
    }

    public Map<String, Validator> getValidatorInfo() {
        return validatorInfo;
    }

    /**
     * Replaces the map with the caller's instance, so passing null makes getValidatorInfo return
     * null.
     */
    public void setValidatorInfo(Map<String, Validator> validatorInfo) {
        this.validatorInfo = validatorInfo;
    }

    /**
     * A non-static inner class, so each Description holds a hidden reference to its enclosing
     * ValidatorsContractStatus and can only be created through an instance of it. When a
     * Description is serialized, that outer object is serialized along with it.
     */
    class Description implements Serializable {
        String moniker;
        String identity;
        String website;
        String email;
        String details;

        public Description(String moniker, String identity, String website, String email, String details) {
            this.moniker = moniker;
            this.identity = identity;
            this.website = website;
            this.email = email;
            this.details = details;
        }
    }


    /**
     * A static nested class, so a Validator can be created without an outer instance. There are no
     * getters; fields are read directly within the package or through toString.
     */
    public static class Validator implements Serializable {
        String feeAddr;
        Status status;
        BigInteger coins;
        Description description;
        BigInteger hbIncoming;
        BigInteger totalJailedHB;
        BigInteger lastWithdrawProfitsBlock;
        List<String> stakers;

        /**
         * component2 is narrowed with intValue before the lookup. For example, a value of 2 gives
         * Staked and 4 gives Jailed, while any value outside 0 to 4 leaves status null. The
         * description field is never set by this constructor, so it stays null unless
         * setDescription is called.
         */
        public Validator(Tuple7<String, BigInteger, BigInteger, BigInteger, BigInteger, BigInteger, List<String>> params) {
            this.setFeeAddr(params.component1());
            this.setStatus(Status.intToStatus(params.component2().intValue()));
            this.setCoins(params.component3());
            this.setHbIncoming(params.component4());
            this.setTotalJailedHB(params.component5());
            this.setLastWithdrawProfitsBlock(params.component6());
            this.setStakers(params.component7());
        }

        public void setFeeAddr(String feeAddr) {
            this.feeAddr = feeAddr;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public void setCoins(BigInteger coins) {
            this.coins = coins;
        }

        public void setDescription(Description description) {
            this.description = description;
        }

        public void setHbIncoming(BigInteger hbIncoming) {
            this.hbIncoming = hbIncoming;
        }

        public void setTotalJailedHB(BigInteger totalJailedHB) {
            this.totalJailedHB = totalJailedHB;
        }

        public void setLastWithdrawProfitsBlock(BigInteger lastWithdrawProfitsBlock) {

            this.lastWithdrawProfitsBlock = lastWithdrawProfitsBlock;
        }

        public void setStakers(List<String> stakers) {
            // Stores the list returned by component7 directly, without copying it.
            this.stakers = stakers;
        }

        @Override
        public String toString() {
            // Description does not override toString, so a set description prints as the default
            // Object form, and an unset one prints as "null".
            return "Validator{" +
                    "feeAddr='" + feeAddr + '\'' +
                    ", status=" + status +
                    ", coins=" + coins +
                    ", description=" + description +
                    ", hbIncoming=" + hbIncoming +
                    ", totalJailedHB=" + totalJailedHB +
                    ", lastWithdrawProfitsBlock=" + lastWithdrawProfitsBlock +
                    ", stakers=" + stakers +
                    '}';
        }
    }
}
