/*
 * Matches a search query against text using a "contains" method on an external Match class when
 * that class loads. Otherwise it falls back to a lower-case substring test. The lookup happens
 * lazily on the first call to matches and is not repeated.
 */
package com.cysaza.pattern_archive.util;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 拼音/模糊搜索助手
 * 通过反射调用 Just Enough Characters 的 Match 类，
 * 该模组不存在时回退为普通的不区分大小写包含校验。
 */
public class PinyinSearchHelper {
    private static final boolean ENABLE_DEBUG_PRINT = false;

    private static Method containsMethod = null;
    private static boolean checked = false;

    private static void init() {
        if (checked) return;
        // The flag is set before the lookup, so a failed class load is not retried on later calls.
        checked = true;
        try {
            Class<?> matchClass = Class.forName("me.towdium.jecharacters.utils.Match");
            containsMethod = matchClass.getMethod("contains", CharSequence.class, CharSequence.class, boolean.class);
        } catch (Throwable e) {
        }
    }

    /**
     * 检测文本是否在模糊或拼音层面匹配查询字符串
     * @param text 物品名称
     * @param query 搜索关键字
     * @return 是否匹配
     */
    public static boolean matches(String text, String query) {
        // Null text, a null query or an empty query all count as a match, so an empty query keeps
        // every entry.
        if (text == null || query == null || query.isEmpty()) return true;

        init();
        if (containsMethod != null) {
            try {
                // The third argument is passed as true. If the call throws, the substring fallback
                // below is used instead.
                return (boolean) containsMethod.invoke(null, text, query, true);
            } catch (Throwable ignored) {
            }
        }

        // 缺失模组或调用失败时回退为不区分大小写的包含判定
        return text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }
}
