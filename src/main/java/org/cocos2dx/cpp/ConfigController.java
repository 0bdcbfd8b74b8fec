package org.cocos2dx.cpp;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

// This class is the parent controller for all JSON data.
// Data is collected here by reading the config file
// and stored in memory for the app's lifetime. The
// rest of the app can query that data as needed.


public class ConfigController {

    // static properties
    private static ConfigController globalInstance  = null;
    private static String TAG                       = "__ConfigController";
    private static JSONObject _baseConfigJSON       = null;

    public static String CONSTANTS_FILE             = "baseConfig.json";

    ///////////////////////////////////////
    // Public Functions
    ///////////////////////////////////////

    // Return a reference to the singleton instance of this class
    // Create the singleton instance and do any initialization when
    // the instance is created.
    public static ConfigController getSharedController() {

        // If 'globalInstance' is null, then create a new ConfigController
        // and do any initialization
        if (globalInstance == null ) {
            Log.d(TAG, "Initializing new JSON object from " + CONSTANTS_FILE);
            globalInstance = new ConfigController();

        }

        return globalInstance;
    }

    // Initialize the config controller. Load up the controller's data from
    // the given JSON 'fileName'
    public void init(String dir, Context context) {

        // Initialize the Config's constants from the main config (JSON) file
        initFromJsonFile(dir, CONSTANTS_FILE, context);

    }

    // Given a template-string, replace all the appropriate tokens with
    // the given values.
    public static String replaceTokens( String template, HashMap<String, String> tokens) {

        StringBuilder result = new StringBuilder(template);
        // Loop through all the keys in the tokens hashMap
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            int idx = result.indexOf(token.getKey());
            // While there is still one of the keys in the template result, replace it
            // with its corresponding value
            while (idx != -1) {
                // Replace the token in the result string
                result.replace(idx, idx + token.getKey().length(), token.getValue());
                // Check for another instance of the key in the result string
                idx = result.indexOf(token.getKey());
            }
        }

