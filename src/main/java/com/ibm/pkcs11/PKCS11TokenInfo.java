/*
 * Immutable snapshot of a token's description, flag bits, session and PIN limits, memory figures
 * and versions. toString formats it as a labelled multi-line report. Session and memory values
 * treat -1 as "unavailable" and, for the two maximum counts, 0 as "effectively infinite". Flags
 * and versions are formatted by the shared PKCS11 helpers.
 */
package com.ibm.pkcs11;

public class PKCS11TokenInfo
{
    public static final int RNG                     = 0x00000001;
    public static final int WRITE_PROTECTED         = 0x00000002;
    public static final int LOGIN_REQUIRED          = 0x00000004;
    public static final int USER_PIN_INITIALIZED    = 0x00000008;
    public static final int EXCLUSIVE_EXISTS        = 0x00000010;
    public static final int RESTORE_KEY_NOT_NEEDED  = 0x00000020;
    public static final int CLOCK_ON_TOKEN          = 0x00000040;
    public static final int SUPPORTS_PARALLEL       = 0x00000080;
    public static final int PROTECTED_AUTHENTICATION_PATH = 0x00000100;
    public static final int DUAL_CRYPTO_OPERATIONS  = 0x00000200;
    public static final int TOKEN_INITIALIZED       = 0x00000400;
    public static final int SECONDARY_AUTHENTICATION = 0x00000800;
    /**
     * The bits between 0x800 and 0x10000 have no constant here, so a set bit in that range prints
     * in hex.
     */
    public static final int USER_PIN_COUNT_LOW      = 0x00010000;
    public static final int USER_PIN_FINAL_TRY      = 0x00020000;
    public static final int USER_PIN_LOCKED         = 0x00040000;
    public static final int USER_PIN_TO_BE_CHANGED  = 0x00080000;
    public static final int SO_PIN_COUNT_LOW        = 0x00100000;
    public static final int SO_PIN_FINAL_TRY        = 0x00200000;
    public static final int SO_PIN_LOCKED           = 0x00400000;
    public static final int SO_PIN_TO_BE_CHANGED    = 0x00800000;

    /**
     * -1 is a sentinel in the count and memory fields.
     */
    public static final int UNAVAILABLE_INFORMATION = -1;
    /**
     * A sentinel that only the two maximum-count fields interpret, through infinite().
     */
    public static final int EFFECTIVELY_INFINITE    = 0;


    /**
     * Must match flagNames entry for entry and in order.
     */
    static final int[] flagList =
    {
        RNG,
        WRITE_PROTECTED,
        LOGIN_REQUIRED,
        USER_PIN_INITIALIZED,
        EXCLUSIVE_EXISTS,
        RESTORE_KEY_NOT_NEEDED,
        CLOCK_ON_TOKEN,
        SUPPORTS_PARALLEL,
        PROTECTED_AUTHENTICATION_PATH,
        DUAL_CRYPTO_OPERATIONS,
        TOKEN_INITIALIZED,
        SECONDARY_AUTHENTICATION,
        USER_PIN_COUNT_LOW,
        USER_PIN_FINAL_TRY,
        USER_PIN_LOCKED,
        USER_PIN_TO_BE_CHANGED,
        SO_PIN_COUNT_LOW,
        SO_PIN_FINAL_TRY,
        SO_PIN_LOCKED,
        SO_PIN_TO_BE_CHANGED
    };

    static final String[] flagNames =
    {
        "RNG",
        "WRITE_PROTECTED",
        "LOGIN_REQUIRED",
        "USER_PIN_INITIALIZED",
        "EXCLUSIVE_EXISTS",
        "RESTORE_KEY_NOT_NEEDED",
        "CLOCK_ON_TOKEN",
        "SUPPORTS_PARALLEL",
        "PROTECTED_AUTHENTICATION_PATH",
        "DUAL_CRYPTO_OPERATIONS",
        "TOKEN_INITIALIZED",
        "SECONDARY_AUTHENTICATION",
        "USER_PIN_COUNT_LOW",
        "USER_PIN_FINAL_TRY",
        "USER_PIN_LOCKED",
        "USER_PIN_TO_BE_CHANGED",
        "SO_PIN_COUNT_LOW",
        "SO_PIN_FINAL_TRY",
        "SO_PIN_LOCKED",
        "SO_PIN_TO_BE_CHANGED"
    };

    private String label;
    private String manufacturer;
    private String model;
    private String serialNumber;
    private int flags;
    private int maxSessionCount;
    private int sessionCount;
    private int maxRwSessionCount;
    private int rwSessionCount;
    private int maxPinLen;
    private int minPinLen;
    private int totalPublicMemory;
    private int freePublicMemory;
    private int totalPrivateMemory;
    private int freePrivateMemory;
    /**
     * Encoded with the major number above the low byte and the minor in the low byte, as read by
     * PKCS11.versionString.
     */
    private int hardwareVersion;
    private int firmwareVersion;
    /**
     * May be null, in which case toString leaves out the UTC time line.
     */
    private String utcTime;

