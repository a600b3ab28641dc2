package com.ibm.hod5sslight;

/**
 * Base of the exceptions of the crypto library. Unchecked, so that callers need not declare it.
 * The reason code is negative unless a subclass sets one.
 */
public class CL3Exception extends RuntimeException {
  /** Reason code, -1 when none is set */
  public int reason = -1;

  public CL3Exception()
    {
    }

  public CL3Exception(Throwable cause)
    {
      super(cause);
    }
}
