// Stand-in for OpenCC for Android's conversion types (not served).
package com.zqc.opencc.android.lib; public enum ConversionType { S2HK, S2T, T2S }
