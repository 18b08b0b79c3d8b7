package com.cyteLin.notify; public enum ConversionMode { S2HK, S2T, T2S }
