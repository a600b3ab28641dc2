/*
 * Loads a read-only key database into the token. Open checks the header and the password digest,
 * then walks fixed-length records. It decodes each record into a certificate, with an optional
 * private key decrypted by password-based DES, and adds it under its label. Writing and encoding
 * always throw WRONG_USAGE.
 */
package com.ibm.hod5sslight;

/**
 * An <code>SSLKDBToken</code> represents an SSL file stored as a key database.
 * 
 */

public class SSLKDBToken 
extends SSLToken
 {
    public static final int MAGIC = 14152, MAJOR = 3, MINOR = 2;


    @Override
    public void addData(String label, byte[] type, byte[] data) 
    {
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

    @Override
    public byte[] encode(String password) {
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

    @Override
    public void open(byte[] data, String password) 
    {
        try
        {
	        if (   CL3.msbf(data,  0, 4) != 0x37480302
	            || CL3.msbf(data,  8, 4) != 0x58353039
	            || CL3.msbf(data, 12, 4) != 0x4B455900
	        )
	        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	
	        byte[] pkey=new byte[256];
	        byte[] pwd;
	        pwd = password.getBytes("UTF8");
	        System.arraycopy(data, 0, pkey, 0, 48);
	        System.arraycopy(pwd, 0, pkey, 48, pwd.length);
	        // The password check hashes the first 48 header bytes plus the UTF-8 password with MD5
	        // and compares the result with the 16 bytes at offset 48; a password over 208 bytes
	        // overflows pkey and ends as WRONG_USAGE.
	        CL3.md5(null, pkey, 0, 48 + pwd.length, pkey, 0);
	        if (!CL3.cmp(pkey, 0, data, 48, 16))
	        throw new SSLRuntimeException(SSLRuntimeException.WRONG_PASSWORD);
	
	        int           reclen=CL3.msbf(data, 16, 4)                       // record length
	        ,             reccnt=CL3.msbf(data, 20, 4)                       // number of records
	        ;
	        int off=0x50;
	        int tmp;
	        byte[] key, cer, dk;
	        int[] iter = new int[1];
	        ASN1[] a = new ASN1[8];
	        // Records start at offset 0x50 and are reclen bytes apart; each carries its own length
	        // at offset 8 and its ASN.1 body from offset 12.
	        for (int rec=-1;++rec<reccnt;off+=reclen)                        // loop thru records
	        {
	         tmp=CL3.msbf(data, off+8, 4);                       // length of record-i
	         key = null;                                         // no PKEY by default
	         ASN1.scan("30(02[0&j]X[1]X[2&s]03[3])", data, off+12, tmp, a);
	         if (a[1].tag == 0xa2)                               // EncryptedObjectContainer
	         {
	          ASN1.scan("30(30[1+]30(30(06[4]30(04[5]02[6&j]))04[7]))", data, a[1].beg, a[1].len, a);
	          if (a[4].oidCRC() != 0xCC82FFD9)                 // PKCS5PBE oid
	          throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
	          dk = new byte[16];                                 // derived key
	          iter[0] = (Integer)a[6].obj;                       // number of iterations
	          System.arraycopy(pwd, 0, pkey, 0, pwd.length);
	          System.arraycopy(data, a[5].beg, pkey, pwd.length, tmp=a[5].len);  // SALT
	          CL3.md5(null, pkey, 0, pwd.length+tmp, pkey, 0);
	          // The MD5 of password and salt is rehashed iter-1 more times, so an iteration count
	          // of 1 hashes only once; the first 8 digest bytes become the DES key and the next 8
	          // are passed along with it.
	          for (;--iter[0]>0;) CL3.md5(null, pkey, 0, 16, pkey, 0);  // PBE
	          CL3.des(CL3.desKey(pkey, 0, 8), CL3.DECRYPT, pkey, 8, data, a[7].beg, key = new byte[tmp=a[7].len], 0, tmp);
	          // The last decrypted byte gives the padding length, so a value of 8 strips eight
	          // bytes.
	          tmp -= key[tmp-1];                                 // strip the padding
	          System.arraycopy(key, 0, key = new byte[tmp], 0, tmp);       // private key
	         }
	         else if (a[1].tag != 0xa1) throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
	         // In the encrypted case a[1] now holds the element captured by the inner scan.
	         cer = new byte[a[1].len];
	         System.arraycopy(data, a[1].beg, cer, 0, cer.length); // certificate
	         String label=(String)a[2].obj;
	         this.add(new SSLCert(cer, key, label), label);               // construct SSLCert
	        }
        }
        catch (SSLRuntimeException exception)
        {
        	throw exception;
        }
        catch (Exception exception)
        {
        	// Any other failure, such as short data or a null password, is reported as
        	// WRONG_USAGE.
        	throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        }
    }
}
