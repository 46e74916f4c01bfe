/*
 * Reflection helpers that return null instead of throwing when a class or public method cannot be
 * found, or when an invocation fails with an access error or an exception thrown inside the
 * invoked method. Callers must check for null, and with getObject a null result can also be the
 * method's own return value.
 */
package com.torbebex.ad;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TorbebexReflection {
    
    /**
     * Class.getMethod finds only public methods, including inherited ones.
     */
    public static Method getMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        Method m=null;
        try {
            m=clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {

        }
        return m;
    }
    
    public static Method getMethod(String className, String methodName, Class<?>[] parameterTypes) {
        Method m=null;
        try {
            Class<?> clazz = Class.forName(className);
            m = getMethod(clazz, methodName, parameterTypes);
        } catch (ClassNotFoundException e) {

        }

        return m;
    }
    
    public static Class getClass(String className){
        Class c=null;

        try {
            c = Class.forName(className);
        } catch (ClassNotFoundException e) {
        }

        return c;
    }
    
    public static Object getObject(Object target,Method method, Object[] params){
        Object o=null;
        try {
            // Only these two exception types are caught; any other exception from invoke
            // propagates to the caller.
            o = method.invoke(target, params);
        } catch (IllegalAccessException | InvocationTargetException e) {
        }

        return o;
    }

}
