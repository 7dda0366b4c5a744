package com.yandex.metrica.impl.attributes;

import java.util.List;

/**
 * The library's startup settings.
 */
public class AppSettings {

    public static class CollectingFlags {
        public boolean advertisingIdCollectingEnabled;
    }

    public static class ReportingSettings {
        public boolean eventsEnabled;
        public int dispatchPeriod;
        public int maxReportAge;
        public int sessionLimit;
    }

    public String deviceId;
    public String uuid;
    /**
     * Where location requests go.
     */
    public List<String> hosts;
    /**
     * Where reports go.
     */
    public List<String> reportHosts;
    public int sessionTimeout;
    public CollectingFlags collectingFlags = new CollectingFlags();
    public ReportingSettings reportingSettings = new ReportingSettings();
}
