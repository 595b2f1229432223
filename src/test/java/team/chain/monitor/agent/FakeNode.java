/*
 * Serves JSON-RPC on a loopback port: one handler reads each request and routes the method through
 * answer, and eth_call through call. call picks the reply by the 4-byte selector and ABI-encodes
 * it. The state shared across requests is head, the latest block number, and punishedLen. Each
 * block is computed from its number, so a block can be rebuilt from its hash alone.
 */
package team.chain.monitor.agent;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.DynamicArray;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Hash;

/**
 * A chain node for the tests: a JSON-RPC endpoint on loopback whose answers are ABI-encoded from
 * the data below. Each filter poll makes a new block.
 */
public class FakeNode {

    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Current validators are the numbers 1 to 21 written as addresses, and HIGHEST holds 100 to
     * 120.
     */
    static final List<String> CURRENT = addresses(1);
    static final List<String> HIGHEST = addresses(100);
    /**
     * The punished validators are CURRENT[3] and CURRENT[7], the addresses for 4 and 8.
     */
    static final List<String> PUNISHED = Arrays.asList(CURRENT.get(3), CURRENT.get(7));
    /**
     * Atomic so the count that getPunishValidatorsLen reports can be changed while the server
     * thread reads it.
     */
    static final AtomicInteger punishedLen = new AtomicInteger(PUNISHED.size());
    /**
     * Latest block number; starts at 10 and grows by one with each eth_getFilterChanges.
     */
    static final AtomicInteger head = new AtomicInteger(10);
    static HttpServer server;
    static String url;

