/*
 * Fetches a comma-separated list of key=value settings over HTTP on a background thread, parses it
 * into a string map, and caches that map in a private app file using Java serialization. Callers
 * read settings through typed getters that fall back to a caller-supplied default. The constructor
 * stores the activity and registers the static instance, and every static Native_ wrapper
 * delegates to that instance, so construction must come first. initPronounces reads the cached map
 * synchronously, then starts the request. A successful parse replaces the map and rewrites the
 * cache. Only one request can be in flight at a time.
 */
package garnelix.shibu.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import garnelix.shibu.busulive.MainActivity;

public class HttpUtils {
    /**
     * Set by the constructor; the static Native_ methods dereference it, so calling them before
     * any construction throws NullPointerException.
     */
    private static HttpUtils instance;
    private static MainActivity mContext;
    /**
     * Holds the request being run; while it is non-null, RequestHttp refuses to start another.
     */
    HttpResponseProc mHttpObj;
    /**
     * Null until a cache file is read or a response is parsed; each getter treats null as "use the
     * default".
     */
    private HashMap<String, String> pronounceMap;

    public HttpUtils(MainActivity context){
        mContext = context;
        instance = this;
    }

    public boolean initPronounces(){
        // Loading the cache first lets lookups work before the network reply arrives; a parsed
        // reply replaces this map later.
        loadPronounces();
        RequestHttp(new HttpResponseProc() {
            @Override
            String getUrl() {
                return "http://pronounce-server.example/dt/bsl/pron_a";
            }
            @Override
            void successCallback(String response) {
                // Comma-separated key=value pairs between the last "PronounceStart{" and "}PronounceEnd"
                String startToken = "PronounceStart{";
                String endToken = "}PronounceEnd";
                // The end marker is found first, and the start marker only in the text before it,
                // so the start always precedes the end even if markers repeat.
                int endPoint = response.lastIndexOf(endToken);
                if(endPoint < 0) {
                    failureCallback(new IllegalStateException("Pronounce end marker not found"));
                    return;
                }
                int startPoint = response.substring(0, endPoint).lastIndexOf(startToken);
                if(startPoint < 0) {
                    failureCallback(new IllegalStateException("Pronounce start marker not found"));
                    return;
                }
                // Example: "xPronounceStart{a=1,b=2}PronounceEnd" yields "a=1,b=2".
                String targetString = response.substring(startToken.length()+startPoint, endPoint);
                HashMap<String, String> parsedMap = new HashMap<>();

                String[] pairs = targetString.split(",");
                for(int i = 0; i < pairs.length; ++i){
                    // Pairs without "=" are skipped. A value containing "=" keeps only the text up
                    // to the second "=", so "k=a=b" stores k→a. For a repeated key, the later pair
                    // wins.
                    String[] kv = pairs[i].split("=");
                    if(kv.length < 2)
                        continue;
                    parsedMap.put(kv[0], kv[1]);
                }
                // The map is fully built before assignment, so pronounceMap never holds a partly
                // filled map.
                pronounceMap = parsedMap;

                savePronounces();
            }

            @Override
            void failureCallback(Exception e) {
                // Failures are printed only in debug builds; otherwise they pass silently and the
                // cached map stays in use.
                if(MainActivity.Native_IsDebug()) {
                    System.out.println(e.getStackTrace());
                }
            }
        });
        // Returns true even when RequestHttp declined because a request was already running.
        return true;
    }

    public boolean RequestHttp(HttpResponseProc obj) {
        // A second request while one runs is dropped, and its callbacks never run.
        if(mHttpObj != null)
            return false;

        mHttpObj = obj;
        // The callbacks run on this worker thread, not on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    URL url = new URL(mHttpObj.getUrl());
                    con = (HttpURLConnection)url.openConnection();

                    // Lines are joined without separators, so markers still match across line
                    // breaks.
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while((line = br.readLine()) != null){
                        sb.append(line);
                    }
                    br.close();
                    // An exception thrown inside successCallback is also caught below and passed
                    // to failureCallback.
                    mHttpObj.successCallback(sb.toString());
                }
                catch (Exception e){
                    mHttpObj.failureCallback(e);
                }
                finally {
                    if(con != null)
                        con.disconnect();
                    // Clearing in finally releases the one-request lock after both success and
                    // failure.
                    mHttpObj = null;
                }
            }
        }).start();
        return true;
    }

    private void savePronounces(){
        try {
            // This path must match the one in loadPronounces.
            File file = new File(mContext.getDir("data", Context.MODE_PRIVATE), "pronounces");
            ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(pronounceMap);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadPronounces() {
        try {
            File file  = new File(mContext.getDir("data", Context.MODE_PRIVATE), "pronounces");
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
            Object obj = ois.readObject();
            // Any failure, including a missing file on first run, is ignored and leaves
            // pronounceMap unchanged.
            if (obj != null) {
                pronounceMap = (HashMap<String, String>)obj;
            }
            ois.close();
        } catch (Exception e){
        }
    }

    public boolean hasPronounceLoaded(){
        return pronounceMap != null;
    }

    public int getIntPronounce(String key, int defaultValue){
        // A stored value that is not a valid int throws NumberFormatException instead of returning
        // the default; the float and double getters behave the same.
        return (pronounceMap == null || pronounceMap.get(key) == null) ? defaultValue : Integer.parseInt(pronounceMap.get(key));
    }

    public float getFloatPronounce(String key, float defaultValue){
        return (pronounceMap == null || pronounceMap.get(key) == null) ? defaultValue : Float.parseFloat(pronounceMap.get(key));
    }

    public double getDoublePronounce(String key, double defaultValue){
        return (pronounceMap == null || pronounceMap.get(key) == null) ? defaultValue : Double.parseDouble(pronounceMap.get(key));
    }

    public boolean getBooleanPronounce(String key, boolean defaultValue){
        if(pronounceMap == null || pronounceMap.get(key) == null)
            return defaultValue;
        else{
            String val = pronounceMap.get(key);
            // Only "0" and "false" (in any case) read as false; any other stored string, including
            // an empty one, reads as true.
            return !val.equals("0") && !val.equalsIgnoreCase("false");
        }
    }

    public String getStringPronounce(String key, String defaultValue){
        return (pronounceMap == null || pronounceMap.get(key) == null) ? defaultValue : pronounceMap.get(key);
    }

    /**
     * Contract for RequestHttp: getUrl is read once on the worker thread, then successCallback
     * receives the body, or failureCallback receives the exception.
     */
    abstract class HttpResponseProc {
        abstract String getUrl();
        abstract void successCallback(String response);
        abstract void failureCallback(Exception e);
    }

    /**
     * Each Native_ method below delegates to the instance registered by the most recent
     * constructor call.
     */
    public static boolean Native_InitPronounce() {
        return instance.initPronounces();
    }

    public static boolean Native_HasPronounceLoaded() {
        return instance.hasPronounceLoaded();
    }

    public static int Native_GetIntPronounce(String key, int defaultValue) {
        return instance.getIntPronounce(key, defaultValue);
    }

    public static float Native_GetFloatPronounce(String key, float defaultValue) {
        return instance.getFloatPronounce(key, defaultValue);
    }

    public static double Native_GetDoublePronounce(String key, double defaultValue) {
        return instance.getDoublePronounce(key, defaultValue);
    }

    public static boolean Native_GetBoolPronounce(String key, boolean defaultValue) {
        return instance.getBooleanPronounce(key, defaultValue);
    }

    public static String Native_GetStringPronounce(String key, String defaultValue) {
        return instance.getStringPronounce(key, defaultValue);
    }
}
