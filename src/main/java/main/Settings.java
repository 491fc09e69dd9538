package main;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's settings, loaded from a properties file.
 *
 */
public final class Settings extends Properties {

    /**
     * Loads the settings from a properties file.
     *
     * @param fileName  the properties file's name
     * @throws IOException if the file cannot be read
     */
    public Settings(String fileName) throws IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            load(in);
        }
    }

    /**
     * Returns a setting's value.
     *
     * @param key   the setting's key
     * @return the value, trimmed
     */
    private String getValue(String key) {
        String value = getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing setting: " + key);
        }
        return value.trim();
    }

    /**
     * Returns an integer setting.
     *
     * @param key   the setting's key
     * @return the setting's value
     */
    public int getInt(String key) {
        return Integer.parseInt(getValue(key));
    }

    /**
     * Returns a boolean setting.
     *
     * @param key   the setting's key
     * @return the setting's value
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getValue(key));
    }
}
