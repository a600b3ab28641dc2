/*
 * Value holder whose fields only same-package code can set or construct; public getters expose
 * every field except file.
 */
package com.ibm.hod5sslight;

public class CRE {

  String id;
  String owner;
  String state;
  int certSerial;
  long lastModified;
  byte[] data;
  String file;

  public String getID()
   { return id; }

  public String getOwner()
   { return owner; }

  public String getState()
   { return state; }

  public int getCertSerial()
   { return certSerial; }

  public long getLastModified()
   { return lastModified; }

  /**
   * Returns the stored array itself, so caller changes alter this object.
   */
  public byte[] getData()
   { return data; }

  CRE() {}

} //CRE
