/*
 * Adds typed boolean and numeric accessors to java.util.Properties by storing each value as its
 * toString text and parsing it back on read. Each typed getter returns the given default when the
 * key is absent; the numeric getters also do so when the text fails to parse. The one-argument
 * forms use false or zero as that default.
 */
package com.fenvetor.config;

import java.util.Properties;

/**
 * Advanced properties descendant with extended methods
 */
public class PropertiesAdv extends Properties {
    public boolean getBoolProperty (String name, boolean defValue) {
        String valStr = getProperty(name);
        if (valStr == null) { return defValue; }
        // Boolean.valueOf is true only for "true" in any case, so text such as "yes" or "1" reads
        // as false rather than as the default.
        return Boolean.valueOf(valStr);
    }

    public boolean getBoolProperty (String name) {
        return getBoolProperty(name, false);
    }

    public void setBoolProperty (String name, boolean value) {
        setProperty(name, Boolean.toString(value));
    }

    public int getIntProperty (String name, int defValue) {
        String valStr = getProperty(name);
        if (valStr == null) { return defValue; }
        try {
            // Parse failures fall back to the default: "12a" with default 7 gives 7. Overflowing
            // text such as "3000000000" and text with surrounding spaces also fail, since
            // Integer.valueOf does not trim.
            return Integer.valueOf(valStr);
        } catch (NumberFormatException ex) {
            return defValue;
        }
    }

    public int getIntProperty (String name) {
        return getIntProperty(name, 0);
    }

    public void setIntProperty (String name, int value) {
        setProperty(name, Integer.toString(value));
    }

    public long getLongProperty (String name, long defValue) {
        String valStr = getProperty(name);
        if (valStr == null) { return defValue; }
        try {
            return Long.valueOf(valStr);
        } catch (NumberFormatException ex) {
            return defValue;
        }
    }

    public long getLongProperty (String name) {
        return getLongProperty(name, 0);
    }

    public void setLongProperty (String name, long value) {
        setProperty(name, Long.toString(value));
    }

    public float getFloatProperty (String name, float defValue) {
        String valStr = getProperty(name);
        if (valStr == null) { return defValue; }
        try {
            // Float parsing trims whitespace and accepts forms such as "NaN", "Infinity" and
            // "1e3", unlike the int and long getters.
            return Float.valueOf(valStr);
        } catch (NumberFormatException ex) {
            return defValue;
        }
    }

    public float getFloatProperty (String name) {
        return getFloatProperty(name, 0f);
    }

    public void setFloatProperty (String name, float value) {
        setProperty(name, Float.toString(value));
    }

    public double getDoubleProperty (String name, double defValue) {
        String valStr = getProperty(name);
        if (valStr == null) { return defValue; }
        try {
            return Double.valueOf(valStr);
        } catch (NumberFormatException ex) {
            return defValue;
        }
    }

    public double getDoubleProperty (String name) {
        return getDoubleProperty(name, 0d);
    }

    public void setDoubleProperty (String name, double value) {
        setProperty(name, Double.toString(value));
    }
}
