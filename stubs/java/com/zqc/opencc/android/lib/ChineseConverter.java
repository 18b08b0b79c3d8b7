// Stand-in for OpenCC for Android (not served): hands on to opencc4j. opencc4j has no Hong Kong
// variant table, so S2HK gives standard traditional characters, as S2T does.
package com.zqc.opencc.android.lib;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

public final class ChineseConverter {

    private ChineseConverter() {
    }

    /** Converts {@code text}; null stays null. */
    public static String convert(String text, ConversionType mode, Context context) {
        if (text == null) {
            return null;
        }
        switch (mode) {
            case T2S:
                return ZhConverterUtil.toSimple(text);
            case S2T:
            case S2HK:
            default:
                return ZhConverterUtil.toTraditional(text);
        }
    }
}
