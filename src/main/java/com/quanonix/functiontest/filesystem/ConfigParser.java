/*
 * Reads the app's private configuration file through FileAccess and turns it into either a
 * comma-split string array or a JSONObject. parseConfigJson first parses the text as JSON,
 * decoding it first when Assistant reports it as Base64. If JSON parsing fails, it opens the file
 * again and builds an object whose "profile" array holds one {"profile_key": item} entry per
 * comma-separated item. Both methods return null for an empty file, and FileAccess.readFile
 * creates that empty file when none exists.
 */
package com.quanonix.functiontest.filesystem;

import android.content.Context;

import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.FileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide a set of methods to parse the configuration files.
 */
public class ConfigParser {
	private static final String TAG = ConfigParser.class.getSimpleName();

    public static final String GREENT = "GreenT";
    private static final String ns = null;

    public ConfigParser(){
    }

    public String[] parseConfig(Context context) throws FileNotFoundException {
            String[] ret = null;
            try {
                FileInputStream fis = FileAccess.readFile(context, FileAccess.CONFIGURE_FILE);
                String strConfig = FileUtils.convertStreamToString(fis);
                // An empty file leaves ret null rather than an empty array, so callers must check
                // for null.
                if (strConfig.length() > 0)
                    ret = strConfig.split(",");
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        return ret;
	}

    public JSONObject parseConfigJson(Context context) {
        JSONObject result = null;
        FileInputStream fis = FileAccess.readFile(context, FileAccess.CONFIGURE_FILE);
        String strConfig = null;
        try {
            strConfig = FileUtils.convertStreamToString(fis);
            if (!(strConfig.equals(""))) {
                if (Assistant.isBase64String(strConfig)) {
                    result = new JSONObject(Assistant.decode(strConfig));
                } else {
                    result = new JSONObject(strConfig);
                }
            }
            fis.close();

        } catch (JSONException e) {
            // The fallback reads the text through a freshly opened stream and treats it as a plain
            // comma-separated list of profile keys.
            fis = FileAccess.readFile(context, FileAccess.CONFIGURE_FILE);
            strConfig = FileUtils.convertStreamToString(fis);
            if (!(strConfig.equals(""))) {
                // String.split drops trailing empty strings, so "a,b" and "a,b," both yield two
                // entries; the appended comma does not add an empty key.
                if (!strConfig.endsWith(",")) {
                    strConfig += ",";
                }
                String[] configs = strConfig.split(",");
                result = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                try {
                    for (String config : configs) {
                        JSONObject json = new JSONObject();
                        json.put("profile_key", config);
                        jsonArray.put(json);
                    }
                    result.put("profile", jsonArray);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            try {
                fis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
