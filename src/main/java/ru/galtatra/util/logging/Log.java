/*
 * Thin wrapper over a named java.util.logging Logger, where i logs at info level and e logs at
 * severe level.
 */
package ru.galtatra.util.logging;

import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    private Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static Log getInstance(String name) {
        return new Log(name);
    }

    public void i(String message) {
        logger.info(message);
    }

    public void e(String message) {
        logger.severe(message);
    }
}
