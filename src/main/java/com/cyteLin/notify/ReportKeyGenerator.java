/*
 * Maps a report type string to its spoken Chinese name by cutting off the suffix after the last
 * underscore and switching on the rest.
 */
package com.cyteLin.notify;

/**
 * Spoken names of user report types. A report type is sent as "&lt;key&gt;_0N" (e.g. "police_01",
 * built in _TrafficReport2Activity from REPORT_TYPE plus the detail suffix); the key alone is
 * accepted too.
 */
public class ReportKeyGenerator {

    /**
     * The Chinese name of the report's type, as the report screen titles it ("accident_02" gives
     * "交通意外"); "報告" for an unknown or null type.
     */
    public static String generate(String reportType) {
        if (reportType == null) {
            return "報告";
        }
        int cut = reportType.lastIndexOf('_');
        // cut > 0 stops a leading underscore from yielding an empty key. "speedTrap" has no
        // underscore and stays whole, "a_b_01" becomes "a_b", and "_01" stays "_01", which falls
        // to the default.
        String key = cut > 0 ? reportType.substring(0, cut) : reportType;
        switch (key) {
            case "speedTrap":  return "雷達測速";   // _report_type06
            case "police":     return "違例泊車";   // _report_type02
            case "accident":   return "交通意外";   // _report_type03
            case "congestion": return "交通擠塞";   // _report_type01
            case "danger":     return "道路危險";   // _report_type04
            case "roadblock":  return "道路封閉";   // _report_type05
            default:           return "報告";
        }
    }
}
