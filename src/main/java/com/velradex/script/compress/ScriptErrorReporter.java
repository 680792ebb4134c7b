/*
 * Receives messages from the Rhino-based JavaScript parser and writes them to a logger, prefixing
 * "line:offset:" when the line number is not negative.
 */
package com.velradex.script.compress;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptErrorReporter implements ErrorReporter {

    private static Logger log = LoggerFactory.getLogger(ScriptErrorReporter.class);

    public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
        if (line < 0) {
            log.warn(message);
        } else {
            log.warn(line + ":" + lineOffset + ":" + message);
        }
    }

    /**
     * Logs the message the same way as error and returns the exception rather than throwing it,
     * leaving the throw to the caller.
     */
    public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
        error(message, sourceName, line, lineSource, lineOffset);
        return new EvaluatorException(message);
    }

    public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
        if (line < 0) {
            log.error(message);
        } else {
            log.error(line + ":" + lineOffset + ":" + message);
        }
    }

}
