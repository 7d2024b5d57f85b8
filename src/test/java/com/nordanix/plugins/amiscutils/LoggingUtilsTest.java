/*
 * Drives LoggingUtils through its on/off switch and through a properties file whose
 * logger.<prefix> keys set levels by logger name. It checks the effect on SLF4J loggers from two
 * plugin packages, and that an unknown level name is rejected.
 */
package com.nordanix.plugins.amiscutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingUtilsTest {

    @Test
    public void loggersFollowTheSwitchAndTheDebugFileLevels() throws Exception {
        Logger plugin = LoggerFactory.getLogger("com.nordanix.plugins.aads.Advertising");
        // With the switch off, even error output is disabled for plugin loggers.
        LoggingUtils.initLoggers(false);
        assertFalse(plugin.isErrorEnabled());
        LoggingUtils.initLoggers(true);
        assertTrue(plugin.isDebugEnabled());

        File gludebug = File.createTempFile("gludebug", ".properties");
        Files.write(gludebug.toPath(), "PROPERTIES_URL=http://127.0.0.1/p\nlogger.com.nordanix.plugins.aads=WARN\n".getBytes());
        // Keys without the logger. prefix are ignored, and WARN applies to names under the aads
        // prefix only, so the astats logger keeps the debug level that the switch set.
        LoggingUtils.loadLoggersFromProperties(gludebug);
        assertFalse(plugin.isInfoEnabled());
        assertTrue(plugin.isWarnEnabled());
        assertTrue(LoggerFactory.getLogger("com.nordanix.plugins.astats.Analytics").isDebugEnabled());

        // An unknown level name makes loading throw IllegalArgumentException rather than fall back
        // to some default.
        Files.write(gludebug.toPath(), "logger.com.nordanix=LOUD\n".getBytes());
        try {
            LoggingUtils.loadLoggersFromProperties(gludebug);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        gludebug.delete();
    }
}
