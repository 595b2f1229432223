/*
 * Reads tagged byte records from one Kafka topic and routes each to the matching subject, which
 * passes it on to the listeners attached to it. main parses --env, --bootstrap.servers and --topic
 * and stores the env through Args.setEnv before any subject or listener is built. It then creates
 * a consumer, wires the subjects to their listeners once, and initialises two listeners before the
 * first poll. The first byte of each record value picks both the subject and the class to decode
 * into, and CustomSerializer.deserialize strips that byte again before decoding.
 */
package team.chain.monitor.supervisor;

import java.util.Collections;
import java.util.Properties;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import team.chain.monitor.Args;
import team.chain.monitor.exceptions.BootstrapException;
import team.chain.monitor.message.BlockMessage;
import team.chain.monitor.message.MessageTypes;
import team.chain.monitor.message.MiningStatus;
import team.chain.monitor.message.NodeStatus;
import team.chain.monitor.message.StandardNodeMessage;
import team.chain.monitor.message.SystemContractStatus;
import team.chain.monitor.serialization.CustomSerializer;
import team.chain.monitor.supervisor.listener.BlockListener;
import team.chain.monitor.supervisor.listener.ForkBlockListener;
import team.chain.monitor.supervisor.listener.NodeManagerListener;
import team.chain.monitor.supervisor.listener.SystemContractStatusListener;
import team.chain.monitor.supervisor.subject.BlockSubject;
import team.chain.monitor.supervisor.subject.MiningStatusSubject;
import team.chain.monitor.supervisor.subject.NodeStatusSubject;
import team.chain.monitor.supervisor.subject.StandardNodeSubject;
import team.chain.monitor.supervisor.subject.SystemContractStatusSubject;

public class Supervisor {

    private static final Logger logger = LoggerFactory.getLogger(Supervisor.class);

