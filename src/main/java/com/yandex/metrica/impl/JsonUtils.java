package com.yandex.metrica.impl;

import android.support.annotation.NonNull;

import com.yandex.metrica.impl.attributes.RequestProto.Builder.NetworkEntry;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JsonUtils {

    // The access points as WifiManagerWrapper writes them; entries that are not objects are skipped.
    @NonNull
    public static NetworkEntry.WifiAccessPoint[] parseWifiAccessPoints(@NonNull JSONArray wifiAccessPoints) {
        List<NetworkEntry.WifiAccessPoint> result = new ArrayList<NetworkEntry.WifiAccessPoint>();
        for (int i = 0; i < wifiAccessPoints.length(); i++) {
            JSONObject object = wifiAccessPoints.optJSONObject(i);
            if (object != null) {
                NetworkEntry.WifiAccessPoint accessPoint = new NetworkEntry.WifiAccessPoint();
                accessPoint.mac = object.optString("mac");
                accessPoint.ssid = object.optString("ssid");
                accessPoint.signalStrength = object.optInt("signal_strength");
                accessPoint.isConnected = object.optBoolean("is_connected");
                result.add(accessPoint);
            }
        }
        return result.toArray(new NetworkEntry.WifiAccessPoint[result.size()]);
    }

    // The cells as DeviceInfoHolder writes them; entries that are not objects are skipped.
    @NonNull
    public static NetworkEntry.Cell[] parseCells(@NonNull JSONArray cells) {
        List<NetworkEntry.Cell> result = new ArrayList<NetworkEntry.Cell>();
        for (int i = 0; i < cells.length(); i++) {
            JSONObject object = cells.optJSONObject(i);
            if (object != null) {
                NetworkEntry.Cell cell = new NetworkEntry.Cell();
                cell.cellId = object.optInt("cell_id");
                cell.lac = object.optInt("lac");
                cell.mcc = object.optInt("mcc");
                cell.mnc = object.optInt("mnc");
                cell.signalStrength = object.optInt("signal_strength");
                result.add(cell);
            }
        }
        return result.toArray(new NetworkEntry.Cell[result.size()]);
    }
}
