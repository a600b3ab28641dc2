/*
 * Immutable holder for one mechanism's key-size range and capability bit flags. The flags can be
 * rendered as names through the shared PKCS11 helper.
 */
package com.ibm.pkcs11;

public class PKCS11MechanismInfo
{
    public static final int HW                = 0x00000001;
    public static final int ENCRYPT           = 0x00000100;
    public static final int DECRYPT           = 0x00000200;
    public static final int DIGEST            = 0x00000400;
    public static final int SIGN              = 0x00000800;
    public static final int SIGN_RECOVER      = 0x00001000;
    public static final int VERIFY            = 0x00002000;
    public static final int VERIFY_RECOVER    = 0x00004000;
    public static final int GENERATE          = 0x00008000;
    public static final int GENERATE_KEY_PAIR = 0x00010000;
    public static final int WRAP              = 0x00020000;
    public static final int UNWRAP            = 0x00040000;
    public static final int DERIVE            = 0x00080000;
    /**
     * This sets the sign bit, so the constant is negative as an int. The helper still matches it
     * with a bitwise AND.
     */
    public static final int EXTENSION         = 0x80000000;

    /**
     * Must stay in the same order and length as flagNames, since the helper pairs them by index.
     */
    static final int[] flagList =
    {
        HW,
        ENCRYPT,
        DECRYPT,
        DIGEST,
        SIGN,
        SIGN_RECOVER,
        VERIFY,
        VERIFY_RECOVER,
        GENERATE,
        GENERATE_KEY_PAIR,
        WRAP,
        UNWRAP,
        DERIVE,
        EXTENSION
    };

    static final String[] flagNames =
    {
        "HW",
        "ENCRYPT",
        "DECRYPT",
        "DIGEST",
        "SIGN",
        "SIGN_RECOVER",
        "VERIFY",
        "VERIFY_RECOVER",
        "GENERATE",
        "GENERATE_KEY_PAIR",
        "WRAP",
        "UNWRAP",
        "DERIVE",
        "EXTENSION"
    };

    private int minKeySize;
    private int maxKeySize;
    private int flags;

    /**
     * Values are stored as given, with no range checks.
     */
    public PKCS11MechanismInfo(int minKeySize, int maxKeySize, int flags)
    {
        this.minKeySize = minKeySize;
        this.maxKeySize = maxKeySize;
        this.flags = flags;
    }

    public int minKeySize()
    {
        return minKeySize;
    }

    public int maxKeySize()
    {
        return maxKeySize;
    }

    public int flags()
    {
        return flags;
    }

    public String toString()
    {
        return "minKeySize=" + minKeySize +
            ", maxKeySize=" + maxKeySize +
            ", flags=" + flagsToString("|");
    }

    /**
     * Bits that have no name in flagList are appended in hex.
     */
    public String flagsToString(String separator)
    {
        return PKCS11.flagsToString(flags, flagList, flagNames, separator);
    }
}