    /**
     * Exits with 0 after printing help when started with no arguments, and with 1 on any other
     * parse error or on a BootstrapException. Any other exception thrown during setup is logged
     * and main then returns. Once setup finishes, the poll loop has no exit.
     */
    public static void main(String[] args) {
        ArgumentParser parser = argParser();
        try {
            // parseArgs throws ArgumentParserException when any of the three required options is
            // missing, which sends control to the first catch below.
            Namespace res = parser.parseArgs(args);
            String env = res.getString("env");
            // Runs before the consumer, subjects and listeners are created, so code run in their
            // constructors or init calls sees the chosen env.
            Args.setEnv(env);

            String brokerList = res.getString("bootstrap.servers");
            String topic = res.getString("topic");

            Properties consumerConfig = new Properties();
            // Because the group id is fixed, instances started against the same brokers share
            // committed offsets and split the topic's partitions between them.
            consumerConfig.put("group.id", "my-group");
            consumerConfig.put("bootstrap.servers", brokerList);
            // Applies only when the group has no committed offset, for example on a first run,
            // which then replays the topic from its start.
            consumerConfig.put("auto.offset.reset", "earliest");
            // Values stay raw bytes because the type tag in the first byte must be read before the
            // class to decode into is known.
            consumerConfig.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            consumerConfig.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");


            KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(consumerConfig);
            // Subscribing to a single topic means every message kind arrives on that one topic and
            // is told apart only by its tag byte.
            consumer.subscribe(Collections.singletonList(topic));

            // 主体， 被观察者
            BlockSubject blockSubject = new BlockSubject();
            // Each subject holds the latest message of one kind and notifies the listeners
            // attached to it.
            MiningStatusSubject miningStatusSubject = new MiningStatusSubject();
            NodeStatusSubject nodeStatusSubject = new NodeStatusSubject();
            StandardNodeSubject standardNodeSubject = new StandardNodeSubject();
            SystemContractStatusSubject systemContractStatusSubject = new SystemContractStatusSubject();

            // 观察者
            BlockListener blockListener = new BlockListener();
            ForkBlockListener forkBlockListener = new ForkBlockListener();
            // nodeManagerListener is later attached to four subjects, so it receives block,
            // mining, node status and standard node messages.
            NodeManagerListener nodeManagerListener = new NodeManagerListener();
            SystemContractStatusListener systemContractStatusListener = new SystemContractStatusListener();


            // 初始化
            nodeManagerListener.init();
            systemContractStatusListener.init();

            // 创建观察者关系
            blockSubject.attach(blockListener);
            blockSubject.attach(forkBlockListener);
            blockSubject.attach(nodeManagerListener);

            miningStatusSubject.attach(nodeManagerListener);

            nodeStatusSubject.attach(nodeManagerListener);

            standardNodeSubject.attach(nodeManagerListener);

            // systemContractStatusListener is the only listener attached to
            // systemContractStatusSubject.
            systemContractStatusSubject.attach(systemContractStatusListener);

            // Runs until the process is killed. The inner catches keep a single failing record or
            // poll from stopping consumption.
            while (true) {
                try {
                    // Waits up to 500 ms for records; an empty batch skips the for loop and polls
                    // again.
                    ConsumerRecords<String, byte[]> records = consumer.poll(500);
                    for (ConsumerRecord<String, byte[]> record : records) {
                        try {
                            // The tag written by CustomSerializer.serialize sits at index 0. An
                            // empty value throws here and is logged by the catch below it, and
                            // the rest of the batch still goes on.
                            switch (MessageTypes.fromByte(record.value()[0])) {
                                case BLOCK:{
                                    // The full record value, tag byte included, is passed in
                                    // because deserialize drops byte 0 itself before decoding.
                                    BlockMessage blockMessage = CustomSerializer.deserialize(record.value(), BlockMessage.class);
                                    blockSubject.updateBlockStatus(blockMessage);
                                    break;
                                }
                                case NODE_STATUS:{
                                    NodeStatus nodeStatus = CustomSerializer.deserialize(record.value(), NodeStatus.class);
                                    nodeStatusSubject.updateNodeStatus(nodeStatus);
                                    break;
                                }
                                case MINING:{
                                    MiningStatus miningStatus = CustomSerializer.deserialize(record.value(), MiningStatus.class);
                                    miningStatusSubject.updateMiningStatus(miningStatus);
                                    break;
                                }
                                case SYSTEM_CONTRACT:{
                                    SystemContractStatus systemContractStatus = CustomSerializer.deserialize(record.value(), SystemContractStatus.class);
                                    systemContractStatusSubject.updateSystemContractStatus(systemContractStatus);
                                    break;
                                }
                                case STANDARD_NODE:{
                                    StandardNodeMessage standardNodeMessage = CustomSerializer.deserialize(record.value(), StandardNodeMessage.class);
                                    standardNodeSubject.updateStandardNode(standardNodeMessage);
                                    break;
                                }
                                // Tags with no case here get only a warning, and the record is
                                // still committed below.
                                default:
                                    logger.warn("undefined message type");
                                    break;
                            }
                        } catch (Exception e) {
                            // The record is logged and then committed like any other, so a record
                            // that fails to decode or to be handled is not read again.
                            logger.error("Unhandled error:", e);
                        }
                        // Commits up to this record only, so a stop halfway leaves the rest of
                        // the batch to be read again.
                        consumer.commitSync(Collections.singletonMap(new TopicPartition(record.topic(), record.partition()),
                                new OffsetAndMetadata(record.offset() + 1)));
                    }
                } catch (Exception e) {
                    // Catches failures from poll or from the commit, logs them, and lets the loop
                    // poll again.
                    logger.error("Unhandled error:", e);
                }
            }

        } catch (ArgumentParserException e) {
            // Calling with no arguments at all is taken as a request for help rather than an
            // error, so it exits with 0.
            if (args.length == 0) {
                parser.printHelp();
                System.exit(0);
            }
            else {
                // handleError prints the parse error to the user before exiting with 1.
                parser.handleError(e);
                System.exit(1);
            }
        } catch (BootstrapException bootstrapException) {
            // Only the message is printed, to standard output, with no stack trace.
            System.out.println(bootstrapException.getMessage());
            System.exit(1);
        } catch (Exception error) {
            // Any other failure during setup is logged here and main then returns.
            logger.error("Unhandled error:", error);
        }
    }

    /**
     * All three options are required, and each is stored as a plain string under its own option
     * name, which main reads back from the Namespace.
     */
    private static ArgumentParser argParser() {
        ArgumentParser parser = ArgumentParsers.newArgumentParser("supervisor")
                .defaultHelp(true)
                .description("This is an supervisor for the blockchain nodes");

        parser.addArgument("--env")
                .action(Arguments.store())
                .required(true)
                .type(String.class)
                .metavar("ENV")
                .help("you should choose from main|test|devnet");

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
        return parser;
    }

}
