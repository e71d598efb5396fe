package org.melmevik.jms.common;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The JSON envelope of a jms message: the payload and its SHA-512 fingerprint.
 */
public final class JmsMessage {

    private String message;
    private String fingerPrint;

    /**
     * Leaves both fields null; lets Jackson build an envelope when reading the JSON text back.
     */
    JmsMessage() {
    }

    public JmsMessage(final String message) {
        this.message = message;
        // Lowercase hex SHA-512 of the payload, always 128 characters long.
        this.fingerPrint = DigestUtils.sha512Hex(message);
    }

    public String getMessage() {
        return message;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }
}
