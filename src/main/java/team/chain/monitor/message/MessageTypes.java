/*
 * Maps message categories to the byte codes stored in msgType and to their message classes. A
 * static block fills two lookup tables, so that fromByte and fromClz can resolve codes in both
 * directions.
 */
package team.chain.monitor.message;

import java.util.HashMap;
import java.util.Map;

public enum MessageTypes {
    FIRST(0, null), BLOCK(1, BlockMessage.class),NODE_STATUS(2, NodeStatus.class),
    MINING(3, MiningStatus.class), SYSTEM_CONTRACT(4, SystemContractStatus.class),
    STANDARD_NODE(5, StandardNodeMessage.class);

    private static final Map<Integer, MessageTypes> intToTypeMap = new HashMap<Integer, MessageTypes >();
    public static final Map<Class, Integer> clzToIntMap = new HashMap<>();

    static {
        for (MessageTypes type : MessageTypes.values()) {
            intToTypeMap.put(type.type, type);
            // FIRST has a null class, so clzToIntMap gains a null key mapped to 0.
            clzToIntMap.put(type.clz,type.type);
        }
    }


    public static MessageTypes fromByte(byte i) {
        return intToTypeMap.get((int) i);
    }

    public static byte fromClz(Class clz){
        // Throws NullPointerException for any class not in the table, because get returns null and
        // byteValue is then called on it.
        return clzToIntMap.get(clz).byteValue();
    }

    private final int type;
    private final Class clz;

    private MessageTypes(int i, Class clz) {
        type = i;
        this.clz = clz;
    }

    public byte asByte() {
        // The narrowing cast is lossless for the defined codes, 0 to 5.
        return (byte) type;
    }
}
