/*
 * Checks that every message type survives CustomSerializer unchanged. Each message is built with
 * its fields set, passed through roundTrip, and compared with the copy by class, toString, host
 * name and IP. roundTrip also asserts that the leading tag byte decodes through MessageTypes to
 * the message's own type. A few fields are then checked by value, including the validator status
 * inside the nested system contract message.
 */
package team.chain.monitor.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.web3j.tuples.generated.Tuple7;

import team.chain.monitor.message.BlockMessage;
import team.chain.monitor.message.MessageTypes;
import team.chain.monitor.message.MiningStatus;
import team.chain.monitor.message.NodeMessage;
import team.chain.monitor.message.NodeStatus;
import team.chain.monitor.message.PunishContractStatus;
import team.chain.monitor.message.StandardNodeMessage;
import team.chain.monitor.message.SystemContractStatus;
import team.chain.monitor.message.ValidatorsContractStatus;

public class CustomSerializerTest {

    /**
     * Serializes as the agent does and reads back as the supervisor does, after checking the tag.
     */
    static NodeMessage roundTrip(NodeMessage msg) {
        byte[] data = CustomSerializer.serialize(msg, msg.getClass());
        // The tag is read from the first byte only, before any body is decoded. A tag that does
        // not match getMsgType fails here.
        MessageTypes type = MessageTypes.fromByte(data[0]);
        assertEquals(msg.getMsgType(), type);
        // The class that was used to serialize is also passed to deserialize.
        return CustomSerializer.deserialize(data, msg.getClass());
    }

    @Test
    public void eachMessageTypeSurvivesTheRoundTrip() {
        BlockMessage block = new BlockMessage();
        block.setHash("0xb2");
        block.setParentHash("0xb1");
        block.setMiner("0xm");
        block.setNumber(BigInteger.valueOf(12));
        block.setDifficulty(BigInteger.ONE);
        block.setExtraData("0x00");
        block.setGasUsed(BigInteger.TEN);
        block.setGasLimit(BigInteger.valueOf(30000000));
        block.setTransactionCount(200);
        block.setTimestamp(1700000000L);

        NodeStatus nodeStatus = new NodeStatus();
        nodeStatus.setMachineTime(123);
        nodeStatus.setNetPeerCount(BigInteger.valueOf(4));
        nodeStatus.setRpcDelay(8);
        nodeStatus.setRpcAlive(true);

        MiningStatus mining = new MiningStatus();
        mining.setMining(true);
        mining.setCoinbase("0xc");

        StandardNodeMessage standard = new StandardNodeMessage();
        standard.setHeight(BigInteger.valueOf(99));
        standard.setHash("0xs");
        standard.setParentHash("0xp");
        standard.setDifficulty(BigInteger.valueOf(2));

        ValidatorsContractStatus validators = new ValidatorsContractStatus();
        validators.setCurrentValidatorSet(Arrays.asList("0xa", "0xb"));
        validators.setHighestValidatorsSet(Arrays.asList("0xb", "0xc"));
        // At 10^23 this stake is larger than a long can hold, so it tests BigInteger encoding
        // beyond 64 bits.
        validators.setTotalStake(new BigInteger("100000000000000000000000"));
        validators.setTotalJailedHB(BigInteger.ZERO);
        // The validator is built from a Tuple7 whose second element is 4; the last assertion
        // checks that this status still reads as Jailed after the round trip.
        validators.getValidatorInfo().put("0xa", new ValidatorsContractStatus.Validator(new Tuple7<>("0xf",
                BigInteger.valueOf(4), BigInteger.TEN, BigInteger.ONE, BigInteger.ZERO, BigInteger.valueOf(7), Arrays.asList("0xs1", "0xs2"))));
        PunishContractStatus punish = new PunishContractStatus();
        punish.setPunishedValidators(new ArrayList<>(List.of("0xb")));
        SystemContractStatus system = new SystemContractStatus();
        system.setValidatorsContractStatus(validators);
        system.setPunishContractStatus(punish);

        // One loop covers all five message types, including the system message with its nested
        // validators and punish parts.
        for (NodeMessage msg : Arrays.asList(block, nodeStatus, mining, standard, system)) {
            NodeMessage copy = roundTrip(msg);
            assertEquals(msg.getClass(), copy.getClass());
            // Comparing toString covers every field that toString prints in a single assertion.
            assertEquals(msg.toString(), copy.toString());
            assertEquals(msg.getHostName(), copy.getHostName());
            assertEquals(msg.getIP(), copy.getIP());
        }
        // These two fields are checked by value as well as through the string comparison.
        NodeStatus statusCopy = (NodeStatus) roundTrip(nodeStatus);
        assertEquals(8, statusCopy.getRpcDelay());
        assertTrue(statusCopy.isRpcAlive());
        // The nested validator map is reached through the copy, so this asserts on the
        // deserialized entry rather than the original.
        Map<String, ValidatorsContractStatus.Validator> info = ((SystemContractStatus) roundTrip(system))
                .getValidatorsContractStatus().getValidatorInfo();
        assertTrue(info.get("0xa").toString().contains("status=Jailed"));
    }
}
