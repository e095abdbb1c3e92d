package com.evvelio.silbops.util;

import org.json.simple.JSONObject;

/**
 * An object with a JSON form.
 */
public interface JSONizable {

    JSONObject toJSON();

    String toJSONString();
}
