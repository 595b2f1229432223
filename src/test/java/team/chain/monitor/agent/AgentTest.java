/*
 * End-to-end test of Agent.publish: a standard MyProbe polls FakeNode while a MockProducer records
 * every record that publish sends. Each record is decoded by its leading tag byte. The test passes
 * once all five message kinds appear within 20 s, with no two records sharing a key.
 */
package team.chain.monitor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

import team.chain.monitor.message.BlockMessage;
import team.chain.monitor.message.MessageTypes;
import team.chain.monitor.message.MiningStatus;
import team.chain.monitor.message.NodeMessage;
import team.chain.monitor.message.NodeStatus;
import team.chain.monitor.message.StandardNodeMessage;
import team.chain.monitor.message.SystemContractStatus;
import team.chain.monitor.serialization.CustomSerializer;

public class AgentTest {

    @Test
    public void publishesEveryMessageKindOfAStandardProbe() throws Exception {
        MyProbe probe = new MyProbe(FakeNode.start(), "agent-host", "127.0.0.1");
        probe.setStandard(true);
        probe.startService();
        // autoComplete true completes each send at once, and history() keeps every record sent so
        // far.
        MockProducer<String, byte[]> producer = new MockProducer<>(true, new StringSerializer(), new ByteArraySerializer());

        Set<MessageTypes> seen = new HashSet<>();
        Set<String> keys = new HashSet<>();
        long deadline = System.currentTimeMillis() + 20000;
        // Each pass reads the whole history again, and the sets absorb the repeats. The 20 s
        // deadline keeps a task that never reports from hanging the test.
        while (seen.size() < 5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            Agent.publish(producer, "chain", probe);
            for (ProducerRecord<String, byte[]> record : producer.history()) {
                // Read back as the supervisor does: the tag picks the class.
                MessageTypes type = MessageTypes.fromByte(record.value()[0]);
                Class<? extends NodeMessage> clz = switch (type) {
                    case BLOCK -> BlockMessage.class;
                    case NODE_STATUS -> NodeStatus.class;
                    case MINING -> MiningStatus.class;
                    case SYSTEM_CONTRACT -> SystemContractStatus.class;
                    // default covers STANDARD_NODE, the fifth kind the loop waits for.
                    default -> StandardNodeMessage.class;
                };
                NodeMessage msg = CustomSerializer.deserialize(record.value(), clz);
                assertEquals("chain", record.topic());
                assertEquals(type, msg.getMsgType());
                // The host name given to MyProbe must come back in every message.
                assertEquals("agent-host", msg.getHostName());
                keys.add(record.key());
                seen.add(type);
            }
        }
        // Stops the probe's scheduled tasks before the asserts, so a failure does not leave them
        // running into later tests.
        probe.getService().shutdownNow();
        assertEquals(5, seen.size(), "kinds published: " + seen);
        // Every record has a key of its own.
        assertEquals(producer.history().size(), keys.size());
    }
}
