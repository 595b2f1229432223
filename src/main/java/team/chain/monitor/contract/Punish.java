/*
 * Web3j binding for two Punish contract views that together read an indexed list:
 * getPunishValidatorsLen gives its length and punishValidators gives the address at an index.
 * Against FakeNode the length is 2, and indexes 0 and 1 give CURRENT[3] and CURRENT[7].
 */
package team.chain.monitor.contract;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;

import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.RemoteFunctionCall;
import org.web3j.tx.Contract;
import org.web3j.tx.gas.ContractGasProvider;

/**
 * Punish系统合约的只读函数封装
 */
public class Punish extends Contract {
    public static final String BINARY = "Bin file was not provided";

    public static final String FUNC_GETPUNISHVALIDATORSLEN = "getPunishValidatorsLen";

    public static final String FUNC_PUNISHVALIDATORS = "punishValidators";

    protected Punish(String contractAddress, Web3j web3j, Credentials credentials, ContractGasProvider contractGasProvider) {
        super(BINARY, contractAddress, web3j, credentials, contractGasProvider);
    }

    /**
     * Takes no arguments and decodes one uint256 into a BigInteger.
     */
    public RemoteFunctionCall<BigInteger> getPunishValidatorsLen() {
        final Function function = new Function(FUNC_GETPUNISHVALIDATORSLEN,
                Collections.<Type>emptyList(),
                Arrays.<TypeReference<?>>asList(new TypeReference<Uint256>() {}));
        return executeRemoteCallSingleValueReturn(function, BigInteger.class);
    }

    /**
     * param0 is encoded as a uint256, and the single address reply comes back as its hex string.
     */
    public RemoteFunctionCall<String> punishValidators(BigInteger param0) {
        final Function function = new Function(FUNC_PUNISHVALIDATORS,
                Arrays.<Type>asList(new Uint256(param0)),
                Arrays.<TypeReference<?>>asList(new TypeReference<Address>() {}));
        return executeRemoteCallSingleValueReturn(function, String.class);
    }

    public static Punish load(String contractAddress, Web3j web3j, Credentials credentials, ContractGasProvider contractGasProvider) {
        return new Punish(contractAddress, web3j, credentials, contractGasProvider);
    }
}
