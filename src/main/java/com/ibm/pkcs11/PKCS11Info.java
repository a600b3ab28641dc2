/*
 * Keeps the four values a module reports about itself, as given to the constructor, and turns them
 * into labelled, indented text, decoding both packed versions through PKCS11.versionString.
 */
package com.ibm.pkcs11;

public class PKCS11Info
{
    private int cryptokiVersion;
    private String manufacturerID;
    private String libraryDescription;
    private int libraryVersion;

    /**
     * Versions are packed as in PKCS11.versionString: major in the high byte, minor in the low.
     */
    public PKCS11Info(int cryptokiVersion, String manufacturerID,
        String libraryDescription, int libraryVersion)
    {
        this.cryptokiVersion = cryptokiVersion;
        this.manufacturerID = manufacturerID;
        this.libraryDescription = libraryDescription;
        this.libraryVersion = libraryVersion;
    }

    public String toString()
    {
        // Each value goes on its own line under the heading; a null manufacturer or description
        // prints as the word null, since string concatenation converts it.
        return "PKCS11Info:" +
            "\n    Cryptoki version:  " + PKCS11.versionString(cryptokiVersion) +
            "\n    Manufacturer:      " + manufacturerID +
            "\n    Library:           " + libraryDescription +
            "\n    Library version:   " + PKCS11.versionString(libraryVersion);
    }
}
