package com.telritec.library.entity;

/**
 * Three-valued flag with integer and boolean conversions. The codes 0, 1 and 2 equal the
 * constants' ordinals, so toInt and valueOf round-trip.
 */
public enum BEnum {
    False,
    True,
    Unknown;

    public static int toInt(BEnum bEnum) {

        // Any value other than False or True, including null, maps to 2.
        return (bEnum == False ? 0 : (bEnum == True ? 1 : 2));
    }

    public static boolean toBoolean(BEnum bEnum) {

        // Only True gives true; Unknown is treated as false.
        return (bEnum != False && bEnum == True);
    }

    public static BEnum valueOf(int ordinal) {

        if (ordinal == False.ordinal()) {
            return BEnum.False;
        }
        else if (ordinal == True.ordinal()) {
            return BEnum.True;
        }
        else if (ordinal == Unknown.ordinal()) {
            return BEnum.Unknown;
        }
        else {
            throw new IllegalArgumentException("ordinal is invalid");
        }
    }

    public static BEnum getBEnum(boolean value) {

        return value ? True : False;
    }
}
