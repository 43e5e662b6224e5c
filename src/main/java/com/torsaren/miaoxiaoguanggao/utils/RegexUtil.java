package com.torsaren.miaoxiaoguanggao.utils;

/**
 * The number checks run on every keystroke, so a number still being typed ("12.") passes.
 */
public class RegexUtil {
    /** A mainland mobile number: 11 digits starting with 13..19. */
    public static boolean checkPhone(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /** An amount of money: digits with at most two decimals. */
    public static boolean isOnlyPointNumber(String number) {
        return number != null && number.matches("\\d+\\.?\\d{0,2}");
    }

    /** At most one decimal. */
    public static boolean isOnlyPointNumberOne(String number) {
        return number != null && number.matches("\\d+\\.?\\d?");
    }

    /** At most two decimals, as isOnlyPointNumber. */
    public static boolean isOnlyPointNumberTwo(String number) {
        return isOnlyPointNumber(number);
    }
}
