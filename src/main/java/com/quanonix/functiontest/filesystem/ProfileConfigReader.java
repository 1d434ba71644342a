/*
 * Loads the profile list from the config file as a JSONObject. The content is parsed as JSON,
 * Base64-decoded first when Assistant reports it as Base64; if parsing fails, the file is reread
 * and its text is turned into a profile array instead. Returns null for an empty file or after an
 * I/O error.
 */
package com.quanonix.functiontest.filesystem;

import android.content.Context;

import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileConfigReader {
    private static final String EMPTY_VALUE = null;
    private static final String TAG = ProfileConfigReader.class.getSimpleName();

    public JSONObject loadProfiles(Context context){
        JSONObject dict = null;
        String decodeData = null;

        String configText = null;
        try {
            FileInputStream inputStream = FileStore.openFileForRead(context, "functiontest_config.txt");
            configText = FileUtils.convertStreamToString(inputStream);
            // An empty file leaves dict null, which is what the caller receives.
            if (!configText.equals("")) {
                if (Assistant.isBase64String(configText)) {
                    decodeData = Assistant.decode(configText);
                    dict = new JSONObject(decodeData);
                } else {
                    // Plain text such as a,b is not valid JSON, so this throws and control moves
                    // to the list fallback below.
                    dict = new JSONObject(configText);
                }
            }
            inputStream.close();
        } catch (JSONException e) {
            // Not JSON: treat the content as a comma-separated list of profile keys
            FileInputStream inputStream = FileStore.openFileForRead(context, "functiontest_config.txt");
            String listText = FileUtils.convertStreamToString(inputStream);
            String[] keys = null;
            if (!listText.equals("")) {
                if (!listText.endsWith(",")) {
                    listText = listText + ",";
                }
                // The text read in the try block is what gets split; String.split drops trailing
                // empty entries, so a,b yields keys a and b and the result is
                // {"profile":[{"profile_key":"a"},{"profile_key":"b"}]}.
                keys = configText.split(",");
                JSONObject dictKeys = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                    for (String key: keys) {
                        JSONObject profile = new JSONObject();
                        profile.put("profile_key", key);
                        array.put(profile);
                    }
                    dictKeys.put("profile", array);
                    dict = dictKeys;
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    // Keeps whatever profiles were added before the failure.
                    dict = dictKeys;
                }
            }
            try {
                inputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dict;
    }
}
