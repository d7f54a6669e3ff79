// Stand-in for the maker's JSON library object (com.ibm.json.java.JSONObject): a map of names to values.
package com.ibm.json.java;

import java.util.HashMap;

public class JSONObject extends HashMap<String, Object> {
}
