/*
 * Makes a deep copy by serializing and then deserializing the object, so every object it reaches
 * must be Serializable.
 */
package team.chain.monitor.utils;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * 深拷贝工具，监听者处理的是消息的拷贝而不是主体持有的对象
 */
public class CloneUtils {

    private CloneUtils() {
    }

    public static <T extends Serializable> T clone(T obj) {
        return SerializationUtils.clone(obj);
    }
}