        return result.toString();
    }


    ///////////////////////////////////////
    // Private Functions
    ///////////////////////////////////////

    private static String xorWithKey(String input, String key) {
        StringBuilder output = new StringBuilder();
        output.append(input);
        int j = 0;
        int key_len = key.length();
        int input_len = input.length();
        for(int i = 0; i < input_len; i++) {
            output.setCharAt(i, (char)(input.charAt(i) ^ key.charAt(j)));
            j = ++j % key_len;
        }
        return output.toString();
    }

    // Initialize the controller's and global properties from
    // the configuration JSON file.
    // Try to first open the file from the downloaded patch directory,
    // then use the packaged JSON asset if downloaded file not found.
    private void initFromJsonFile(String dir, String fileName, Context context) {

        InputStream stream = null;

        // Check for download patch's JSON file
        try {
            // Build a proper path in the correct separator to the downloaded patch folder
            String path = (dir.length() > 0) ? (dir + "/" + fileName) : fileName;
            stream = new FileInputStream(path);
        } catch(Exception e) {
            Log.d(TAG,"Failed to open file " + fileName + " in the downloaded folder");
        }

        // Check if patch's JSON file found
        if (stream == null) {
            // Check for packaged JSON file
            try {
                stream = context.getAssets().open(fileName);
            } catch(Exception e) {
                Log.d(TAG,"Failed to open file " + fileName + " in the resources folder");
                return;
            }
        }

        String config = "";
        try {
            Scanner localScanner = new Scanner(stream).useDelimiter("\\A");
            if(localScanner.hasNext()){
                config = localScanner.next();
            }
            Log.d(TAG,"config length = " + config.length());
        } catch (Exception e) {
            Log.d(TAG,"No JSON file " + fileName + " found");
            return;
        }

        // There was an InputStream object associated with the JSON file
        // now try to load up the controller's data from it.
        try {
            String decoded = xorWithKey(new String(Base64.decode(config, Base64.DEFAULT)), "");
            // This textfile is JSON data -- create a JSONObject
            _baseConfigJSON = new JSONObject(decoded);
            Log.d(TAG,"Initialized JSON constants from file " + fileName);

        } catch (JSONException e) {
            Log.d(TAG,"Failed to parse JSON file " + fileName + " reason - " + e.getMessage());
        }
    }

    // Function to return an Alarm's JSONObject given its requestCode
    // Return 'null' if there is an error accessing the JSONObject.
    JSONObject getNotifInfo(int requestCode) {
        // If there is no config JSONObject, return "null"
        if (_baseConfigJSON == null) return null;

        JSONObject alarm = null;
        // Get the NOTIFICATION object
        try {
            alarm = _baseConfigJSON.getJSONObject("NOTIFICATION").getJSONObject(Integer.toString(requestCode));
        } catch(JSONException e) {
            Log.d(TAG,e.getMessage());
            return null;
        }

        return alarm;
    }

    public static String getCleverTapAccountID(boolean bTest) {
        String id="";
        // If there is no config JSONObject, return "null"
        if (_baseConfigJSON == null) return null;
        try {
            JSONObject clevertapObj = _baseConfigJSON.getJSONObject("cleverTap");
            id = clevertapObj.getString("account_id_live");

            if (bTest) {
                id = clevertapObj.getString("account_id_test");
            }
        } catch(JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        return id;
    }

    public static String getCleverTapToken(boolean bTest) {
        String token="";
        // If there is no config JSONObject, return "null"
        if (_baseConfigJSON == null) return null;
        try {
            JSONObject clevertapObj = _baseConfigJSON.getJSONObject("cleverTap");
            token = clevertapObj.getString("token_live");

            if (bTest) {
                token = clevertapObj.getString("token_test");
            }
        } catch(JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        return token;
    }

    public static String getCleverTapRegion() {
        String region="";
        // If there is no config JSONObject, return "null"
        if (_baseConfigJSON == null) return null;
        try {
            JSONObject clevertapObj = _baseConfigJSON.getJSONObject("cleverTap");
            region = clevertapObj.getString("region");
        } catch(JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        return region;
    }

    public String getPublishUrl() {
        String publishUrl = "";
        if (_baseConfigJSON == null) return publishUrl;
        try {
            publishUrl = _baseConfigJSON.getString("publish_url");
        } catch(JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return publishUrl;
    }

    public String getHelpshiftApiKey() {
        String helpshiftApiKey = "";
        if (_baseConfigJSON == null) return helpshiftApiKey;
        try {
            helpshiftApiKey = _baseConfigJSON.getString("helpshift_api_key");
        } catch(JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return helpshiftApiKey;
    }

    public String getHelpshiftAppId() {
        String helpshiftAppId = "YOUR_HELPSHIFT_APP_ID";
        if (_baseConfigJSON == null) return helpshiftAppId;
        try {
            helpshiftAppId = _baseConfigJSON.getString("helpshift_app_id");
        } catch(JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return helpshiftAppId;
    }

    public String getHelpshiftDomain() {
        String helpshiftDomain = "support.example";
        if (_baseConfigJSON == null) return helpshiftDomain;
        try {
            helpshiftDomain = _baseConfigJSON.getString("helpshift_domain");
        } catch(JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return helpshiftDomain;
    }

    public Boolean isCmpIntegrationBypassed() {
        Boolean cmpIntegrationBypass = false;
        if (_baseConfigJSON == null) return cmpIntegrationBypass;
        try {
            cmpIntegrationBypass = _baseConfigJSON.getBoolean("cmp_integration_bypass");
        } catch(JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return cmpIntegrationBypass;
    }

    public static String getSingularSdkKey() {
        String sdkKey = "YOUR_SINGULAR_SDK_KEY";
        if (_baseConfigJSON == null) return sdkKey;
        try {
            sdkKey = _baseConfigJSON.getJSONObject("singular").getString("sdk_key");
        } catch(JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return sdkKey;
    }

    public static String getSingularSdkSecret() {
        String sdkSecret = "";
        if (_baseConfigJSON == null) return sdkSecret;
        try {
            sdkSecret = _baseConfigJSON.getJSONObject("singular").getString("sdk_secret");
        } catch(JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return sdkSecret;
    }
}
