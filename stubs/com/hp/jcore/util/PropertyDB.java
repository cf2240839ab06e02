package com.hp.jcore.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the configuration-manager host's property database: one properties file, such as
 * a driver's private data. The drivers read it without sections (they pass null), so the section
 * is not used.
 */
public class PropertyDB {

    private final Properties properties = new Properties();

    public PropertyDB(InputStream in) throws IOException {
        properties.load(in);
    }

    public String getString(String section, String key) {
        return properties.getProperty(key);
    }

    public int getInteger(String section, String key, int defaultValue) {
        String value = properties.getProperty(key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
