package com.signal;

/**
 * Stand-in for the state enum of the provider's native signalling library (not served anywhere):
 * the states the app's code names, each with the value the library reports it by.
 */
public enum CallState {
    EAccessPoint, EAuthTrying, EAuthenticating, EAuthenticationError, EReconnecting, ERegistering,
    ERegistered, EUnregistered, EConnectionError, ECalling, ERinging, ECallReceiving, EInvited,
    ECallEstablished, JBalanceReceived, JContact;

    public int getValue() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** The state reported by the library as val; an unknown value is EAccessPoint. */
    public static CallState fromValue(int val) {
        return val >= 0 && val < values().length ? values()[val] : EAccessPoint;
    }

    public static CallState fromCode(int code) {
        return fromValue(code);
    }
}
