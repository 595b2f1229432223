/*
 * Formats millisecond timestamps as text in the JVM's default time zone; for example, 0 with a
 * null pattern gives 1970-01-01 00:00:00 when that zone is UTC.
 */
package team.chain.monitor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式化工具
 */
public class DateTimeUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateTimeUtils() {
    }

    /**
     * @param millis  毫秒时间戳
     * @param pattern 格式，为null时使用yyyy-MM-dd HH:mm:ss
     */
    public static String timestampToTime(long millis, String pattern) {
        // SimpleDateFormat不是线程安全的，每次调用新建
        return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern).format(new Date(millis));
    }
}
