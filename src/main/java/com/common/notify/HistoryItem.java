/*
 * Keeps the three strings exactly as given, so third may be null as well as empty; HistoryAdapter
 * hides the third line in both cases.
 */
package com.common.notify;

/**
 * One payment-history row: two lines of text from the api_orderHistory reply and an optional
 * third (empty when not given).
 */
public class HistoryItem {

    private final String line1;
    private final String line2;
    private final String third;

    public HistoryItem(String line1, String line2, String third) {
        this.line1 = line1;
        this.line2 = line2;
        this.third = third;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getThird() {
        return third;
    }
}
