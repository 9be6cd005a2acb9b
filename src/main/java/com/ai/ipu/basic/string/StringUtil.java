/*
 * Joins two string arrays into a new array.
 */
package com.ai.ipu.basic.string;

/**
 * 字符串工具
 * 
 */
public class StringUtil {
    /**
     * 合并字符串数组
     * 
     * @param first
     *            前一个数组
     * @param second
     *            后一个数组
     * @return 新数组，先是first的元素，再是second的元素
     */
    public static String[] mergeStringArray(String[] first, String[] second) {
        String[] merged = new String[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        // The second array starts at index first.length: lengths 2 and 3 give five slots, with
        // second's elements at indexes 2 to 4.
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }
}
