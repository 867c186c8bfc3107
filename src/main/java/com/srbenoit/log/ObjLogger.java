package com.srbenoit.log;

import java.io.PrintStream;

/**
 * A logger that writes every level, FINE included, to standard error. Each call writes one line
 * of the form "LEVEL: message", the message being the non-Throwable arguments joined with no
 * separator, followed by the stack trace of each Throwable argument.
 */
public class ObjLogger {

    /**
     * Constructs a new {@code ObjLogger}.
     */
    public ObjLogger() {

        super();
    }

    /**
     * Logs a message at the FINE level.
     *
     * @param parts the pieces of the message, and any Throwable to report
     */
    public void fine(final Object... parts) {

        log("FINE", parts);
    }

    /**
     * Logs a message at the INFO level.
     *
     * @param parts the pieces of the message, and any Throwable to report
     */
    public void info(final Object... parts) {

        log("INFO", parts);
    }

    /**
     * Logs a message at the WARNING level.
     *
     * @param parts the pieces of the message, and any Throwable to report
     */
    public void warning(final Object... parts) {

        log("WARNING", parts);
    }

    /**
     * Logs a message at the SEVERE level.
     *
     * @param parts the pieces of the message, and any Throwable to report
     */
    public void severe(final Object... parts) {

        log("SEVERE", parts);
    }

    /**
     * Writes the line and the stack traces of one call together.
     *
     * @param level the level name
     * @param parts the pieces of the message, and any Throwable to report
     */
    private static void log(final String level, final Object... parts) {

        final StringBuilder msg = new StringBuilder(80);
        Throwable first = null;
        boolean hasText = false;

        // A null varargs array, as from fine((Object[]) null), logs only the level.
        if (parts != null) {
            for (final Object part : parts) {
                if (part instanceof Throwable) {
                    if (first == null) {
                        // Only the first Throwable supplies fallback text. Every Throwable still
                        // gets its stack trace printed below.
                        first = (Throwable) part;
                    }
                } else {
                    // Parts are joined with no separator, and a null part appends "null".
                    msg.append(part);
                    hasText = true;
                }
            }
        }

        // When the only parts are Throwables, the first one's toString is used, so the line is
        // never just "LEVEL: ".
        if (!hasText && first != null) {
            msg.append(first.toString());
        }

        final PrintStream err = System.err;
        // Holding the stream's lock keeps each line and its stack traces together when several
        // threads log at once.
        synchronized (err) {
            err.println(level + ": " + msg);
            if (parts != null) {
                for (final Object part : parts) {
                    if (part instanceof Throwable) {
                        ((Throwable) part).printStackTrace(err);
                    }
                }
            }
        }
    }
}
