/*
 * Carries application data into the SSL connection: each write is passed to SSLRecordLayer.write
 * as record type 23. close detaches the layer once and asks it to close the stream, so later
 * closes do nothing. After close, write and flush throw IOException.
 */
package com.ibm.hod5sslight;

import java.io.IOException;
import java.io.OutputStream;

final class SSLOutputStream extends OutputStream{

  private byte [] one_byte= new byte [1];
  private SSLRecordLayer recordLayer;

  SSLOutputStream(SSLRecordLayer recordLayer) throws IOException {
    this.recordLayer= recordLayer;
  }

  public void close() throws IOException{
    SSLRecordLayer layer= recordLayer;
    if (layer != null){
      recordLayer= null;
      layer.closeStream();
    }
  }

  public void flush() throws IOException{
    SSLRecordLayer layer= recordLayer;
    if (layer == null)
      throw new IOException("Stream is closed");
    layer.out.flush();
  }

  /**
   * Synchronized because one_byte is a single buffer shared by all callers of this method.
   */
  public synchronized void write(int b) throws IOException{
    one_byte[0]= (byte) b;
    write(one_byte, 0, 1);
  }

  public void write(byte [] b) throws IOException{
    write(b, 0, b.length);
  }

  public void write(byte [] b, int off, int len) throws IOException{
    SSLRecordLayer layer= recordLayer;
    if (layer == null)
      throw new IOException("Stream is closed");
    layer.write(23, b, off, len, 1); // 23: application data record
  }

  protected void finalize(){}

}
