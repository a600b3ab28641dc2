/*
 * Writes a signed JAR. Entry data passed to write is held in memory in 8192-byte blocks while two
 * running digests are kept for each entry, and only META-INF/FIPS.DAC reaches the underlying ZIP
 * stream before close(SSLCert). For each ordinary entry, closeEntry adds a Name/SHA1-Digest
 * section to the manifest text mf, and a section carrying the digest of that text to the
 * signature-file text sf. close(SSLCert) then writes the merged manifest, the .SF file, a
 * signature block over the .SF bytes, and finally replays every buffered entry in order. Incoming
 * .SF, .MF, .RSA and .DSA entries are dropped, but the content of META-INF/MANIFEST.MF is kept and
 * filtered into the new manifest.
 */
package com.ibm.hod5sslight;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SignedJarOutputStream extends ZipOutputStream
{
  /**
   * Scratch buffer, reused to build one manifest section at a time.
   */
  private StringBuffer sbuf = new StringBuffer(128);
  private CL3 md5, sha;
  /**
   * hashBuf holds the 0 to 63 bytes of the current entry that the digests have not yet received,
   * and is reused as output space for base64 text. hashes receives a 16-byte result at offset 0
   * and a 20-byte result at offset 16.
   */
  private byte[] hashBuf = new byte[64], hashes = new byte[16+20];
  /**
   * iBlock and blockPos mark where the next byte goes in blocks. zIndex is the slot of the entry
   * being written, and closeEntry advances it, so it also counts the closed entries.
   */
  private int hashBufLen, entryLen, iBlock, blockPos, zIndex;
  /**
   * The data of all entries lies end to end in these blocks with no gap between entries; close
   * relies on this when it walks them with one shared position.
   */
  private byte[][] blocks = new byte[1024][];
  /**
   * zLength[i] is the byte count of zEntry[i]; both arrays grow together by 1024 slots.
   */
  private int[] zLength = new int[1024];
  private StringBuffer mf, sf;
  private ZipEntry[] zEntry = new ZipEntry[1024];
  private boolean isFipsDacEntry, isManifestMfEntry;
  private byte[] manifestInput;
  private int manifestInputLen;
  private final static int BLOCK_SIZE = 8192;

  public SignedJarOutputStream (OutputStream outStream) throws IOException
    {
      super(outStream);
      mf = new StringBuffer(1024);
      sf = new StringBuffer(1024);
    }

  /**
   * Closes the previous entry first. A recorded entry gets slot zEntry[zIndex] and fresh digests.
   * A skipped entry leaves that slot null, so write drops its data (except for MANIFEST.MF, whose
   * bytes are captured) and closeEntry does nothing.
   */
  public void putNextEntry (ZipEntry e) throws IOException
    {
      closeEntry();
      String n;
      if ((n=e.getName().toLowerCase()).startsWith("meta-inf/") || e.isDirectory())
        {
          if (n.equals("meta-inf/fips.dac"))
            {
              isFipsDacEntry = true;
              super.putNextEntry(e);
              return;
            }
          else 
          if (n.equals("meta-inf/manifest.mf"))
            {
              isManifestMfEntry = true;
              manifestInput = new byte[BLOCK_SIZE];
              manifestInputLen = 0;
            }
          // Signature-related files of the incoming jar are not recorded, because close writes new
          // ones; other META-INF files and directories fall through and are recorded.
          if (n.endsWith(".sf") || n.endsWith(".mf") || n.endsWith(".rsa") || n.endsWith(".dsa"))
            return;
        }
      if (zIndex == zEntry.length)
        {
          System.arraycopy (zEntry, 0, (zEntry=new ZipEntry[zIndex+1024]), 0, zIndex);
          System.arraycopy (zLength, 0, (zLength=new int[zIndex+1024]), 0, zIndex);
        }
      zEntry[zIndex] = e;
      // Restarts both digests and empties hashBuf; with null data nothing is fed yet.
      digest (true, null, 0, hashBufLen=0, null);
      entryLen = 0;
    }

  public void write (byte[] b, int off, int len) throws IOException
    {
      if (isManifestMfEntry)
        {
          if (manifestInputLen + len > manifestInput.length)
            {
              // Grows the capture buffer to the needed size plus one more block.
              System.arraycopy (manifestInput, 0, manifestInput=new byte[manifestInputLen+len+BLOCK_SIZE], 0, manifestInputLen);
            }
          System.arraycopy (b, off, manifestInput, manifestInputLen, len);
          manifestInputLen += len;
        }
      else
      if (isFipsDacEntry)
        super.write (b, off, len);
      else
to_sf:  {
          // No recorded entry is open, for example a skipped .SF file, so the bytes are dropped.
          if (zIndex == zEntry.length || zEntry[zIndex] == null)
            break to_sf;
          int o=off, l=len, n;
          entryLen += len;
          // A write that crosses a block boundary fills the current block to 8192, moves to the
          // next one and continues with the rest; blocks are allocated on first use and the block
          // array grows by 1024 slots.
          for (; len>0;)
            {
              if (iBlock == blocks.length)
                System.arraycopy (blocks, 0, blocks=new byte[iBlock+1024][], 0, iBlock);
              if (blocks[iBlock] == null)
                blocks[iBlock] = new byte[BLOCK_SIZE];
              if (blockPos+len <= BLOCK_SIZE)
                {
                  System.arraycopy (b, off, blocks[iBlock], blockPos, len);
                  blockPos += len;
                  break;
                }
              System.arraycopy (b, off, blocks[iBlock], blockPos, n=BLOCK_SIZE-blockPos);
              ++iBlock;
              blockPos = 0;
              len -= n;
              off += n;
            }
          // The digests only receive whole 64-byte chunks, and the tail stays in hashBuf. Example:
          // with 10 bytes held and a 150-byte write, 54 bytes complete a chunk that is digested,
          // 64 of the remaining 96 are digested at once, and 32 are kept.
          if (hashBufLen > 0)
            {
              // The test is strictly less than 64, so a chunk that becomes exactly full takes the
              // path below and is digested at once.
              if (hashBufLen+l < hashBuf.length)
                {
                  System.arraycopy (b, o, hashBuf, hashBufLen, l);
                  hashBufLen += l;
                  break to_sf;
                }
              System.arraycopy (b, o, hashBuf, hashBufLen, n=(hashBuf.length-hashBufLen));
              digest (false, hashBuf, 0, hashBuf.length, null);
              o += n;
              l -= n;
            }
          // hashBuf.length is 64, a power of two, so this mask rounds l down to a multiple of 64.
          digest (false, b, o, n=l&~(hashBuf.length - 1), null);
          if ((hashBufLen = l-n) != 0)
            System.arraycopy (b, o+n, hashBuf, 0, hashBufLen);
        }
    }

  public void closeEntry() throws IOException
    {
      if (isFipsDacEntry)
        {
          isFipsDacEntry = false;
          super.closeEntry();
          return;
        }
      isManifestMfEntry = false;

      // Ends here when no recorded entry is open, as for skipped entries or a repeated call.
      if (zIndex == zEntry.length || zEntry[zIndex] == null)
        return;
      zLength[zIndex] = entryLen;
      String name = zEntry[zIndex++].getName();
      // Feeds in the held tail and takes the final results into hashes.
      digest (false, hashBuf, 0, hashBufLen, hashes);
      StringBuffer d = mf;
      // Other META-INF files are still written by close, but they get no section in mf or sf.
      if (name.toLowerCase().startsWith("meta-inf/"))
        return;
      // Runs twice. The first pass appends the entry's section with its 20-byte digest to mf and
      // hashes that section's UTF-8 bytes into hashes. The second pass appends the same name with
      // the section's digest to sf; d is then no longer mf, so the loop stops.
      do
        {
          int l = 16;
          sbuf.setLength (0);
          sbuf.append ("Name: ").append (name);
          // The base64 text goes into hashBuf, which is free once the entry is digested; the last
          // two of the characters counted by the encoder are left out.
          l=SMIME.base64encode (hashes, 16, 20, hashBuf, 0)-2;
          String s;
          sbuf.append ("\r\nSHA1-Digest: ");
          for (int j=0; j<l; j++)
            sbuf.append ((char)hashBuf[j]);
          sbuf.append ("\r\n\r\n");
          d.append (s=sbuf.toString());
          if (d != mf)
            break;
          byte[] r;
          digest (true, r=s.getBytes ("UTF8"), 0, r.length, hashes);
          d = sf;
        }
      while (true);
    }

  /**
   * Only this method writes the buffered entries: it writes the manifest, the signature file and
   * the signature block, then every recorded entry, and closes the stream.
   */
  public void close (SSLCert signerCert) throws IOException
    {
      closeEntry();
      String t = "Manifest-Version: 1.0\r\nCreated-By: IBM BlueZ - SSLite 3.37.2426 (HOD/Debug)\r\n";
      ZipEntry ze;
      byte[] d;
      String s;

      ze = new ZipEntry ("META-INF/MANIFEST.MF");
      ze.setMethod (ZipEntry.DEFLATED);
      ze.setExtra (new byte[] { (byte)0xfe, (byte)0xca, 0, 0 });
      super.putNextEntry (ze);
      // The manifest is the fixed header, then either the filtered incoming manifest or a blank
      // line ending the main section, then the per-entry sections from mf.
      super.write (d=(s=t + ((manifestInput==null) ? "\r\n" : filterInputManifest (manifestInput, manifestInputLen)) + mf).getBytes("UTF8"), 0, d.length);
      super.closeEntry();
      digest (true, d, 0, d.length, hashes);

      // t starts with the 8 characters of Manifest, so this header reads Signature-Version: 1.0
      // followed by the same Created-By line.
      s = "Signature" + t.substring(8) + "SHA1-Digest-Manifest: " + new String (hashBuf, 0, SMIME.base64encode (hashes, 16, 20, hashBuf, 0), "UTF8") + "\r\n" + sf;
      ze = new ZipEntry ("META-INF/BLUEZ.SF");
      ze.setMethod (ZipEntry.DEFLATED);
      super.putNextEntry (ze);
      super.write (d=s.getBytes ("UTF8"), 0, d.length);
      super.closeEntry();

      ze = new ZipEntry ("META-INF/BLUEZ." + ((signerCert.keyAlgorithm()==SSLCert.RSA) ? "RSA" : "DSA"));
      ze.setMethod (ZipEntry.DEFLATED);
      super.putNextEntry (ze);
      SSLCert[] cs = { signerCert };
      SSLCert[] cc = new SSLCert[64];
      cc[0] = signerCert;
      SSLCert ci = signerCert;
      int j=1;
      // Walks the issuer chain until there is no signer or a certificate is its own signer; the
      // array is then cut to the j certificates found.
      while ((ci=ci.signerCertificate()) != null && cc[j-1]!=ci)
        cc[j++]=ci;
      System.arraycopy (cc, 0, cc=new SSLCert[j], 0, j);
      // d still holds the .SF bytes, so the signed data covers the signature file.
      super.write (d=SMIME.encodeSignedData (d, cs, cc, false, false, null), 0, d.length);
      super.closeEntry();

      // ib and bi run across all entries, because each entry's bytes directly follow the previous
      // entry's; a position at 8192 moves to the next block before writing.
      for (int ib=0, bi=0, i=0; i<zIndex; i++)
        {
          super.putNextEntry (zEntry[i]);
          int l = zLength[i];
          byte[] b = blocks[ib];
          int n;

          while (l>0)
            {
              if (bi==BLOCK_SIZE)
                {
                  b = blocks[++ib];
                  bi=0;
                }
              super.write (b, bi, n=((bi+l > BLOCK_SIZE) ? BLOCK_SIZE-bi : l));
              bi += n;
              l -= n;
            }
          super.closeEntry();
        }
      super.close();
    }

  /**
   * With init set, both states restart. Any data given is fed to both, and a non-null hashes
   * receives the two results at offsets 0 and 16.
   */
  private void digest (boolean init, byte[] data, int ofs, int len, byte[] hashes)
    {
      if (init)
        {
          md5 = CL3.md5Init (md5);
          sha = CL3.shaInit (sha);
        }
      if (data != null)
        {
          CL3.md5 (md5, data, ofs, len, hashes, 0);
          CL3.sha (sha, data, ofs, len, hashes, 16);
        }
    }

  /**
   * Splits the incoming manifest into records separated by blank lines; a line starting with a
   * space continues the one before. A record is kept unless it begins with a Name: attribute whose
   * first line does not end in '/', so per-file sections are dropped and directory sections kept.
   * Lines ending in CR LF, LF or a lone CR are rewritten with CR LF.
   */
  private String filterInputManifest (byte[] data, int len)
    {
      int c, lastCharLine=0, lastChar1stLine, crc, colon, lineEnd, startLine;
      String s;
      StringBuffer rec=new StringBuffer(), buffer=new StringBuffer();

      boolean firstRecord = true;
      int pos=0;
      while (pos<len)
        {
          // One pass per attribute; a blank line leaves lastCharLine at 0, which ends the record.
          for (lastChar1stLine=0; pos<len;)
            {
              // crc and colon are set once per attribute, so continuation lines share the
              // keep-or-drop outcome reached for the attribute's name.
              for (lastCharLine=crc=0, colon=-1; pos<len;)
                {
                  for (lineEnd=startLine=pos; pos<len;)
                    {
                      // Bytes before the first colon are hashed as crc*31 + c, giving a hash of
                      // the attribute name; lastCharLine ends as the last byte that is neither CR
                      // nor LF.
                      c = data[lineEnd=pos++];
                      if (colon<0)
                        if (c == (int)':')
                          colon = pos;
                        else
                          crc = crc * 31 + c;
                      if (c == (int)'\n')
                        break;
                      if (c != (int)'\r')
                        {
                          lastCharLine = c;
                          continue;
                        }
                      // A CR followed by LF counts as a single line end.
                      if (pos != len && data[pos] == (int)'\n')
                        ++pos;
                      break;
                    }
                  // in the main section, drop the attributes whose name hashes to one of these values
                  if (colon < 0 || !firstRecord || crc != 1003645754 && crc != -931871332)
                    {
                      try
                        {
                          buffer.append (new String (data, startLine, lineEnd-startLine, "UTF8"));
                        }
                      catch (Exception e)
                        {
                          // impossible
                        }
                      buffer.append ("\r\n");
                    }
                  // Stops unless the next line is a continuation starting with a space.
                  if (pos == len || data[pos] != (int)' ')
                    break;
                }
              if (lastCharLine == 0)
                break;
              // Keeps the last character of the record's first attribute, which for Name: foo/ is
              // '/'.
              if (lastChar1stLine == 0)
                lastChar1stLine = lastCharLine;
            }
          // The record ended at the end of input without a blank line, so one is added.
          if (lastCharLine != 0)
            buffer.append ("\r\n");
          s = buffer.toString();
          buffer.setLength (0);
          if (!s.toLowerCase().startsWith("name: ") || lastChar1stLine == '/')
            rec.append (s);
          firstRecord = false;
        }
      // Empty input yields only the blank line that closes the main section.
      if (firstRecord)
        return "\r\n";
      return rec.toString();
    }
}
