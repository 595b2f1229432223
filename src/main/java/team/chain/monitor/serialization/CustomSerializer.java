package team.chain.monitor.serialization;

import java.util.Arrays;
import java.util.Objects;

import team.chain.monitor.message.MessageTypes;

/**
 * Wire format shared with the consumer: one type tag byte from MessageTypes, then the Protostuff
 * body of the object.
 */
public class CustomSerializer {
    /**
     *  序列化 实体类对象
     *  添加标签位一个字节
     * @param obj 要序列化的实体类对象
     * @param clz
     * @param <T> 泛型
     * @return 最终序列化数据
     */
    public static <T> byte[] serialize(T obj, Class clz) {
        // 序列化数据
        byte[] data = ProtostuffUtil.serializer(obj, clz);
        // 在最前面添加类型标记
        return bytesAddPrefix(data, MessageTypes.fromClz(clz));
    }

    /***
     * 反序列化byte字节，转换为实体类对象
     * @param data 要反序列化的 byte字节
     * @param clz 要反序列化为实体类的类型
     * @param <T>
     */
    public static <T> T deserialize(byte[] data, Class<T> clz) {
        // A null class returns null without reading data. The tag byte is skipped, not checked
        // against clz. Empty data makes copyOfRange throw, since from 1 exceeds to 0.
        if(!Objects.isNull(clz)){
            // 切去标签位
            byte[] realData = Arrays.copyOfRange(data,1, data.length);
            return ProtostuffUtil.deserializer(realData, clz);
        }
        return null;
    }

    /**
     * 原bytes字节数组添加前缀type的字节数组
     * @param original  原bytes字节数组
     * @param type
     * @return
     */
    public static byte[] bytesAddPrefix(byte[] original, byte type){
        // One extra leading slot for the tag, e.g. a 3-byte body becomes 4 bytes with the tag at
        // index 0.
        byte[] prefix = new byte[1 + original.length];
        System.arraycopy(original,0,prefix,1,original.length);
        prefix[0] = type;
        return prefix;
    }
}
