/*
 * Reads neighbouring cell details from TelephonyManager and turns each GSM, WCDMA or LTE cell into
 * a JSON object with fixed keys. One static instance is kept and rebuilt whenever a caller passes
 * a context with a different application context. getCells queries the service afresh on each
 * call, with nothing cached. A missing service, no cells, a missing permission or a JSON error all
 * give null rather than an exception.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * What the device's telephony service reports about the cells around.
 */
public class DeviceInfoHolder {

    /**
     * Read and replaced only inside the synchronized getInstance, under the class lock.
     */
    private static DeviceInfoHolder instance;

    @NonNull
    private final Context context;

    private DeviceInfoHolder(@NonNull Context context) {
        this.context = context;
    }

    // One holder per application context.
    @NonNull
    public static synchronized DeviceInfoHolder getInstance(@NonNull Context context) {
        // Normalised first, so an activity and its application map to the same holder and no
        // activity is held.
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new DeviceInfoHolder(applicationContext);
        }
        return instance;
    }

    // GSM, WCDMA and LTE cells as {cell_id, lac, mcc, mnc, signal_strength}; null when the
    // service reports none or refuses.
    @Nullable
    @SuppressWarnings({"MissingPermission", "deprecation"})
    public JSONArray getCells() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // A null or empty list gives null, but a non-empty list holding only other cell kinds
            // gives an empty array.
            List<CellInfo> cells = telephony == null ? null : telephony.getAllCellInfo();
            if (cells == null || cells.isEmpty()) {
                return null;
            }
            JSONArray result = new JSONArray();
            for (CellInfo cell : cells) {
                // Cell kinds other than these three, such as CDMA, are skipped.
                if (cell instanceof CellInfoGsm) {
                    CellInfoGsm gsm = (CellInfoGsm) cell;
                    result.put(toJson(gsm.getCellIdentity().getCid(), gsm.getCellIdentity().getLac(),
                            gsm.getCellIdentity().getMcc(), gsm.getCellIdentity().getMnc(),
                            gsm.getCellSignalStrength().getDbm()));
                } else if (cell instanceof CellInfoWcdma) {
                    CellInfoWcdma wcdma = (CellInfoWcdma) cell;
                    result.put(toJson(wcdma.getCellIdentity().getCid(), wcdma.getCellIdentity().getLac(),
                            wcdma.getCellIdentity().getMcc(), wcdma.getCellIdentity().getMnc(),
                            wcdma.getCellSignalStrength().getDbm()));
                } else if (cell instanceof CellInfoLte) {
                    CellInfoLte lte = (CellInfoLte) cell;
                    // LTE has no CID or LAC, so its cell identity and tracking area code fill
                    // those two slots.
                    result.put(toJson(lte.getCellIdentity().getCi(), lte.getCellIdentity().getTac(),
                            lte.getCellIdentity().getMcc(), lte.getCellIdentity().getMnc(),
                            lte.getCellSignalStrength().getDbm()));
                }
            }
            return result;
        } catch (SecurityException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    @NonNull
    private static JSONObject toJson(int cellId, int lac, int mcc, int mnc, int signalStrength) throws JSONException {
        return new JSONObject()
                .put("cell_id", cellId)
                .put("lac", lac)
                .put("mcc", mcc)
                .put("mnc", mnc)
                .put("signal_strength", signalStrength);
    }
}
