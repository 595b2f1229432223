/*
 * Turns an object into Protostuff bytes and back. Both directions must use the same class, because
 * the bytes carry field numbers but no type name.
 */
package team.chain.monitor.serialization;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

/**
 * Protostuff序列化工具，schema由运行时根据类生成并缓存
 */
public class ProtostuffUtil {

    private ProtostuffUtil() {
    }

    public static <T> byte[] serializer(T obj, Class<T> clz) {
        Schema<T> schema = RuntimeSchema.getSchema(clz);
        // A new buffer on every call lets several threads serialize at once; clear in finally
        // resets it even if writing throws.
        LinkedBuffer buffer = LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE);
        try {
            return ProtostuffIOUtil.toByteArray(obj, schema, buffer);
        } finally {
            buffer.clear();
        }
    }

    public static <T> T deserializer(byte[] data, Class<T> clz) {
        Schema<T> schema = RuntimeSchema.getSchema(clz);
        T obj = schema.newMessage();
        ProtostuffIOUtil.mergeFrom(data, obj, schema);
        return obj;
    }
}
