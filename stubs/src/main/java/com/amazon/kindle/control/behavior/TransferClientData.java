// Stand-in for the e-reader's framework: the JSON client data ({"cdeKey":..,"cdeType":..}) carried by a download.
package com.amazon.kindle.control.behavior;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class TransferClientData
{
    private final String cdeKey;
    private final String cdeType;

    private TransferClientData(String cdeKey, String cdeType)
    {
        this.cdeKey = cdeKey;
        this.cdeType = cdeType;
    }

    /** Null on an empty or bad body, or when cdeKey is missing. */
    public static TransferClientData parse(String clientData)
    {
        if (clientData == null || clientData.isEmpty()) {
            return null;
        }
        Object parsed = JSONValue.parse(clientData);
        if (!(parsed instanceof JSONObject)) {
            return null;
        }
        JSONObject json = (JSONObject) parsed;
        Object key = json.get("cdeKey");
        if (key == null) {
            return null;
        }
        Object type = json.get("cdeType");
        return new TransferClientData(key.toString(), type != null ? type.toString() : null);
    }

    /** Used by the download handlers. */
    public static String toJson(String cdeKey, String cdeType)
    {
        JSONObject json = new JSONObject();
        json.put("cdeKey", cdeKey);
        json.put("cdeType", cdeType);
        return json.toJSONString();
    }

    public String getCdeKey()
    {
        return cdeKey;
    }

    public String getCdeType()
    {
        return cdeType;
    }
}
