package com.bravezo.siphone.websocket;

import java.lang.reflect.Method;

public class ReflectionUtil {
    /**
     * Calls the static method of className (or of clazz when that class cannot be loaded);
     * returns null when the method cannot be found or throws.
     */
    public static Object invokeMethod(Class<?> clazz, String className, String methodName, Class<?>[] paramTypes, Object... args) {
        try {
            Class<?> c = clazz;
            try {
                c = Class.forName(className);
            } catch (ClassNotFoundException e) {
                if (c == null)
                    return null;
            }
            Method m = c.getMethod(methodName, paramTypes);
            return m.invoke(null, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
