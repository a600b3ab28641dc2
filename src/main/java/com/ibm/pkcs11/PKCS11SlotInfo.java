/*
 * Holds one slot's description, manufacturer ID, flag bits and hardware and firmware versions, all
 * set once by the constructor, which has no setters to follow it. tokenPresent tests one bit of
 * the flags. toString builds a multi-line report: flagsToString passes the flags with the parallel
 * flagList and flagNames arrays to PKCS11.flagsToString, and each version goes through
 * PKCS11.versionString.
 */
package com.ibm.pkcs11;

public class PKCS11SlotInfo
{
    /**
     * Each constant is a single bit, so several can be set in flags at once; flags 3, for example,
     * holds TOKEN_PRESENT and REMOVABLE_DEVICE.
     */
    public static final int TOKEN_PRESENT     = 0x00000001;
    public static final int REMOVABLE_DEVICE  = 0x00000002;
    public static final int HW_SLOT           = 0x00000004;

    /**
     * flagList and flagNames are parallel arrays; keep their order and length in step.
     */
    static final int[] flagList =
    {
        TOKEN_PRESENT,
        REMOVABLE_DEVICE,
        HW_SLOT
    };

    static final String[] flagNames =
    {
        "TOKEN_PRESENT",
        "REMOVABLE_DEVICE",
        "HW_SLOT"
    };

    private String slotDescription;
    private String manufacturerID;
    private int flags;
    private int hardwareVersion;
    private int firmwareVersion;

    /**
     * Values are stored as given, with no check, so flags may carry bits outside the three
     * constants.
     */
    public PKCS11SlotInfo(String slotDescription, String manufacturerID,
        int flags, int hardwareVersion, int firmwareVersion)
    {
        this.slotDescription = slotDescription;
        this.manufacturerID = manufacturerID;
        this.flags = flags;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
    }

    public boolean tokenPresent()
    {
        // Only the lowest bit decides: flags 0x5 gives true, 0x6 gives false.
        return (flags & TOKEN_PRESENT) != 0;
    }

    public String toString()
    {
        return "PKCS11SlotInfo:" +
            "\n    Description:       " + slotDescription +
            "\n    Manufacturer:      " + manufacturerID +
            "\n    Flags:             " + flagsToString(" | ") +
            "\n    Hardware version:  " + PKCS11.versionString(hardwareVersion) +
            "\n    Firmware version:  " + PKCS11.versionString(firmwareVersion);
    }

    public String flagsToString(String separator)
    {
        // toString passes " | " as the separator.
        return PKCS11.flagsToString(flags, flagList, flagNames, separator);
    }
}
