/*
 * Checked exception with a message-only constructor, shaped like RestoreException but unrelated to
 * it.
 */
package com.taltanex.sportler.shared.exceptions;

public class SportlerException extends Exception {
    public SportlerException(String message) {
        super(message);
    }
}
