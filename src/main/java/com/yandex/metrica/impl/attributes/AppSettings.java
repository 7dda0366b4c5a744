package com.yandex.metrica.impl.attributes;

import java.util.List;

/**
 * The library's startup settings. They reach the library as a StartupEvent on the EventBus.
 */
public class AppSettings {
    public String deviceId;
    public String uuid;
    // Where location requests go.
    public List<String> hosts;
    // Where reports go.
    public List<String> reportHosts;
    public int sessionTimeout;
    public CollectingFlags collectingFlags = new CollectingFlags();
    public ReportingSettings reportingSettings = new ReportingSettings();

    public static class CollectingFlags {
        public boolean advertisingIdCollectingEnabled;
    }

    public static class ReportingSettings {
        public boolean eventsEnabled;
        public int dispatchPeriod;
        public int maxReportAge;
        public int sessionLimit;
    }
}
