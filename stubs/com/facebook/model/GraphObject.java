/*
 * Stand-in for the Facebook SDK 3.x (not part of this repository): a Graph API object.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
