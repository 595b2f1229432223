/*
 * Web3j binding for the Proposal contract's pass view: load binds it to a contract already at the
 * given address, and pass queries it with an eth_call.
 */
package team.chain.monitor.contract;

import java.util.Arrays;

import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.RemoteFunctionCall;
import org.web3j.tx.Contract;
import org.web3j.tx.gas.ContractGasProvider;

/**
 * Proposal系统合约的只读函数封装
 */
public class Proposal extends Contract {
    /**
     * No bytecode is held, so this binding can only reach a contract already deployed at the
     * loaded address.
     */
    public static final String BINARY = "Bin file was not provided";

    public static final String FUNC_PASS = "pass";

    protected Proposal(String contractAddress, Web3j web3j, Credentials credentials, ContractGasProvider contractGasProvider) {
        super(BINARY, contractAddress, web3j, credentials, contractGasProvider);
    }

    /**
     * Encodes the given address as the only argument and decodes one bool; nothing goes out until
     * send() is called on the returned call.
     */
    public RemoteFunctionCall<Boolean> pass(String param0) {
        final Function function = new Function(FUNC_PASS,
                Arrays.<Type>asList(new Address(param0)),
                Arrays.<TypeReference<?>>asList(new TypeReference<Bool>() {}));
        return executeRemoteCallSingleValueReturn(function, Boolean.class);
    }

    public static Proposal load(String contractAddress, Web3j web3j, Credentials credentials, ContractGasProvider contractGasProvider) {
        return new Proposal(contractAddress, web3j, credentials, contractGasProvider);
    }
}
