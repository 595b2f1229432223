/*
 * Web3j binding for the Validators contract's read-only views: two indexed address lists, two
 * uint256 totals and a record for each validator. Each method only builds a RemoteFunctionCall,
 * and the eth_call goes out when the caller invokes send() on it. load binds an instance to a
 * contract already at an address, since no bytecode is held.
 */
package team.chain.monitor.contract;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.DynamicArray;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.RemoteFunctionCall;
import org.web3j.tuples.generated.Tuple7;
import org.web3j.tx.Contract;
import org.web3j.tx.gas.ContractGasProvider;

/**
 * Validators系统合约的只读函数封装
 */
public class Validators extends Contract {
    public static final String BINARY = "Bin file was not provided";

    public static final String FUNC_CURRENTVALIDATORSET = "currentValidatorSet";

    public static final String FUNC_HIGHESTVALIDATORSSET = "highestValidatorsSet";

    public static final String FUNC_TOTALSTAKE = "totalStake";

    public static final String FUNC_TOTALJAILEDHB = "totalJailedHB";

    public static final String FUNC_GETVALIDATORINFO = "getValidatorInfo";

    protected Validators(String contractAddress, Web3j web3j, Credentials credentials, ContractGasProvider contractGasProvider) {
        super(BINARY, contractAddress, web3j, credentials, contractGasProvider);
    }

    /**
     * Returns the address at position param0 of the current set as a hex string; with FakeNode,
     * index 0 gives the address ending in 1.
     */
    public RemoteFunctionCall<String> currentValidatorSet(BigInteger param0) {
        final Function function = new Function(FUNC_CURRENTVALIDATORSET,
                Arrays.<Type>asList(new Uint256(param0)),
                Arrays.<TypeReference<?>>asList(new TypeReference<Address>() {}));
        return executeRemoteCallSingleValueReturn(function, String.class);
    }

    /**
     * Same shape as currentValidatorSet but reads the highest set; FakeNode answers index 0 with
     * the address ending in hex 64, which is decimal 100.
     */
    public RemoteFunctionCall<String> highestValidatorsSet(BigInteger param0) {
        final Function function = new Function(FUNC_HIGHESTVALIDATORSSET,
                Arrays.<Type>asList(new Uint256(param0)),
                Arrays.<TypeReference<?>>asList(new TypeReference<Address>() {}));
        return executeRemoteCallSingleValueReturn(function, String.class);
    }

    /**
     * Takes no arguments, and the single uint256 comes back as a BigInteger; FakeNode answers 777.
     */
    public RemoteFunctionCall<BigInteger> totalStake() {
        final Function function = new Function(FUNC_TOTALSTAKE,
                Collections.<Type>emptyList(),
                Arrays.<TypeReference<?>>asList(new TypeReference<Uint256>() {}));
        return executeRemoteCallSingleValueReturn(function, BigInteger.class);
    }

    /**
     * Decoded the same way as totalStake; FakeNode answers 5.
     */
    public RemoteFunctionCall<BigInteger> totalJailedHB() {
        final Function function = new Function(FUNC_TOTALJAILEDHB,
                Collections.<Type>emptyList(),
                Arrays.<TypeReference<?>>asList(new TypeReference<Uint256>() {}));
        return executeRemoteCallSingleValueReturn(function, BigInteger.class);
    }

    /**
     * Declares seven outputs in order: an address, five uint256 values and a dynamic address
     * array; the casts in call() depend on the same order, so changing one list means changing the
     * other.
     */
    public RemoteFunctionCall<Tuple7<String, BigInteger, BigInteger, BigInteger, BigInteger, BigInteger, List<String>>> getValidatorInfo(String val) {
        final Function function = new Function(FUNC_GETVALIDATORINFO,
                Arrays.<Type>asList(new Address(val)),
                Arrays.<TypeReference<?>>asList(new TypeReference<Address>() {}, new TypeReference<Uint256>() {},
                        new TypeReference<Uint256>() {}, new TypeReference<Uint256>() {}, new TypeReference<Uint256>() {},
                        new TypeReference<Uint256>() {}, new TypeReference<DynamicArray<Address>>() {}));
        // A tuple cannot go through the single-value helper, so the decoding is wrapped in a
        // Callable that runs only when send() is invoked.
        return new RemoteFunctionCall<Tuple7<String, BigInteger, BigInteger, BigInteger, BigInteger, BigInteger, List<String>>>(function,
                new Callable<Tuple7<String, BigInteger, BigInteger, BigInteger, BigInteger, BigInteger, List<String>>>() {
                    @Override
                    public Tuple7<String, BigInteger, BigInteger, BigInteger, BigInteger, BigInteger, List<String>> call() throws Exception {
                        // results holds the decoded values in declaration order, with Address
                        // values as hex strings and Uint256 values as BigInteger.
                        List<Type> results = executeCallMultipleValueReturn(function);
                        // Element 6 is a List of Address, which convertToNative turns into plain
                        // strings; FakeNode's reply for CURRENT[2] decodes to that address, 2, 20,
                        // 3, 0, 9 and the list of that address and HIGHEST[0].
                        return new Tuple7<String, BigInteger, BigInteger, BigInteger, BigInteger, BigInteger, List<String>>(
                                (String) results.get(0).getValue(),
                                (BigInteger) results.get(1).getValue(),
                                (BigInteger) results.get(2).getValue(),
                                (BigInteger) results.get(3).getValue(),
                                (BigInteger) results.get(4).getValue(),
                                (BigInteger) results.get(5).getValue(),
                                convertToNative((List<Address>) results.get(6).getValue()));
                    }
                });
    }

    public static Validators load(String contractAddress, Web3j web3j, Credentials credentials, ContractGasProvider contractGasProvider) {
        return new Validators(contractAddress, web3j, credentials, contractGasProvider);
    }
}
