package com.ibm.hod5sslight;

import java.io.IOException;
import java.net.InetAddress;

/**
 * SSLException represents communication errors caused by secure communication.
 * 
 */

public class SSLException 
extends IOException
{
    /** 
     * An array containing names of the alert codes.
     */
    static final String[] alertCodes = 
    {
        null, null, null, null, null, null, null, null, null,
        "unexpected message",
        null, null, null, null, null, null, null, null, null,
        "bad record MAC",
        "decryption failed",
        "record overflow",
        null, null, null, null, null, null, null, 
        "decompression failure",
        null, null, null, null, null, null, null, null, null,
        "handshake failure",
        "no certificate",
        "bad certificate",
        "unsupported certificate",
        "certificate revoked",
        "certificate expired",
        "unknown certificate",
        "illegal parameter",
        "unknown CA",
        "access denied",
        "decode error",
        "decrypt error",
        null, null, null, null, null, null, null, null, 
        "export restriction",
        null, null, null, null, null, null, null, null, null,
        "protocol version",
        "insufficient security",
        null, null, null, null, null, null, null, null,
        "internal error",
        null, null, null, null, null, null, null, null, null,
        "user canceled"
    };

    /** 
     * An array containing names of the reason codes.
     */
    private static final String[] reasonCodes = 
    {
               "alert",
               "peer alert",
               "timeout",
               "EOF"
    };

    /** 
     * An alert code meaning that an inappropriate message was received.
     */
    public static final int UNEXPECTED_MESSAGE = 10;

    /** 
     * An alert code meaning that a record with an inappropriate MAC was 
     * received.
     */
    public static final int BAD_RECORD_MAC = 20;

    /** 
     * An alert code meaning that the decryption has failed.
     */
    public static final int DECRYPTION_FAILED = 21;

    /** 
     * An alert code meaning that a record overflow has occurred.
     */
    public static final int RECORD_OVERFLOW = 22;

    /** 
     * An alert code meaning that the decompression function received improper
     * input.
     */
    public static final int DECOMPRESSION_FAILURE = 30;

    /** 
     * An alert code meaning that fail to negotiate acceptable security 
     * parameters.
     */
    public static final int HANDSHAKE_FAILURE = 40;

    /** 
     * An alert code meaning that there was no eligible certificate.
     */
    public static final int NO_CERTIFICATE = 41;

    /** 
     * An alert code meaning that the certificate was corrupt.
     */
    public static final int BAD_CERTIFICATE = 42;

    /** 
     * An alert code meaning that the certificate type is not supported.
     */
    public static final int UNSUPPORTED_CERTIFICATE = 43;

    /** 
     * An alert code meaning that the certificate was revoked by its signer.
     */
    public static final int CERTIFICATE_REVOKED = 44;

    /** 
     * An alert code meaning that the certificate has expired.
     */
    public static final int CERTIFICATE_EXPIRED = 45;

    /** 
     * An alert code meaning that the certificate is unknown.
     */
    public static final int CERTIFICATE_UNKNOWN = 46;

    /** 
     * An alert code meaning that the parameter is out of range.
     */
    public static final int ILLEGAL_PARAMETER = 47;

    /** 
     * An alert code meaning that the certificate's CA is unknown.
     */
    public static final int UNKNOWN_CA = 48;

    /** 
     * An alert code meaning that a valid certificate was received but access 
     * control has rejected the sender.
     */
    public static final int ACCESS_DENIED = 49;

    /** 
     * An alert code meaning that a message could not be decoded.
     */
    public static final int DECODE_ERROR = 50;

    /** 
     * An alert code meaning that a handshake cryptographic operation failed.
     */
    public static final int DECRYPT_ERROR = 51;

    /** 
     * An alert code meaning that the key exchange or cipher selected would 
     * exceed export restriction requirements.
     */
    public static final int EXPORT_RESTRICTION = 60;

    /** 
     * An alert code meaning that the offered protocol version is not supported.
     */
    public static final int PROTOCOL_VERSION = 70;

    /** 
     * An alert code meaning that negotiation failure has occurred because at 
     * least one of the proposed cipher suites is not acceptable.
     */
    public static final int INSUFFICIENT_SECURITY = 71;

    /** 
     * An alert code meaning that an internal error unrelated to the protocol 
     * or the peer has occurred.
     */
    public static final int INTERNAL_ERROR = 80;

    /** 
     * An alert code meaning that the handshake is being canceled for reasons 
     * other than a protocol failure.
     */
    public static final int USER_CANCELED = 90;

    /** 
     * A reason code meaning an SSL alert.
     */
    public static final int ALERT = 1;

    /** 
     * A reason code meaning a peer SSL alert.
     */
    public static final int PEER_ALERT = 2;

    /** 
     * A reason code meaning a timeout.
     */
    public static final int TIMEOUT = 3;

    /** 
     * A reason code meaning an unexpected stream termination.
     */
    public static final int EOF = 4;


    /**
     * The reason for exception.
     */
    public int reason;


    /**
     * The SSL alert code.
     */
    public int alert;


    /**
     * A possible other exception.
     */
    public Exception exception;


    /**
     * The {@code Object} identifying the peer.
     */
    public Object correlator;


    /**
     * The peer network address.
     */
    public InetAddress peer;


    /**
     * Constructs the new {@code SSLException}.
     */
    public SSLException() 
    {
        super();
    }

    SSLException(int r, int a, Exception e) 
    {
        super();
        this.reason = r;
        this.alert = a;
        this.exception = e;
    }

    /**
     * Returns a detail of this {@code SSLException}.
     * 
     * @return the string identifying the exception
     */
    @Override
    public String getMessage() 
    {
        return "reason=" + this.reason + " (" + (this.reason >= 1 && this.reason <= reasonCodes.length ? reasonCodes[this.reason - 1] : "?") +"); "
              +"alert=" + this.alert + " (" + (this.alert  >= 1 && this.alert  <= alertCodes.length  ? alertCodes[this.alert  - 1] : "?") +"); "
              +"exception=" + this.exception;
    }
}
