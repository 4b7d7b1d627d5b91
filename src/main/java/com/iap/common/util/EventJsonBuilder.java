/*
 * Assembles one flat JSON event for a cashier step from the step number, the package and
 * connection fields of SdkConfigHolder's singleton and DeviceInfo's advertising id. All values are
 * read at call time, so a report reflects the configuration current when it is built.
 */
package com.iap.common.util;

import com.iap.common.model.SdkConfigHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON body of cashier process reports.
 */
public final class EventJsonBuilder {
    private EventJsonBuilder() {
    }

    /**
     * Returns the report for one cashier process step, with the current connection details.
     */
    public static JSONObject buildReportJson(int logicPoint) {
        JSONObject json = new JSONObject();
        try {
            json.put("event_name", "cashier_process");
            json.put("logic_point", logicPoint);
            json.put("package_name", SdkConfigHolder.Holder.INSTANCE.packageName);
            json.put("connect_mode", SdkConfigHolder.Holder.INSTANCE.connectMode);
            json.put("connect_package", SdkConfigHolder.Holder.INSTANCE.connectPackage);
            json.put("advertising_id", DeviceInfo.advertisingId);
        } catch (JSONException ignored) {
        }
        // Always returns an object, never null; a field whose value is null is left out, since put
        // with null removes the key.
        return json;
    }
}
