/*
 * Stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no registry here serves.
 * Written from the app's calls only. A DeviceConnection is the link to one printer: write() queues
 * bytes, send() opens the link when needed and pushes the queued bytes through it. Failures are
 * unchecked (IllegalStateException with a readable message): the app's
 * callers catch Exception and show getMessage().
 */
package com.dantsu.escposprinter.connection;

import java.io.ByteArrayOutputStream;

public abstract class DeviceConnection {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** Opens the link to the printer (no-op when already open). */
    public abstract DeviceConnection connect();

    public abstract boolean isConnected();

    /** Closes the link; the next send() opens it again. */
    public abstract DeviceConnection disconnect();

    /** Hands bytes to the open link, all of them or an exception. */
    protected abstract void transmit(byte[] bytes);

    /** Queues bytes for the next send(). */
    public void write(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
    }

    /** Opens the link if needed and pushes every queued byte to the printer. */
    public void send() {
        connect();
        byte[] bytes = pending.toByteArray();
        pending.reset();
        if (bytes.length > 0) {
            transmit(bytes);
        }
    }
}
