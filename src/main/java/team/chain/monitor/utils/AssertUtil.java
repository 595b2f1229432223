package team.chain.monitor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import team.chain.monitor.constants.ResultCode;
import team.chain.monitor.exceptions.BaseException;

/**
 * 类 {@code AssertUtil} 代表断言逻辑
 */
public class AssertUtil {

    /**
     * This always throws with ResultCode.FAIL and never returns normally.
     */
    public static void throwException(String cause) throws BaseException {
        throw new BaseException(ResultCode.FAIL, cause);
    }

    public static void throwException(String detailCode, String cause) throws BaseException {
        throw new BaseException(detailCode, cause);
    }

    /**
     * 检查表达式是否为 {@code true}
     *
     * @param expression 被检查的表达式
     * @param cause      异常消息
     */
    public static void isTrue(boolean expression, String cause) {
        if (!expression) {
            throw new BaseException(ResultCode.FAIL, cause);
        }
    }

    /**
     * 检查表达式是否为 {@code false}
     *
     * @param expression 被检查的表达式
     * @param cause      异常消息
     */
    public static void isFalse(boolean expression, String cause) {
        if (expression) {
            throw new BaseException(ResultCode.FAIL, cause);
        }
    }

    /**
     * 保证被检查对象为 {@code null}
     *
     * @param object 被检查的对象
     * @param cause  异常消息
     * @throws BaseException 当对象不为 {@code null} 时抛出此异常
     */
    public static void isNull(Object object, String cause) throws BaseException {
        if (object != null) {
            throw new BaseException(ResultCode.FAIL, cause);
        }
    }

    /**
     * 保证被检查对象不为 {@code null}
     *
     * @param object 被检查的对象
     * @param cause  异常消息
     * @throws BaseException 当对象为 {@code null} 时抛出此异常
     */
    public static void notNull(Object object, String cause) throws BaseException {
        if (object == null) {
            throw new BaseException(ResultCode.FAIL, cause);
        }
    }

    /**
     * 保证被检查字符串为空
     *
     * @param text  被检查字符串
     * @param cause 异常信息
     * @throws BaseException 当字符串不为空时抛出此异常
     */
    public static void isEmpty(String text, String cause) throws BaseException {
        // Null also fails here, so only an empty string passes.
        if (text == null || !text.isEmpty()) {
            throw new BaseException(ResultCode.FAIL, cause);
        }
    }

    /**
     * 保证被检查字符串不为空
     *
     * @param text  被检查字符串
     * @param cause 异常信息
     * @throws BaseException 当字符串为空时抛出此异常
     */
    public static void notEmpty(String text, String cause) throws BaseException {
        if (text == null || text.isEmpty()) {
            throw new BaseException(ResultCode.FAIL, cause);
        }
    }

    /**
     * 保证目标对象在集合中
     *
     * @param list   被检查的对象集合
     * @param target 被检查的目标对象
     * @param cause  异常信息
     * @throws BaseException 当目标对象不在集合中时抛出此异常
     */
    public static void in(Object[] list, Object target, String cause) throws BaseException {
        boolean isIn = false;
        for (Object obj : list) {
            // equals is called on each element, so a null element or a null list throws
            // NullPointerException instead of BaseException.
            if (obj.equals(target)) {
                isIn = true;
                break;
            }
        }
        if (!isIn) {
            throw new BaseException(ResultCode.FAIL, cause);
        }
    }

    /**
     * 检查给定集合不包含 {@code null} 元素
     *
     * @param array 被检查的数组
     * @param cause 异常信息
     * @throws BaseException 当在数组中找到 {@code null} 元素时抛出异常
     */
    public static void noNullElements(Object[] array, String cause) throws BaseException {
        // A null array passes; only null elements inside a non-null array fail.
        if (array != null) {
            for (Object element : array) {
                if (element == null) {
                    throw new BaseException(ResultCode.FAIL, cause);
                }
            }
        }
    }

    /**
     * 检查给定数字为空值或不小于-1
     *
     * @param number 数字
     * @param cause  异常信息
     */
    public static void nullOrGtMinusOne(Number number, String cause) {
        if (number != null) {
            // The value goes through intValue first, so fractions are truncated. For example, -1.5
            // becomes -1 and passes, and -1 itself is allowed.
            if (number.intValue() < -1) {
                throw new BaseException(ResultCode.FAIL, cause);
            }
        }
    }

    /**
     * 检查给定数字大于0
     *
     * @param number 数字
     * @param cause  异常信息
     */
    public static void GtZero(Number number, String cause) {
        // Fractions are truncated before the check, so 0.5 fails and 1.9 passes.
        if (number == null || number.intValue() < 1) {
            throw new BaseException(ResultCode.FAIL, cause);
        }
    }

    /**
     * 检查给定字符串是否为yyyy-MM-dd格式的日期
     *
     * @param dateStr 日期字符串
     * @param cause   异常信息
     */
    public static void isSimpleDateFormat(String dateStr, String cause) {
        // parse accepts text that merely starts with a valid date, so the length check of 10 is
        // what rejects longer or shorter input; leniency is off, so month 13 or day 40 fails.
        if (dateStr == null || "null".equals(dateStr.toLowerCase()) || dateStr.length() != 10) {
            throw new BaseException(ResultCode.FAIL, cause);
        }

        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(dateStr);
        } catch (ParseException e) {
            throw new BaseException(ResultCode.FAIL, cause);
        }
    }

}
