/*
 * Presents decrypted application data from an SSLRecordLayer as a FileInputStream. The superclass
 * is built on the descriptor of the layer's input, which must be a FileInputStream, while all
 * reads, available and skip go to the record layer. Closing detaches the layer and closes its
 * stream.
 */
package com.ibm.hod5sslight;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * SSL input stream of application data.
 * 
 */

final class SSLFileInputStream
extends FileInputStream
{
    private byte[] one_byte;
    private SSLRecordLayer rl;


    SSLFileInputStream(SSLRecordLayer rl)
    throws IOException
    {
        super(((FileInputStream)rl.in).getFD());
        this.rl = rl;
        this.one_byte = new byte[1];
    }


    @Override
    public void close()
    throws IOException
    {
        SSLRecordLayer r = this.rl;
        if (r != null)
        {
            // Detaching first makes a repeated close do nothing and makes later reads throw.
            this.rl = null;
            r.closeStream();
        }
    }


    @Override
    public int read(byte[] data)
    throws IOException
    {
        return read(data, 0, data.length);
    }


    @Override
    public synchronized int read()
    throws IOException
    {
        if (read(one_byte, 0, 1) == -1) return -1;
        return one_byte[0] & 0xff;
    }


    @Override
    public int read(byte[] data, int offset, int len)
    throws IOException
    {
        SSLRecordLayer r;
        if ((r = rl) == null) throw new IOException("Stream is closed");
        return r.read(data, offset, len);
    }


    @Override
    public int available()
    throws IOException
    {
        SSLRecordLayer r;
        if ((r = rl) == null) throw new IOException("Stream is closed");
        return r.available();
    }


    @Override
    public synchronized long skip(long len)
    throws IOException
    {
        long r;
        // Skips by reading one byte at a time, so it stops early at end of stream and returns the
        // count actually read.
        for (r=0; r<len; r++) if (read() < 0) break;
        return r;
    }


    @Override
    protected void finalize()
    {
    }
}
