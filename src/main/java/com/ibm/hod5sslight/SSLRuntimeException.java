package com.ibm.hod5sslight;

/**
 * This class signals an SSL/TLS related error condition during the negotiation or
 * exchange of data on an SSL/TLS connection.
 */
public class SSLRuntimeException extends CL3Exception {
  // Add reason texts below in exactly the same order as reason codes defined below
  private static String[] reasonCodes =
  {
    "Wrong usage",                              // WRONG_USAGE = 1
    "Wrong format",                             // WRONG_FORMAT = 2
    "Wrong signature",                          // WRONG_SIGNATURE = 3
    "Wrong password",                           // WRONG_PASSWORD = 4
    "Token blocked",                            // TOKEN_BLOCKED = 5
    null,
    null,
    null,
    null,
    "Mismatch of certificate issuer/subject names", // CERT_NAME = 10
    "Certificate type not supported",           // CERT_UNSUPPORTED = 11
    "Certificate not yet valid",                // CERT_INVALID = 12
    "Certificate expired",                      // CERT_EXPIRED = 13
    "Certificate verification failed",          // CERT_SIGNATURE = 14
    "Erroneous certificate",                    // CERT_ERROR = 15
    null,
    null,
    null,
    null,
    "No common cipher suites",                  // NO_CIPHER_SUITE = 20
    "No common compression methods",            // NO_COMPRESSION_METHOD = 21
    "No certificate",                           // NO_CERTIFICATE = 22
    "Unsupported format or feature",            // UNSUPPORTED = 23
    "Obsolete",                                 // OBSOLETE = 24
    "Certificate revoked",                      // CERT_REVOKED = 25
    "Incomplete",                               // INCOMPLETE = 26
    "Name exists",                              // NAME_EXISTS = 27
    "Key exists",                               // KEY_EXISTS = 28
    "Bad serial number",                        // BAD_SERIAL_NUMBER = 29
    "Authorization failed",                     // AUTH_FAILED = 30
    "CA retired",                               // CA_RETIRED = 31
    "Missing nonce",                            // MISSING_NONCE = 32
    "Wrong nonce" };                            // WRONG_NONCE = 33

  /** Wrong usage */                            // 00001h
  public static final int WRONG_USAGE = 1;
  /** Wrong format */                           // 00002h
  public static final int WRONG_FORMAT = 2;
  /** Wrong signature */                        // 00003h
  public static final int WRONG_SIGNATURE = 3;
  /** Wrong password */                         // 00004h
  public static final int WRONG_PASSWORD = 4;
  /** Token blocked */                          // 00005h
  public static final int TOKEN_BLOCKED = 5;
  /** Mismatch of certificate issuer/subject names */ // 0000Ah
  public static final int CERT_NAME = 10;
  /** Certificate type not supported */         // 0000Bh
  public static final int CERT_UNSUPPORTED = 11;
  /** Certificate not yet valid */              // 0000Ch
  public static final int CERT_INVALID = 12;
  /** Certificate expired */                    // 0000Dh
  public static final int CERT_EXPIRED = 13;
  /** Certificate verification failed */        // 0000Eh
  public static final int CERT_SIGNATURE = 14;
  /** Erroneous certificate */                  // 0000Fh
  public static final int CERT_ERROR = 15;
  /** No common cipher suites */                // 00014h
  public static final int NO_CIPHER_SUITE = 20;
  /** No common compression methods */          // 00015h
  public static final int NO_COMPRESSION_METHOD = 21;
  /** No certificate */                         // 00016h
  public static final int NO_CERTIFICATE = 22;
  /** Unsupported format or feature */          // 00017h
  public static final int UNSUPPORTED = 23;
  /** Obsolete */                               // 00018h
  public static final int OBSOLETE = 24;
  /** Certificate revoked */                    // 00019h
  public static final int CERT_REVOKED = 25;
  /** Incomplete */                             // 0001Ah
  public static final int INCOMPLETE = 26;
  /** Name exists */                            // 0001Bh
  public static final int NAME_EXISTS = 27;
  /** Key exists */                             // 0001Ch
  public static final int KEY_EXISTS = 28;
  /** Bad serial number */                      // 0001Dh
  public static final int BAD_SERIAL_NUMBER = 29;
  /** Authorization failed */                   // 0001Eh
  public static final int AUTH_FAILED = 30;
  /** CA retired */                             // 0001Fh
  public static final int CA_RETIRED = 31;
  /** Missing nonce */                          // 00020h
  public static final int MISSING_NONCE = 32;
  /** Wrong nonce */                            // 00021h
  public static final int WRONG_NONCE = 33;


  /**
   * Constructs a new exception with <code>null</code> as its detail message.
   */
  public SSLRuntimeException() {
  }

  public SSLRuntimeException(final int reason) {
    this.reason = reason;
  }

  public SSLRuntimeException(final int reason, final Throwable throwable) {
    super(throwable);
    this.reason = reason;
  }

  /**
   * Returns the detail message of this exception instance.
   * 
   * @return the detail message of this exception instance
   */
  public String getMessage() {
    if (reason < 0)
      return super.getMessage();
    return "reason=" + reason + " (" + (reason < WRONG_USAGE || reason > reasonCodes.length ? "?" : reasonCodes[reason - WRONG_USAGE]) + ")";
  }
}
