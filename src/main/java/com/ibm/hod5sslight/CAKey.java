package com.ibm.hod5sslight;

/** One CA signing key generation: its certificate, directory and CRL times (ms). */
class CAKey {

  Directory directory;
  SSLCert caCert;
  long expiry;
  long lastCRL;
  long nextCRL;
}
