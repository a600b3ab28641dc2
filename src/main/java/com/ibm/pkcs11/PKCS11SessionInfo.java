/*
 * Immutable holder for a session's state code, flag bits and device error. It renders the flags
 * through the shared PKCS11 helper and the state through a local name table.
 */
package com.ibm.pkcs11;

public class PKCS11SessionInfo
{
    public static final int EXCLUSIVE_SESSION     = 0x00000001;
    public static final int RW_SESSION            = 0x00000002;
    public static final int SERIAL_SESSION        = 0x00000004;
    public static final int INSERTION_CALLBACK    = 0x00000008;

    /**
     * The state codes 0 to 4 double as indexes into stateStrings, so the two must stay aligned.
     */
    public static final int RO_PUBLIC_SESSION     = 0;
    public static final int RO_USER_FUNCTIONS     = 1;
    public static final int RW_PUBLIC_SESSION     = 2;
    public static final int RW_USER_FUNCTIONS     = 3;
    public static final int RW_SO_FUNCTIONS       = 4;

    /**
     * Parallel to flagNames by index.
     */
    private static final int[] flagList =
    {
        EXCLUSIVE_SESSION,
        RW_SESSION,
        SERIAL_SESSION,
        INSERTION_CALLBACK
    };

    private static final String[] flagNames =
    {
        "EXCLUSIVE_SESSION",
        "RW_SESSION",
        "SERIAL_SESSION",
        "INSERTION_CALLBACK"
    };

    private static final String[] stateStrings =
    {
        "RO_PUBLIC_SESSION",
        "RO_USER_FUNCTIONS",
        "RW_PUBLIC_SESSION",
        "RW_USER_FUNCTIONS",
        "RW_SO_FUNCTIONS"
    };

    /**
     * Not checked against the known codes, so any int may be stored.
     */
    private int state;
    private int flags;
    private int deviceError;

    public PKCS11SessionInfo(int state, int flags, int deviceError)
    {
        this.state = state;
        this.flags = flags;
        this.deviceError = deviceError;
    }

    public int state()
    {
        return state;
    }

    public int flags()
    {
        return flags;
    }

    public int deviceError()
    {
        return deviceError;
    }

    public String toString()
    {
        return "state=" + stateToString() +
            ", flags=" + flagsToString("|") +
            ", deviceError=" + deviceError;
    }

    public String flagsToString(String separator)
    {
        return PKCS11.flagsToString(flags, flagList, flagNames, separator);
    }

    public String stateToString()
    {
        return stateToString(state);
    }

    /**
     * Codes outside 0 to 4 are returned as plain numbers, e.g. 7 gives "7".
     */
    public static String stateToString(int state)
    {
        if (state < 0 || state > RW_SO_FUNCTIONS)
            return Integer.toString(state);
        return stateStrings[state];
    }
}
