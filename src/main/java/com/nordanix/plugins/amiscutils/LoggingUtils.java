/*
 * Reaches logback through the slf4j factory and changes levels at run time: one call turns all
 * logging on or off from the root, the other applies per-logger levels read from a file.
 */
package com.nordanix.plugins.amiscutils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * Switches the slf4j loggers (bound to logback) on or off and sets single loggers' levels.
 */
public class LoggingUtils {

    /** Prefix of the lines of a properties file that set a logger's level: logger.NAME=LEVEL. */
    public static final String LOGGER_PREFIX = "logger.";

    public static void initLoggers(boolean enabled) {
        // Loggers with no level of their own inherit the root's, so DEBUG or OFF here reaches all
        // of them.
        getLogger(Logger.ROOT_LOGGER_NAME).setLevel(enabled ? Level.DEBUG : Level.OFF);
    }

    /**
     * Applies each "logger.NAME=LEVEL" line of the file; "logger.root" is the root logger.
     *
     * @throws IllegalArgumentException for a level that is not one of logback's
     */
    public static void loadLoggersFromProperties(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(LOGGER_PREFIX)) {
                String value = properties.getProperty(key).trim();
                // A null default makes an unknown name detectable; loggers set before the bad key
                // keep their new levels.
                Level level = Level.toLevel(value, null);
                if (level == null) {
                    throw new IllegalArgumentException("Unknown level " + value + " for " + key);
                }
                // For "logger.audio=WARN" the name after the prefix is "audio", which gets WARN.
                getLogger(key.substring(LOGGER_PREFIX.length())).setLevel(level);
            }
        }
    }

    private static Logger getLogger(String name) {
        // The cast holds only when slf4j is bound to logback; any other binding throws
        // ClassCastException.
        return ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(name);
    }
}
