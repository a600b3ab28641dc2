/*
 * Sends bytes written by the application through an SSLRecordLayer as application-data records,
 * while presenting as a FileOutputStream built on the descriptor of the layer's output, which must
 * be a FileOutputStream. Flush goes straight to the layer's raw output. Closing detaches the layer
 * and closes its stream, after which writes and flush throw.
 */
package com.ibm.hod5sslight;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SSL output stream of application data.
 * 
 */

final class SSLFileOutputStream
extends FileOutputStream
{
    private byte[] one_byte = new byte[1];
    private SSLRecordLayer rl;


    SSLFileOutputStream(SSLRecordLayer rl)
    throws IOException
    {
        super(((FileOutputStream)rl.out).getFD());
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
            // Clearing the field before closing makes a second close a no-op.
            this.rl = null;
            r.closeStream();
        }
    }


    @Override
    public void flush()
    throws IOException
    {
        SSLRecordLayer r;
        if ((r = rl) == null) 
        {
            throw new IOException("Stream is closed");
        }
        r.out.flush();
    }


    @Override
    public synchronized void write(int b)
    throws IOException
    {
        // Synchronized because the one-byte buffer is shared by all callers.
        one_byte[0] = (byte)b;
        write(one_byte, 0, 1);
    }


    @Override
    public void write(byte[] data)
    throws IOException
    {
        write(data, 0, data.length);
    }


    @Override
    public void write(byte[] data, int offset, int len)
    throws IOException
    {
        SSLRecordLayer r;
        if ((r = rl) == null) 
        {
            throw new IOException("Stream is closed");
        }
        // 23 is the application data record type
        r.write(23, data, offset, len, 1);
    }


    @Override
    protected void finalize()
    {
    }
}
