package com.taltanex.sportler.tooling;

import java.util.Locale;

public class TextTools {
    private static final String TAG = "TextTools";

    /**
     * True for addresses of a Google account, which end in "@gmail.com" or "@googlemail.com". The
     * two domains reach the same mailbox, so callers compare only the part before "@" for them.
     * Case is ignored, since e-mail domains are case-insensitive.
     */
    public static boolean isGoogleAccountMail(String email) {
        final String lowerCaseEmail = email.toLowerCase(Locale.ROOT);
        return lowerCaseEmail.endsWith("@gmail.com") || lowerCaseEmail.endsWith("@googlemail.com");
    }
}
