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

        String baseHol_string = null;
        try {
            FileInputStream inputStream = FileStore.openFileForRead(context, "functiontest_config.txt");
            baseHol_string = FileUtils.convertStreamToString(inputStream);
            if (!baseHol_string.equals("")) {
                if (Assistant.isBase64String(baseHol_string)) {
                    decodeData = Assistant.decode(baseHol_string);
                    dict = new JSONObject(decodeData);
                } else {
                    dict = new JSONObject(baseHol_string);
                }
            }
            inputStream.close();
        } catch (JSONException e) {
            // Not JSON: treat the content as a comma-separated list of profile keys
            FileInputStream inputStream = FileStore.openFileForRead(context, "functiontest_config.txt");
            String version1_string = FileUtils.convertStreamToString(inputStream);
            String[] keys = null;
            if (!version1_string.equals("")) {
                if (!version1_string.endsWith(",")) {
                    version1_string = version1_string + ",";
                }
                keys = baseHol_string.split(",");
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
