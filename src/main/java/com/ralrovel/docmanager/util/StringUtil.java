/*
 * Null-safe checks for blank strings and for strings made only of ASCII digits; an empty string is
 * not numeric.
 */
package com.ralrovel.docmanager.util;

public class StringUtil {

    // null或空白
    public static boolean isInvalid(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isValid(String str) {
        return !isInvalid(str);
    }

    // 全为数字
    public static boolean isNumeric(String str) {
        return str != null && str.matches("[0-9]+");
    }
}
