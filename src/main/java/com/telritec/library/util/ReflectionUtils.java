/*
 * Provides reflection helpers that read a declared field, or call a declared method with or
 * without arguments, after making it accessible. On any failure these helpers print the stack
 * trace and return null. A separate check reports whether WifiConfiguration exposes a nested
 * EnterpriseField class, and caches its answer in a static tri-state so later calls skip the class
 * scan.
 */
package com.telritec.library.util;

import android.net.wifi.WifiConfiguration;

import com.telritec.library.entity.BEnum;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {

    private static final String INT_ENTERPRISEFIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";
    /**
     * Stays Unknown until the first check, then holds True or False, which later calls reuse.
     */
    private static BEnum hasEnterpriseField = BEnum.Unknown;

    public static boolean HasEnterpriseFieldInWifiConfiguration(){
        boolean hasSecurity = false;
        // First call only: scan the public member classes for the EnterpriseField name and return
        // true at once on a match.
        if(hasEnterpriseField == BEnum.Unknown){
            try {
                Class<?>[] wcClasses = WifiConfiguration.class.getClasses();
                for (Class<?> wcClass : wcClasses) {
                    if(wcClass.getName().equals(INT_ENTERPRISEFIELD_NAME)){
                        hasSecurity = true;
                        hasEnterpriseField = BEnum.True;
                        return hasSecurity;
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            // Reached on no match or after an exception, so a failed scan is also cached as False.
            hasEnterpriseField = BEnum.False;
        }
        else if (hasEnterpriseField == BEnum.False){
            hasSecurity = false;
        }
        else{
            hasSecurity = true;
        }
        return hasSecurity;
    }

    /*
     * Returns the requested declared field from the object passed in, or null on failure.
     */
    public static Object getField(Object obj, String name)
    {
        Object out=null;
        try {
            Class<?> c = obj.getClass();
            Field foo = c.getDeclaredField(name);
            foo.setAccessible(true);
            out = foo.get(obj);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return out;
    }

    /*
     * Invokes the named declared no-argument method on the object passed in and
     * returns its result, or null on failure.
     */
    public static Object callMethod(Object obj, String name)
    {
        Object out=null;
        try {
            Class<?> c = obj.getClass();
            Method foo = c.getDeclaredMethod(name);
            foo.setAccessible(true);
            out = foo.invoke(obj);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return out;
    }

    public static Object callMethod(Object obj, String name, Object[] args)
    {
        Object out=null;
        try {
            Class<?> c = obj.getClass();
            // Parameter types come from each argument's runtime class, so the lookup needs an
            // exactly matching declared signature; a null element throws inside the try and yields
            // null.
            Class<?>[] argClasses = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                argClasses[i] = args[i].getClass();
            }
            Method foo = c.getDeclaredMethod(name, argClasses);
            foo.setAccessible(true);
            out = foo.invoke(obj, args);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return out;
    }

}