    /**
     * Returns 21 consecutive addresses, each being 0x plus the number in 40 hex digits; for
     * example, from 1 gives the addresses ending in 01 up to 15.
     */
    static List<String> addresses(int from) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            list.add(String.format("0x%040x", from + i));
        }
        return list;
    }

    /**
     * The hash of block n is n in 64 hex digits, so eth_getBlockByHash and the transaction count
     * recover n by parsing the hex back.
     */
    static String hash(long n) {
        return String.format("0x%064x", n);
    }

    /**
     * Every field is derived from n: the miner rotates through CURRENT by n mod 21, timestamps
     * step 3 s from 1000, and there are n mod 5 transactions. For n = 12 the miner is CURRENT[12],
     * the timestamp is 1036 (0x40c), and the transactions are the hashes of 1200 and 1201.
     */
    static ObjectNode block(long n) {
        ObjectNode b = MAPPER.createObjectNode();
        b.put("number", "0x" + Long.toHexString(n)).put("hash", hash(n)).put("parentHash", hash(n - 1))
                .put("miner", CURRENT.get((int) (n % 21))).put("difficulty", "0x2").put("timestamp", "0x" + Long.toHexString(1000 + 3 * n))
                .put("extraData", "0x").put("gasUsed", "0x0").put("gasLimit", "0x1c9c380");
        b.putArray("transactions");
        for (int i = 0; i < n % 5; i++) {
            b.withArray("transactions").add(hash(n * 100 + i));
        }
        return b;
    }

    /**
     * Keccak-256 of the signature gives 0x plus 64 hex digits, and the first 10 characters are 0x
     * followed by the 4-byte selector that opens eth_call data.
     */
    static String selector(String signature) {
        return Hash.sha3String(signature).substring(0, 10);
    }

    /**
     * encodeConstructor encodes the values without a selector, which is the layout of eth_call
     * return data; the 0x prefix makes it a JSON-RPC hex string.
     */
    static String abi(Type... values) {
        return "0x" + FunctionEncoder.encodeConstructor(Arrays.asList(values));
    }

    static Object call(String data) {
        String sel = data.substring(0, 10);
        // Data shorter than a selector plus one 32-byte word is read as a zero argument, so calls
        // without arguments still parse.
        String arg = data.length() >= 74 ? data.substring(10, 74) : "0".repeat(64);
        // The same argument word is read both as an index and, from its last 40 hex digits after
        // 24 digits of padding, as an address, and each branch uses the reading it needs.
        int index = new BigInteger(arg, 16).intValue();
        String address = "0x" + arg.substring(24);
        if (sel.equals(selector("currentValidatorSet(uint256)"))) {
            return abi(new Address(CURRENT.get(index)));
        } else if (sel.equals(selector("highestValidatorsSet(uint256)"))) {
            return abi(new Address(HIGHEST.get(index)));
        } else if (sel.equals(selector("totalStake()"))) {
            return abi(new Uint256(777));
        } else if (sel.equals(selector("totalJailedHB()"))) {
            return abi(new Uint256(5));
        } else if (sel.equals(selector("getValidatorInfo(address)"))) {
            // The third value is the validator's position in CURRENT times 10, so CURRENT[2] gives
            // 20.
            return abi(new Address(address), new Uint256(2), new Uint256(CURRENT.indexOf(address) * 10L), new Uint256(3),
                    new Uint256(0), new Uint256(9), new DynamicArray<>(Address.class, new Address(address), new Address(HIGHEST.get(0))));
        } else if (sel.equals(selector("getPunishValidatorsLen()"))) {
            return abi(new Uint256(punishedLen.get()));
        } else if (sel.equals(selector("punishValidators(uint256)"))) {
            return abi(new Address(PUNISHED.get(index)));
        }
        // An unknown selector throws here, as does an index past the end of a list, and the
        // handler turns either one into a JSON-RPC error reading execution reverted.
        throw new IllegalArgumentException(sel);
    }

    static Object answer(String method, JsonNode params) {
        switch (method) {
            case "eth_mining": return true;
            case "eth_coinbase": return CURRENT.get(0);
            case "net_peerCount": return "0x7";
            // eth_blockNumber and eth_getBlockByNumber both follow head; getBlockByNumber ignores
            // its parameters and always returns the head block.
            case "eth_blockNumber": return "0x" + Integer.toHexString(head.get());
            case "eth_getBlockByNumber": return block(head.get());
            // The block number is recovered from the hash parameter, so every hash handed out by
            // eth_getFilterChanges resolves to a matching block.
            case "eth_getBlockByHash": return block(new BigInteger(params.get(0).asText().substring(2), 16).longValue());
            case "eth_getBlockTransactionCountByHash":
                // Matches the n mod 5 transactions that block(n) lists.
                return "0x" + Long.toHexString(new BigInteger(params.get(0).asText().substring(2), 16).longValue() % 5);
            case "eth_newBlockFilter": return "0x1";
            // Returns a one-element list with the hash of the new head, and the atomic increment
            // gives concurrent polls distinct blocks.
            case "eth_getFilterChanges": return Arrays.asList(hash(head.incrementAndGet()));
            case "eth_call": return call(params.get(0).get("data").asText());
            default: throw new IllegalArgumentException(method);
        }
    }

    /**
     * Starts the node once for the whole test run and points ProbeUtil at it, since ProbeUtil
     * builds its client only once.
     */
    static synchronized String start() throws Exception {
        // Later calls return the URL already set, so every caller shares the same head counter and
        // punishedLen.
        if (server != null) {
            return url;
        }
        // Port 0 asks the OS for a free port, which is read back below once the server is bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            // The request id is echoed so the client can match the reply to its request.
            ObjectNode response = MAPPER.createObjectNode().put("jsonrpc", "2.0").set("id", request.get("id"));
            try {
                response.set("result", MAPPER.valueToTree(answer(request.get("method").asText(), request.get("params"))));
            } catch (RuntimeException e) {
                // Any RuntimeException from answer or call, such as an unknown method or an index
                // out of range, becomes a JSON-RPC error with code -32000, while the HTTP status
                // stays 200.
                response.set("error", MAPPER.valueToTree(Map.of("code", -32000, "message", "execution reverted")));
            }
            byte[] body = MAPPER.writeValueAsBytes(response);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The exact length can be sent because the whole body is already in memory.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL has no scheme, matching the host:port form that the agent's --node option takes.
        url = "127.0.0.1:" + server.getAddress().getPort();
        ProbeUtil.init(url);
        return url;
    }
}