    /**
     * Stores every argument as given, with no validation.
     */
    public PKCS11TokenInfo(
        String label, String manufacturer, String model, String serialNumber,
        int flags, int maxSessionCount, int sessionCount,
        int maxRwSessionCount, int rwSessionCount, int maxPinLen,
        int minPinLen, int totalPublicMemory, int freePublicMemory,
        int totalPrivateMemory, int freePrivateMemory, int hardwareVersion,
        int firmwareVersion, String utcTime)
    {
        this.label = label;
        this.manufacturer = manufacturer;
        this.model = model;
        this.serialNumber = serialNumber;
        this.flags = flags;
        this.maxSessionCount = maxSessionCount;
        this.sessionCount = sessionCount;
        this.maxRwSessionCount = maxRwSessionCount;
        this.rwSessionCount = rwSessionCount;
        this.maxPinLen = maxPinLen;
        this.minPinLen = minPinLen;
        this.totalPublicMemory = totalPublicMemory;
        this.freePublicMemory = freePublicMemory;
        this.totalPrivateMemory = totalPrivateMemory;
        this.freePrivateMemory = freePrivateMemory;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.utcTime = utcTime;
    }

    public String label()
    {
        return label;
    }

    public String manufacturer()
    {
        return manufacturer;
    }

    public String model()
    {
        return model;
    }

    public String serialNumber()
    {
        return serialNumber;
    }

    public int flags()
    {
        return flags;
    }

    public int maxSessionCount()
    {
        return maxSessionCount;
    }

    public int sessionCount()
    {
        return sessionCount;
    }

    public int maxRwSessionCount()
    {
        return maxRwSessionCount;
    }

    public int rwSessionCount()
    {
        return rwSessionCount;
    }

    public int maxPinLen()
    {
        return maxPinLen;
    }

    public int minPinLen()
    {
        return minPinLen;
    }

    public int totalPublicMemory()
    {
        return totalPublicMemory;
    }

    public int freePublicMemory()
    {
        return freePublicMemory;
    }

    public int totalPrivateMemory()
    {
        return totalPrivateMemory;
    }

    public int freePrivateMemory()
    {
        return freePrivateMemory;
    }

    public int hardwareVersion()
    {
        return hardwareVersion;
    }

    public int firmwareVersion()
    {
        return firmwareVersion;
    }

    public String utcTime()
    {
        return utcTime;
    }

    public String toString()
    {
        // Only the two maximum counts go through infinite(). Current counts and memory go through
        // unavailable(), so 0 prints as "0". PIN lengths print raw, so -1 shows as "-1".
        return "PKCS11TokenInfo:" +
            "\n    Label:             " + label +
            "\n    Manufacturer:      " + manufacturer +
            "\n    Model:             " + model +
            "\n    Serial:            " + serialNumber +
            "\n    Flags:             " + flagsToString(" | ") +
            "\n    Max sessions:      " + infinite(maxSessionCount) +
            "\n    Sessions:          " + unavailable(sessionCount) +
            "\n    Max RW sessions:   " + infinite(maxRwSessionCount) +
            "\n    RW sessions:       " + unavailable(rwSessionCount) +
            "\n    Max PIN len:       " + maxPinLen +
            "\n    Min PIN len:       " + minPinLen +
            "\n    Total public mem:  " + unavailable(totalPublicMemory) +
            "\n    Free public mem:   " + unavailable(freePublicMemory) +
            "\n    Total private mem: " + unavailable(totalPrivateMemory) +
            "\n    Free private mem:  " + unavailable(freePrivateMemory) +
            "\n    Hardware version:  " + PKCS11.versionString(hardwareVersion) +
            "\n    Firmware version:  " + PKCS11.versionString(firmwareVersion) +
            (utcTime != null ? "\n    UTC time:          " + utcTime : "");
    }

    public String flagsToString(String separator)
    {
        return PKCS11.flagsToString(flags, flagList, flagNames, separator);
    }

    /**
     * 0 prints as EFFECTIVELY_INFINITE and -1 as UNAVAILABLE_INFORMATION, so maxSessionCount = -1
     * prints "UNAVAILABLE_INFORMATION".
     */
    String infinite(int val)
    {
        return val == EFFECTIVELY_INFINITE ? "EFFECTIVELY_INFINITE" : unavailable(val);
    }
    /**
     * Only -1 is special. Every other value, including 0, prints as a decimal.
     */
    String unavailable(int val)
    {
        return val == UNAVAILABLE_INFORMATION ? "UNAVAILABLE_INFORMATION" : Integer.toString(val);
    }
}
