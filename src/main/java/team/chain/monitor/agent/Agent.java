/*
 * Runs the probe agent: it parses the node address, broker list and topic from the command line,
 * builds a Kafka producer with string keys and byte-array values, and starts a MyProbe for the
 * node. It then loops forever, and each round publish drains the probe through fetchMsg and sends
 * each message as its own record. An error in one round is logged, and the next round still runs.
 */
package team.chain.monitor.agent;

import java.util.Properties;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import team.chain.monitor.message.NodeMessage;
import team.chain.monitor.serialization.CustomSerializer;

/**
 * 探针启动入口：探测一个节点，每秒把MyProbe收集的消息发送到Kafka topic
 */
public class Agent {

    private static final Logger logger = LoggerFactory.getLogger(Agent.class);

    public static void main(String[] args) {
        ArgumentParser parser = argParser();
        try {
            // parseArgs throws ArgumentParserException when a required option is missing, and the
            // handler below turns that into help or an error exit.
            Namespace res = parser.parseArgs(args);
            String node = res.getString("node");
            String brokerList = res.getString("bootstrap.servers");
            String topic = res.getString("topic");

            Properties producerConfig = new Properties();
            producerConfig.put("bootstrap.servers", brokerList);
            producerConfig.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            // The value is the type tag plus the Protostuff body made by CustomSerializer.
            producerConfig.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");

            // One producer serves every round of the loop below.
            Producer<String, byte[]> producer = new KafkaProducer<>(producerConfig);

            MyProbe probe = new MyProbe(node);
            // Read only by startService, so it must be set first.
            probe.setStandard(res.getBoolean("standard"));
            probe.startService();
            logger.info("probe {} started on node {}, topic {}", probe.getId(), node, topic);

            // The loop has no normal exit, because the inner catch logs a failed round and carries
            // on; an interrupt during the sleep is what reaches the outer catch and ends main.
            while (true) {
                try {
                    publish(producer, topic, probe);
                } catch (Exception e) {
                    logger.error("Unhandled error:", e);
                }
                // The pause is fixed rather than a rate, so a round that takes 200 ms starts the
                // next one about 1.2 s after the previous start.
                Thread.sleep(1000);
            }

        } catch (ArgumentParserException e) {
            // Running with no arguments at all prints help and exits 0. Any other parse error
            // reports the problem and exits 1.
            if (args.length == 0) {
                parser.printHelp();
                System.exit(0);
            }
            else {
                parser.handleError(e);
                System.exit(1);
            }
        } catch (Exception error) {
            logger.error("Unhandled error:", error);
        }
    }

    /**
     * 发送本轮收集到的消息，每条消息一个key
     */
    public static void publish(Producer<String, byte[]> producer, String topic, MyProbe probe) {
        // An empty batch sends nothing.
        for (NodeMessage msg : probe.fetchMsg()) {
            // The runtime class is passed, not NodeMessage, so the serializer works on the
            // concrete subtype; send is asynchronous and is not awaited, so delivery errors do not
            // surface in this loop.
            producer.send(new ProducerRecord<>(topic, probe.generateMsgKey(), CustomSerializer.serialize(msg, msg.getClass())));
        }
    }

    private static ArgumentParser argParser() {
        // defaultHelp(true) adds each option's default to the help text.
        ArgumentParser parser = ArgumentParsers.newArgumentParser("agent")
                .defaultHelp(true)
                .description("This is an agent that probes one blockchain node");

        parser.addArgument("--node")
                .action(Arguments.store())
                .required(true)
                .type(String.class)
                .metavar("NODE-URL")
                .help("JSON-RPC address of the node, such as 127.0.0.1:8545");

        // The value is read back in main under the key bootstrap.servers, the same name the
        // producer config uses.
        parser.addArgument("--bootstrap.servers")
                .action(Arguments.store())
                .required(true)
                .type(String.class)
                .metavar("BROKER-LIST")
                .help("comma separated broker list");

        parser.addArgument("--topic")
                .action(Arguments.store())
                .required(true)
                .type(String.class)
                .metavar("TOPIC")
                .help("produce messages to this topic");

        // storeTrue makes the flag default to false when absent, so getBoolean in main gets false
        // rather than null.
        parser.addArgument("--standard")
                .action(Arguments.storeTrue())
                .help("this node is the standard node");
        return parser;
    }
}
