/*
 * Two string keys, marking that the token was sent to the server and that registration completed.
 */
package com.lanveria.gcm;

/**
 * Constants for Shared Preferences
 */
public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
