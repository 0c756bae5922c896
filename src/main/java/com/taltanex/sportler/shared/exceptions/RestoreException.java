/*
 * Checked exception that carries a message only; no constructor takes a cause.
 */
package com.taltanex.sportler.shared.exceptions;

public class RestoreException extends Exception {
    public RestoreException(String message) {
        super(message);
    }
}
