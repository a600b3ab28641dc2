/*
 * Abstract base for a PKCS#11 library binding. Subclasses supply library info, the slot list and
 * slot-event waiting, while initialize and finalize default to doing nothing. It also holds
 * package helpers that the info classes use to render flag words and version numbers.
 */
package com.ibm.pkcs11;

public abstract class PKCS11
{
    protected PKCS11()
    {
    }

    public void libInitialize()
        throws PKCS11Exception
    {
    }

    public void libInitialize(Object initArgs)
        throws PKCS11Exception
    {
    }

    public void libFinalize()
        throws PKCS11Exception
    {
    }

    public abstract PKCS11Info getInfo()
        throws PKCS11Exception;

    public abstract PKCS11Slot[] getSlotList(boolean tokenPresent)
        throws PKCS11Exception;

    public PKCS11Slot getFirstTokenSlot()
        throws PKCS11Exception
    {
        PKCS11Slot[] slots = getSlotList(true);
        // Returns null when no slot has a token present.
        return slots.length > 0 ? slots[0] : null;
    }

    public abstract PKCS11Slot waitForSlotEvent(boolean block)
        throws PKCS11Exception;

    public String toString()
    {
        try {
            return getInfo().toString();
        } catch (PKCS11Exception e) {
            // Turns the checked exception into an unchecked one, because toString cannot declare
            // it.
            throw new RuntimeException(e.toString());
        }
    }

    protected void finalize()
    {
        try {
            // Finalization calls libFinalize and discards anything it throws.
            libFinalize();
        } catch (Throwable e) {
        }
    }

    /**
     * flagList and flagNames are parallel arrays. Each matched bit is named and cleared, and any
     * bits left over are printed in hex. For example, with the mechanism lists, 0x40000101 gives
     * "HW|ENCRYPT|0x40000000", and zero gives "0x0".
     */
    static String flagsToString(int f, int[] flagList, String[] flagNames,
        String separator)
    {
        if (f == 0)
            return "0x0";
        StringBuffer buf = new StringBuffer(64);
        String sep = "";

        for (int i = 0; i < flagList.length; i++)
        {
            if ((flagList[i] & f) != 0)
            {
                buf.append(sep); buf.append(flagNames[i]); f &= ~flagList[i];
                sep = separator;
            }
        }
        if (f != 0) {
            buf.append(sep); buf.append("0x"); buf.append(Integer.toString(f, 16));
        }
        return buf.toString();
    }

    /**
     * The major number is everything above the low byte, and the minor is the low byte printed as
     * at least two digits. For example, 0x0214 gives "2.20" and 0x0205 gives "2.05".
     */
    static String versionString(int version)
    {
        StringBuffer buf = new StringBuffer();
        int major = version >> 8;
        int minor = version & 255;
        buf.append(major);
        buf.append(".");
        buf.append(minor/10);
        buf.append(minor%10);
        return buf.toString();
    }
}
