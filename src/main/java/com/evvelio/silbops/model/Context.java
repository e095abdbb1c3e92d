package com.evvelio.silbops.model;

import org.json.simple.JSONObject;

/**
 * The context a notification is published in: attribute values, empty by default.
 */
public class Context extends ValueMap {

    private static final long serialVersionUID = 1L;

    public static Context fromJSON(JSONObject json) {
        Context context = new Context();
        context.putJSON(json);
        return context;
    }
}
