/*
 * Tests LocationCoordinator with Robolectric's location, wifi and telephony shadows, using a local
 * MetricsServer as the only host. The coordinator puts location fixes into LocationStorage and
 * network snapshots into StatusStorage, both taken from AppComponentHolder. sendRequests posts
 * them to the server's /location path once the record count or flush interval in SessionConfig is
 * reached, and deletes them when the server accepts. Fixes are fed through the shadow
 * LocationManager, then the main looper is idled. Two more tests cover LocationRecordParser and
 * key order in the stores.
 */
package com.yandex.metrica.impl.attributes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.MetricsServer;

@RunWith(RobolectricTestRunner.class)
public class LocationCoordinatorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * The holder's stores are shared by the coordinator and the assertions, so both see the same
     * records.
     */
    private final AppComponentHolder holder = AppComponentHolder.getInstance(app);
    private final LocationStorage locations = holder.getLocationStorage();
    private final StatusStorage networks = holder.getStatusStorage();
    private final AppSettings settings = new AppSettings();
    private MetricsServer server;

    @Before
    public void setUp() throws Exception {
        server = new MetricsServer();
        settings.deviceId = "device";
        settings.uuid = "uuid";
        // This is the only host. One test sets it to null to block sending.
        settings.hosts = Collections.singletonList(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Records never age past the flush interval, so only the count flushes.
    private static SessionConfig flushAt(int records) {
        return new SessionConfig(SessionConfig.CollectionMode.FOREGROUND, records, Long.MAX_VALUE, 100);
    }

    private LocationCoordinator coordinator(SessionConfig session) {
        return new LocationCoordinator(app, settings, Looper.getMainLooper(), session, locations, networks);
    }

    private static Location fix(String provider, long time) {
        Location location = new Location(provider);
        location.setTime(time);
        // Elapsed realtime is derived from the time, for example 1000 ms becomes 1,000,000,000 ns.
        location.setElapsedRealtimeNanos(time * 1000000);
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        // An accuracy of 12.6 arrives in the sent message as 13.
        location.setAccuracy(12.6f);
        return location;
    }

    private void receive(Location location) {
        shadowOf(locationManager).simulateLocation(location);
        // Idling the main looper runs the listener callbacks posted there before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A last-known fix, two access points (one connected) and a GSM cell around.
    private void deviceReports() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 500));
        // The SSIDs carry quotes, which the parsed network record no longer has.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                new WifiScanResultBuilder().setBssid("00:11:22:33:44:55").setSsid("\"home\"").setRssi(-40).build(),
                new WifiScanResultBuilder().setBssid("66:77:88:99:aa:bb").setSsid("\"cafe\"").setRssi(-70).build()));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(
                Collections.<CellInfo>singletonList(CellInfoGsmBuilder.newBuilder().setCellIdentity(
                        CellIdentityGsmBuilder.newBuilder().setCid(1234).setLac(56).setMcc("250").setMnc("1").build())
                        .build()));
    }

    @Test
    public void listeningStoresEachPassiveFixWithThePermission() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 500));
        LocationCoordinator coordinator = coordinator(flushAt(100));
        // Without the location permission, this listening start stores nothing and leaves no
        // last-known fix.
        coordinator.startListening();
        receive(fix(LocationManager.GPS_PROVIDER, 1000));
        assertEquals(0, locations.getRecordsCount());
        assertNull(coordinator.getLastKnownLocation());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the grant, listening is started again so fixes are taken.
        coordinator.startListening();
        receive(fix(LocationManager.GPS_PROVIDER, 1000));
        receive(fix(LocationManager.GPS_PROVIDER, 2000));
        // No newer than the provider's last fix: dropped.
        receive(fix(LocationManager.GPS_PROVIDER, 1500));
        // The fixes at 1000 and 2000 are stored. The 1500 fix is not.
        assertEquals(2, locations.getRecordsCount());
        assertEquals(2000, coordinator.getLastLocation().getTime());
    }

    @Test
    public void startAllStoresTheLastKnownFixAndTheNetworksAround() throws Exception {
        deviceReports();
        LocationCoordinator coordinator = coordinator(flushAt(100));
        // startAll takes the last-known fix at 500 and one snapshot of the networks around.
        coordinator.startAll();

        assertEquals(500, coordinator.getLastKnownLocation().getTime());
        assertEquals(500, coordinator.getLastLocation().getTime());
        // The one stored location record has key 500, the fix's time.
        assertEquals(Collections.singleton(500L), locations.readRecords(10).keySet());
        Map.Entry<Long, String> stored = networks.readRecords(10).entrySet().iterator().next();
        // The stored JSON is parsed back. "\"home\"" becomes home and the MCC string "250" becomes
        // the number 250.
        NetworkRecord network = new LocationRecordParser(app).parseNetwork(stored.getKey(), stored.getValue());
        assertEquals(2, network.getWifiAccessPoints().length());
        assertEquals("home", network.getWifiAccessPoints().getJSONObject(0).getString("ssid"));
        assertEquals(1234, network.getCells().getJSONObject(0).getInt("cell_id"));
        assertEquals(250, network.getCells().getJSONObject(0).getInt("mcc"));
    }

    @Test
    public void sendingPastTheThresholdDeliversAndDeletesTheRecords() throws Exception {
        deviceReports();
        LocationCoordinator coordinator = coordinator(flushAt(100));
        coordinator.startAll();
        coordinator.startListening();
        // A network fix at 1000 gives two location records: GPS at 500 and network at 1000.
        receive(fix(LocationManager.NETWORK_PROVIDER, 1000));

        // Lowering the count threshold to 2 makes the two stored records enough to send.
        coordinator.updateSettings(settings, flushAt(2));
        coordinator.sendRequests();
        List<MetricsServer.Received> received = server.getReceived();
        assertEquals(1, received.size());
        assertEquals("/location", received.get(0).path);
        // The first request carries request_id=0.
        assertTrue(received.get(0).query.contains("request_id=0"));
        assertTrue(received.get(0).query.contains("deviceid=device"));
        RequestProto.Builder message = received.get(0).location();
        assertEquals(2, message.locations.length);
        assertEquals(500, message.locations[0].time);
        // Provider codes are 1 for GPS and 2 for network, as this message shows.
        assertEquals(1, message.locations[0].provider);
        assertEquals(13, message.locations[0].accuracy);
        assertEquals(2, message.locations[1].provider);
        assertEquals(1, message.networks.length);
        assertEquals("home", message.networks[0].wifiAccessPoints[0].ssid);
        assertEquals(1234, message.networks[0].cells[0].cellId);
        // Once the server accepts, both stores are emptied.
        assertEquals(0, locations.getRecordsCount());
        assertEquals(0, networks.getRecordsCount());

        // The second fix reaches the threshold and is sent at once: refused, the records stay.
        server.failNext(1, 500);
        receive(fix(LocationManager.NETWORK_PROVIDER, 2000));
        // The fix at 3000 brings the count to 2 and sends at once. The 500 refusal leaves both
        // records stored.
        receive(fix(LocationManager.NETWORK_PROVIDER, 3000));
        assertEquals(2, locations.getRecordsCount());
        coordinator.sendRequests();
        assertEquals(0, locations.getRecordsCount());
        // The refused attempt sits between the two accepted requests, and the ids go from 0 to 2.
        assertTrue(server.getReceived().get(1).query.contains("request_id=2"));
    }

    @Test
    public void nothingIsSentBelowTheThresholdOrWithoutHosts() {
        deviceReports();
        LocationCoordinator coordinator = coordinator(flushAt(3));
        coordinator.startAll();
        // One record is below the threshold of 3, so nothing is sent.
        coordinator.sendRequests();
        assertEquals(1, locations.getRecordsCount());

        settings.hosts = null;
        coordinator.updateSettings(settings, flushAt(1));
        // Even with the threshold at 1, having no hosts sends nothing and keeps both stores.
        coordinator.sendRequests();
        assertEquals(0, server.getReceived().size());
        assertEquals(1, locations.getRecordsCount());
        assertEquals(1, networks.getRecordsCount());
    }

    @Test
    public void aFreshStoreIsSentOnlyOnceTheFlushIntervalHasPassed() throws Exception {
        deviceReports();
        LocationCoordinator coordinator = coordinator(
                new SessionConfig(SessionConfig.CollectionMode.FOREGROUND, 10, 2000, 100));
        coordinator.startListening();
        receive(fix(LocationManager.NETWORK_PROVIDER, 1000));
        // One fresh record is below the count of 10 and younger than 2000 ms, so nothing is sent.
        coordinator.sendRequests();
        assertEquals(0, server.getReceived().size());

        Thread.sleep(2100);
        // After 2.1 seconds the 2000 ms interval has passed, and the single record goes out.
        coordinator.sendRequests();
        assertEquals(1, server.getReceived().size());
        assertEquals(0, locations.getRecordsCount());
    }

    @Test
    public void storesReadTheSmallestKeysFirstAndDeleteUpToAKey() {
        locations.insert(3, "c");
        locations.insert(1, "a");
        locations.insert(2, "b");
        // Inserting key 2 again replaces its value, so b2 is what gets read.
        locations.insert(2, "b2");
        assertTrue(locations.getLastInsertTime() > 0);
        // readRecords(2) returns the two smallest keys in ascending order, whatever the insert
        // order.
        assertEquals(Arrays.asList(1L, 2L), new ArrayList<Long>(locations.readRecords(2).keySet()));
        assertEquals("b2", locations.readRecords(2).get(2L));

        // Keys up to and including 2 are removed, leaving only 3.
        locations.deleteUpTo(2);
        assertEquals(Collections.singleton(3L), locations.readRecords(10).keySet());
        // Location inserts do not touch the separate network store.
        assertEquals(0, networks.getRecordsCount());
    }

    @Test
    public void parserRejectsWhatItCannotWriteOrRead() {
        LocationRecordParser parser = new LocationRecordParser(app);
        Location unwritable = fix(LocationManager.GPS_PROVIDER, 1000);
        // A NaN latitude can't be written, so toJson returns null.
        unwritable.setLatitude(Double.NaN);
        assertNull(parser.toJson(new LocationWrapper(SessionConfig.CollectionMode.BACKGROUND, 5, unwritable)));
        assertNull(parser.parseLocation(1L, "{\"time\": 1}"));
        // A JSON with only a time and a non-JSON string both parse to null.
        assertNull(parser.parseNetwork(1L, "not json"));

        LocationWrapper read = parser.parseLocation(7L, parser.toJson(
                new LocationWrapper(SessionConfig.CollectionMode.BACKGROUND, 5, fix(LocationManager.GPS_PROVIDER, 1000))));
        // The id comes from the key passed to parseLocation (7), not from the JSON. Mode, receive
        // timestamp and latitude survive the round trip.
        assertEquals(Long.valueOf(7), read.getIncrementalId());
        assertEquals(SessionConfig.CollectionMode.BACKGROUND, read.collectionMode);
        assertEquals(5, read.getReceiveTimestamp());
        assertEquals(55.75, read.getLocation().getLatitude(), 0);
    }
}
