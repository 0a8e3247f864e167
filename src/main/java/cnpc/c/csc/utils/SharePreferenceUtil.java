/*
 * Wraps one private SharedPreferences file named SP_NAME behind a lazily created singleton. Values
 * are stored and read by matching the runtime class name of the value or the default against five
 * type constants. One shared editor commits synchronously after each write, clear or remove.
 */
package cnpc.c.csc.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cnpc.c.csc.App;

public class SharePreferenceUtil {
    private static SharePreferenceUtil instance;//单例
    public static String SP_NAME = "zgsy";
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public static String STRING = "String";
    public static String INTEGER = "Integer";
    public static String BOOLEAN = "Boolean";
    public static String FLOAT = "Float";
    public static String LONG = "Long";


    private SharePreferenceUtil() {
        preferences = App.Companion.instance().getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static SharePreferenceUtil getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both passed the outer check from each building an instance.
        if (instance == null) {
            synchronized (SharePreferenceUtil.class) {
                if (instance == null) {
                    instance = new SharePreferenceUtil();
                }
            }
        }
        return instance;
    }

    public void setValue(String key, Object obj) {
        // Example: an Integer 5 has the simple name "Integer" and is stored with putInt. A class
        // outside the five constants writes nothing, but the commit below still runs.
        String type = obj.getClass().getSimpleName();
        if (STRING.equals(type)) {
            editor.putString(key, (String) obj);

        } else if (INTEGER.equals(type)) {
            editor.putInt(key, (Integer) obj);
        } else if (BOOLEAN.equals(type)) {
            editor.putBoolean(key, (Boolean) obj);
        } else if (FLOAT.equals(type)) {
            editor.putFloat(key, (Float) obj);
        } else if (LONG.equals(type)) {
            editor.putLong(key, (Long) obj);
        }
        editor.commit();
    }

    public Object getValue(String key, Object defaultObj) {
        // The default's class decides which typed getter is used, so it must match how the key was
        // written. A class outside the five constants returns null.
        String type = defaultObj.getClass().getSimpleName();
        if (STRING.equals(type)) {
            return preferences.getString(key, (String) defaultObj);
        } else if (INTEGER.equals(type)) {
            return preferences.getInt(key, (Integer) defaultObj);
        } else if (BOOLEAN.equals(type)) {
            return preferences.getBoolean(key, (Boolean) defaultObj);
        } else if (FLOAT.equals(type)) {
            return preferences.getFloat(key, (Float) defaultObj);
        } else if (LONG.equals(type)) {
            return preferences.getLong(key, (Long) defaultObj);
        }
        return null;
    }

    public void clear() {
        editor.clear();
        editor.commit();
    }

    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }


}
