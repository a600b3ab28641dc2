/*
 * Reads and writes PKCS12 data for an SSLToken. open walks the outer structure and checks the MAC
 * over the authenticated safe. It then decrypts encrypted parts and key bags in a copy of the
 * input and sorts the bags into certificates, keys, CRLs and data blobs. encode builds the same
 * structure backwards from the end of a scratch buffer, encrypting with pubEnc, privEnc and
 * iterCnt, and then adds a MacData built at the buffer's tail. Both use pbe to derive keys,
 * vectors and MACs, and crypt to frame encryption; open overwrites those three fields with what it
 * finds, so a later encode reuses a loaded file's settings.
 */
package com.ibm.hod5sslight;

/**
 * Internal implementation for PKCS12 format keystores.
 * */
public class SSLPKCS12Token extends SSLToken
{
    /**
     * Encoding fragments addressed only by offset: the code compares or copies slices starting at
     * 0, 2, 11, 22, 32, 42 and 53. The byte after a slice (content type, attribute code,
     * certificate or CRL type, algorithm number or bag type) is read or written separately, so
     * changing this string shifts every caller's offsets.
     */
    private final static byte[] asn1= CL3.getBytes("300906052B0E03021A050006092A864886F70D01070106092A864886F70D0109060A2A864886F70D0109060A2A864886F70D010C01060B2A864886F70D010C0A01");

    /**
     * Encodes each char as two big-endian bytes and leaves two zero bytes at the end; "ab" gives
     * 00 61 00 62 00 00, six bytes. The whole array is pbe's password input, so the zero pair is
     * part of every derived key and MAC.
     */
    private static final byte[] makeBMPString(String pass)
    {
        byte[] result= new byte[pass.length() * 2 + 2];
        for (int s = 0, len= pass.length(); s < len; s++){
            int c= pass.charAt(s);
            result[0 + s * 2]= (byte) (c >> 8);
            result[1 + s * 2]= (byte) c;
        }
        return result;
    }

    /**
     * Returns the offset after the element at start, with info[1] set to its content start and
     * info[0] to its content end. An indefinite-length constructed string (bit 0x20, length byte
     * 0x80) is rewritten so its segments' contents sit back to back from start, over the old
     * headers. A nested constructed segment is rejected. Callers must not reuse the element's
     * original bytes afterwards.
     */
    private static final int joinStr(byte buffer[], int start, int info[])
    {
        int next;
        // Join the segments of a constructed BER octet string in place
        if ((buffer[start] & 0x20) != 0 && buffer[start + 1] == (byte) 0x80){
            int out= start;
            next= start + 2;
            do{
                if ((buffer[next] & 0x20) != 0)
                    throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
                int segment= SSLCert.ckL(buffer, next, info);
                next= info[0];
                System.arraycopy(buffer, segment, buffer, out, next - segment);
                out+= next - segment;
            }while (buffer[next] != 0);
            info[0]= out;  // After last
            info[1]= start;
        }else{
            info[1]= SSLCert.ckL(buffer, start, info);
            next= info[0];
        }
        // Skip end-of-contents octets
        for (; next < buffer.length - 1 && buffer[next] == 0; next+= 2);
        return next;
    }

    /**
     * When true, pbe hashes each derived block after the first only once instead of pCnt times.
     * Only open sets it, for its single retry, and resets it in finally; encode is synchronized
     * like open, so it derives with the full count.
     */
    private boolean do_IKEYMAN_Bug= false;
    /**
     * Set by open only when the data could be read with the do_IKEYMAN_Bug derivation after the
     * first attempt failed; each open call clears it at the start.
     */
    public boolean IKEYMAN_P12= false;

    /**
     * Algorithm numbers as crypt uses them, one less than the byte after the shared algorithm
     * prefix; 3 and 5 have no constant. Key lengths: RC4 16, WEAK 5, DES 24, 3 16, RC2 16, 5 5
     * bytes. DES and 3 use the DES routine, RC2 and 5 use RC2, and NONE leaves data unencrypted in
     * encode.
     */
    public static final int NONE= -1;
    public static final int RC4= 0;
    public static final int WEAK= 1;
    public static final int DES= 2;
    public static final int RC2= 4;

    /**
     * Derives pLen bytes PKCS12 style from the id byte, pSalt[sOff..sOff+sLen) and pPwd: a 64-byte
     * block of id, then the salt and the password each repeated to a multiple of 64, hashed pCnt
     * times per 20-byte output block. crypt uses id 1 for keys and id 2 for the 8-byte vector. Id
     * 3 turns the first 20 bytes into an HMAC key over pSalt[macOff..macEnd) and returns the MAC
     * in result[0..20].
     */
    private final byte[] pbe(int pLen, int pCnt, int id, byte[] pPwd, byte[] pSalt, int sOff, final int sLen,
			     final int macOff, final int macEnd)
    {
        // For id 3 the array also serves as HMAC workspace: 64 key bytes (the derived bytes
        // followed by zeros), then 20 bytes for the inner digest, 84 in all.
        byte[] result= new byte[id==3 ? 84 : pLen];
        final int bs= 1 << 6;
        final int hashSize= 20;
        final int pwLen= pPwd == null ? 0 : pPwd.length;
        // Rounds lengths up to whole 64-byte blocks: a 10-char pass phrase gives a 22-byte string
        // and ppLen 64, a 16-byte salt gives psLen 64, so sPwd is 192 bytes.
        final int ppLen= (pwLen + bs - 1) / bs * bs;
        final int psLen= (sLen + bs - 1) / bs * bs;
        final byte[] sPwd= new byte[bs + ppLen + psLen];
        // dk holds whole 20-byte hash blocks: pLen 24 needs two blocks, so 40 bytes, of which
        // result keeps 24.
        final byte[] dk= new byte[(pLen + hashSize - 1) / hashSize * hashSize];
        int i, j, k, z;

        for (i= 0, z= bs; i < z; i++){
            sPwd[i]= (byte) id;
        }
        // j wraps by % sLen so the salt repeats; with sLen 0, psLen is 0 and this loop does not
        // run.
        for (j= 0, z+= psLen; i < z; i++){
            sPwd[i]= pSalt[sOff + j];
            j= (j + 1) % sLen;
        }
        // Same for the password; a null or empty one gives ppLen 0, so the % pwLen by zero is
        // never reached.
        for (j= 0, z+= ppLen; i < z; i++){
            sPwd[i]= pPwd[j];
            j= (j + 1) % pwLen;
        }
        for (k= 0; k < pLen; k+= hashSize){
            CL3.sha(null, sPwd, 0, sPwd.length, dk, k);
            // rounds 0 makes the loop below run no times, leaving a single hash for the block.
            final int rounds= k > 0 && do_IKEYMAN_Bug ? 0 : pCnt;
            // The first hash counts as round one, so pCnt 2000 gives 1 + 1999 hashes; pCnt 1 or 0
            // gives only the first.
            for (i= rounds; --i > 0; ){
                CL3.sha(null, dk, k, hashSize, dk, k);
            }
            /* a_k,j = (dk[j] + a_(k-1),j + 1) mod 2^8 */
            if (k + hashSize < pLen){
                // Needed only when another block follows. Each 64-byte block after the id block
                // gets the current hash (repeated to 64 bytes by i % hashSize) plus one, added as
                // a big-endian number from the last block down to z = 64. The carry is dropped
                // past the block's first byte, and the id block at 0..63 is left alone.
                for (z= sPwd.length - bs; z >= bs; z-= bs){
                    int a= 1;  // Initial carry
                    for (i= bs - 1; i >= 0; ){
                        a+= (dk[k + (i % hashSize)] & 0xff) + (sPwd[z + i] & 0xff);
                        sPwd[z + i--]= (byte) a;
                        a= a >>> 8;  // Dont eat my sign!
                    }
                }
            }
        }
        // Drops the part of the last hash block beyond pLen.
        System.arraycopy(dk, 0, result, 0, pLen);

        if (id == 3){
            // HMAC over pSalt[macOff..macEnd) keyed with the derived bytes
            i= j= bs;
            while (--i >= 0) result[i] ^= 0x36;
            CL3 h= CL3.shaInit(null);
            CL3.sha(h, result, 0, bs, null, 0);
            // The inner digest of the 0x36 block plus the covered bytes lands in result[64..84],
            // right behind the key block.
            CL3.sha(h, pSalt, macOff, macEnd - macOff, result, bs);
            while (--j >= 0) result[j] ^= 0x6a;
            // XORing 0x6a onto bytes already XORed with 0x36 gives key ^ 0x5c (0x36 ^ 0x6a =
            // 0x5c), so no second key copy is needed. This outer hash over all 84 bytes writes the
            // MAC to result[0..20].
            CL3.sha(null, result, 0, 84, result, 0);
        }

        return result;
    }

    // Our nice general purpose crypt service
    // Optional padding at end if encryption
    // Optional check and truncation of padding if decrypting
    private final int crypt(boolean encrypt, int algo, byte[] pass, int start0, byte[] work0, int offs0, int len0, int info[])
    {
        // When encrypting, the plaintext work0[offs0..offs0+len0) needs free room in front,
        // because padding shifts it left and the header is written before it. The return is then
        // the start of the algorithm identifier, followed by the ciphertext wrapped in tag start0.
        // When decrypting, start0 points at the identifier and algo only chooses whether pubEnc
        // (0) or privEnc records the algorithm found. The return is then the end of the plaintext
        // decrypted in place at offs0. info is used only when decrypting.
        int pos, iter, saltOff, saltLen, alg;
        if (encrypt){
            if (algo >= DES){
                int padlen= 8 - len0 % 8;
                // Block ciphers pad to a multiple of 8 with padlen bytes of value padlen, 1 to 8:
                // len0 13 gets three 3s to reach 16, and len0 16 gets eight 8s to reach 24. The
                // data moves padlen bytes left, so the padded end stays where the caller put it.
                System.arraycopy(work0, offs0, work0, offs0-= padlen, len0);
                for (int pl= padlen; pl-- > 0; ) work0[offs0 + len0++]= (byte) padlen;
            }
            // Wrap the data with tag start0 and prepend the algorithm parameters
            int end;
            // wTLV writes a header in front of bytes already present and returns the new start, so
            // everything is built last field first.
            pos= end= SSLCert.wTLV(work0, offs0, start0, len0, null);
            int ic;
            // The count goes in as the fewest big-endian bytes, at least one: 2000 becomes 07 D0.
            iter= ic= iterCnt;
            do{
                work0[--pos]= (byte) ic;
            }while ((ic>>>= 8) != 0);
            work0[pos - 1]= (byte) (end - pos);
            pos-= 2;
            work0[pos]= 2;
            pos-= 16;
            saltOff= pos;
            saltLen= 16;
            // The salt is written before key derivation because pbe below reads it from work0 at
            // saltOff.
            CL3.rng(null, work0, pos, 16);  // generate salt
            pos-= 2;
            work0[pos]= 4;
            work0[pos + 1]= 16;
            pos= SSLCert.wTLV(work0, pos, 48, end - pos, null);
            pos-= 12;
            // The 12-byte algorithm identifier is 11 shared bytes from asn1 offset 42 plus algo +
            // 1, the inverse of the decoding below.
            System.arraycopy(asn1, 42, work0, pos, 11);
            alg= algo;
            work0[pos + 11]= (byte) (algo + 1);
            pos= SSLCert.wTLV(work0, pos, 48, end - pos, null);
        }else{
            // Reads the identifier back: alg is its last byte minus one and must be 0 to 5. The
            // salt is the octet string inside the parameters after the 12 identifier bytes, and
            // the count is the integer after it.
            pos= SSLCert.ckL(work0, start0, info);
            if (!CL3.cmp(asn1, 42, work0, pos, 11) || (alg= work0[pos + 11] - 1) < 0 || alg > 5)
                throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
            saltOff= SSLCert.ckL(work0, SSLCert.ckL(work0, pos + 12, info), info);
            saltLen= info[0] - saltOff;
            pos= SSLCert.ckL(work0, info[0], info);
            iter= CL3.msbf(work0, pos, info[0] - pos);

            // Records the algorithm seen, in pubEnc for encrypted contents or privEnc for key
            // bags, so that encode reuses it.
            if (algo == 0)
                pubEnc= alg | pubEnc & alg & 1;
            else
                privEnc= alg | privEnc & alg & 1;
            // iterCnt keeps the highest count met, starting from the 1 that open sets.
            if (iter > iterCnt)
                iterCnt= iter;
        }

        // DES takes 24 bytes, cases 1 and 5 take 5 (40 bits), and the others take 16.
        final int keyLen= alg == DES ? 24 : alg != WEAK && alg != 5 ? 16 : 5;
        // Key and vector use the same salt and count but different id bytes, so they differ; RC4
        // gets no vector.
        final byte[] key= pbe(keyLen, iter, 1, pass, work0, saltOff, saltLen, 0, 0);
        byte[] vector= null;
        if (alg >= DES){
            vector= pbe(8, iter, 2, pass, work0, saltOff, saltLen, 0, 0);
        }
        switch (alg){
        case RC4:
        case WEAK:
            CL3.rc4(CL3.rc4Key(key, 0, keyLen), work0, offs0, work0, offs0, len0);
            break;
        case DES:
        case 3:
            CL3.des(CL3.desKey(key, 0, keyLen),
                (encrypt ? CL3.ENCRYPT : CL3.DECRYPT), vector, 0, work0, offs0, work0, offs0, len0);
            break;
        case RC2:
        case 5:
            // The effective RC2 key size is keyLen * 8 bits, 128 or 40.
            CL3.rc2(CL3.rc2Key(key, 0, keyLen, keyLen * 8),
                (encrypt ? CL3.ENCRYPT : CL3.DECRYPT), vector, 0, work0, offs0, work0, offs0, len0);
            break;
        default:
            throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
        }
        if (!encrypt){
            // RC4 output keeps its length. Block cipher output must end in valid padding: a last
            // byte of 3 needs the two bytes before it to be 3 too and cuts 3 bytes. A byte outside
            // 1..8 or any mismatch gives WRONG_FORMAT.
            pos= offs0 + len0;
            if (alg >= DES){  // Strip off padding
                int last= pos - 1;
                int have= work0[last];
                if (have < 1 || have > 8)
                    throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
                pos-= have;
                while (--last >= pos)
                    if (work0[last] != have)
                        throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
            }
        }
        // The start of the written header when encrypting, the end of the plaintext when
        // decrypting.
        return pos;
    }


    /**
     * Algorithm for encrypted contents in encode; the default 5 is RC2 with a 5-byte key. open
     * sets it to NONE and then to the algorithm of any content it decrypts.
     */
    public int pubEnc= 5;
    /**
     * Algorithm for key bags; NONE makes encode write keys unencrypted.
     */
    public int privEnc= DES;
    /**
     * Count for crypt and the MAC in encode. open resets it to 1 and raises it to the largest
     * count among the parts it decrypts; encode replaces a value below 1 with 1000.
     */
    public int iterCnt= 2000;

    /**
     * Loads certificates, keys, CRLs and data blobs from PKCS12 data.
     * The MAC is checked and encrypted content is read only when a pass phrase is given.
     * On failure the data is parsed once more with IKEYMAN's variant of the key derivation.
     * */
    public synchronized void open(final byte[] p12data, String passPhrase)
    throws SSLRuntimeException
    {
        byte[] p12= new byte[p12data.length];
        System.arraycopy(p12data, 0, p12, 0, p12data.length);  // BER strings are joined in place
        // Bags are triples of value, label from the name attribute, and local key id bytes (for
        // data bags, their type bytes); nBag steps by 3.
        Object[] bags= new Object[30];
        int nBag= 0;
        final int info[]= new int[2];
        // Reset so that after loading these describe this data: NONE unless a decryption reports
        // an algorithm, and count 1 unless a higher one is read.
        pubEnc= NONE;
        privEnc= NONE;
        iterCnt= 1;
        IKEYMAN_P12= false;
        int j= 0;
        int i= 0;
        nCerts= 0;

    parse: {
        try{
            // Outer checks: a SEQUENCE starting with the bytes 02 01 03, then a SEQUENCE starting
            // with the 11 shared bytes at asn1 offset 11, then [0] holding an octet string. Tag 04
            // and the constructed 24 both pass, since & 0xdf clears 0x20. Anything else falls
            // through to WRONG_FORMAT.
            if (p12[0] == 48 && p12[i= SSLCert.ckL(p12, 0, info)] == 2
                && (p12[i + 1] == 1 & p12[i + 2] == 3) && p12[i + 3] == 48
                && CL3.cmp(asn1, 11, p12, j= SSLCert.ckL(p12, i + 3, info), 11)
                && p12[j + 11] == (byte) 0xa0 && (p12[i= SSLCert.ckL(p12, j + 11, info)] & 0xdf) == 4){
                // The authenticated safe content becomes authOff..authEnd, joined if it came in
                // segments; j moves to the MacData after it.
                j= joinStr(p12, i, info);
                int authOff= info[1];
                int authEnd= info[0];
                // MacData follows the authenticated safe
                if (p12[j] == 48 && p12[j= SSLCert.ckL(p12, j, info)] == 48){
                    // i keeps the end of MacData so that a trailing iteration count can be
                    // detected below.
                    i= info[0];
                    j= SSLCert.ckL(p12, j, info);
                    // The digest algorithm, past its two header bytes, must start with the 7
                    // shared bytes at asn1 offset 2; otherwise UNSUPPORTED.
                    if (!CL3.cmp(asn1, 2, p12, j + 2, 7))
                        throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
                    int n;
                    // n is the short-form length of the algorithm sequence; an octet string of
                    // exactly 20 bytes must follow, its content starting at macOff.
                    if (p12[j] == 48 && p12[j + (n= p12[j + 1]) + 2] == 4 && p12[j + n + 3] == 20){
                        int macOff;
                        j= (macOff= j + n + 4) + 20;
                        if (p12[j] == 4){
                            int saltOff= SSLCert.ckL(p12, j, info);
                            int saltLen= info[0] - saltOff;
                            // When the salt ends the MacData, no count is present and 1 is used.
                            if (i > info[0]){  // Iteration count present
                                if (p12[j= info[0]] != 2)
                                    break parse;
                                j+= 2;
                                n= p12[j - 1];
                                i= CL3.msbf(p12, j, n);
                            }else
                                i= 1;
                            byte[] pBytes= null;
                            // The MAC is checked before anything in authOff..authEnd is joined or
                            // decrypted in place, since both rewrite those bytes. A mismatch
                            // throws WRONG_PASSWORD. Without a pass phrase there is no check, and
                            // encrypted parts are skipped.
                            if (passPhrase != null && !CL3.cmp(p12, macOff, pbe(20, i, 3, pBytes= makeBMPString(passPhrase),
                                p12, saltOff, saltLen, authOff, authEnd), 0, 20))
                                throw new SSLRuntimeException(SSLRuntimeException.WRONG_PASSWORD);
                            // Walks each ContentInfo of the authenticated safe; next is the offset
                            // after the current one's content.
                            i= SSLCert.ckL(p12, authOff, info);
                            while (i < authEnd){
                                i= SSLCert.ckL(p12, i, info);
                                // The content type after 10 shared bytes must be 1 (plain) or 6
                                // (encrypted); any other value ends parsing with WRONG_FORMAT.
                                if (!CL3.cmp(asn1, 11, p12, i, 10) || (j= p12[i + 10]) != 1 && j != 6)
                                    break parse;
                                i= SSLCert.ckL(p12, i + 11, info);
                                int next, end;
                                if (j == 6){
                                    i= SSLCert.ckL(p12, i, info);
                                    // Encrypted data must start with the INTEGER 02 01 00.
                                    if (CL3.msbf(p12, i, 3) != 0x020100)
                                        throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
                                    i= SSLCert.ckL(p12, i + 3, info);
                                    if (!CL3.cmp(asn1, 11, p12, i, 11))
                                        break parse;
                                    // j marks the algorithm identifier that crypt reads; the
                                    // encrypted bytes follow it and are joined first.
                                    SSLCert.ckL(p12, j= i + 11, info);
                                    next= joinStr(p12, info[0], info);
                                    if (pBytes == null){  // Encrypted content needs the pass phrase
                                        i= next;
                                        continue;
                                    }
                                    i= info[1];
                                    // Decrypts in place; end is the plaintext end after the
                                    // padding is removed.
                                    end= crypt(false, 0, pBytes, j, p12, i, info[0] - i, info);
                                }else{
                                    next= joinStr(p12, i, info);
                                    i= info[1];
                                    end= info[0];
                                }
                                // An empty contents sequence (length byte 0) is skipped; otherwise
                                // parsing steps into it to reach the first bag.
                                if (p12[i + 1] == 0)
                                    i= end;
                                else{
                                    int content;
                                    if (p12[content= SSLCert.ckL(p12, i, info)] == 48)
                                        i= content;
                                }
                                // For each bag, n is its end and j the end of its value; optional
                                // attributes follow the value.
                                while (i < end){
                                    i= SSLCert.ckL(p12, i, info);
                                    n= info[0];
                                    int bagType;
                                    // The bag type follows 12 shared bytes: 1 is imported as a key
                                    // directly, 2 is decrypted first, 3 becomes an SSLCert, 4 an
                                    // SSLCRL, and 5 a pair of byte arrays. Other types are
                                    // UNSUPPORTED.
                                    if (!CL3.cmp(asn1, 53, p12, i, 12) || (bagType= p12[i + 12]) < 1 || bagType >= 6)
                                        throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
                                    i= SSLCert.ckL(p12, i + 13, info);
                                    j= info[0];
                                    if (bagType == 5){
                                        // b = 1 copies the type identifier bytes into the third
                                        // slot, and b = 0 copies the data octets into the first.
                                        for (int b= 1; b >= 0; b--){
                                            i= SSLCert.ckL(p12, SSLCert.ckL(p12, i, info), info);
                                            int l= info[0] - i;
                                            byte[] bs= new byte[l];
                                            bags[nBag + b * 2]= bs;
                                            System.arraycopy(p12, i, bs, 0, l);
                                            i= info[0];
                                        }
                                    }else if (bagType != 3 && bagType != 4){
                                        if (bagType == 2){
                                            // Encrypted keys without a pass phrase are dropped
                                            // without taking a slot.
                                            if (pBytes == null){
                                                i= n;
                                                continue;
                                            }
                                            // i becomes the start of the algorithm identifier and
                                            // b the start of the encrypted octets; crypt with algo
                                            // 1 records the algorithm in privEnc.
                                            SSLCert.ckL(p12, i= SSLCert.ckL(p12, i, info), info);
                                            int b= SSLCert.ckL(p12, info[0], info);
                                            int l= crypt(false, 1, pBytes, i, p12, b, info[0] - b, info) - b;
                                            bags[nBag]= CL3.importKey(CL3.PKCS8, p12, b, l);
                                        }else if (bagType == 1){
                                            SSLCert.ckL(p12, i, info);
                                            bags[nBag]= CL3.importKey(CL3.PKCS8, p12, i, info[0] - i);
                                        }
                                    }else{
                                        i= SSLCert.ckL(p12, i, info);
                                        // Only type byte 22 for certificates or 23 for CRLs
                                        // (bagType + 19), followed by 1, is read; other kinds are
                                        // skipped without taking a slot.
                                        if (!CL3.cmp(asn1, 32, p12, i, 10) || p12[i + 10] - bagType != 19
                                            || p12[i + 11] != 1){
                                            i= n;
                                            continue;
                                        }
                                        int b= SSLCert.ckL(p12, SSLCert.ckL(p12, i + 12, info), info);
                                        int l= info[0] - b;
                                        byte[] x509= new byte[l];
                                        System.arraycopy(p12, b, x509, 0, l);
                                        if (bagType == 3){
                                            SSLCert cert;
                                            bags[nBag]= cert= new SSLCert(x509, null);
                                            nCerts++;
                                            cert.token= this;
                                            cert.flags= Integer.MIN_VALUE;  // Replaced by stored flags if present
                                        }else
                                            bags[nBag]= new SSLCRL(x509);
                                    }
                                    // Bag attributes
                                    i= j;
                                    // Attribute codes 20, 21 and 22 follow 10 shared bytes; other
                                    // attributes are ignored.
                                    if (i < n){
                                        int attrEnd;
                                        for (i= SSLCert.ckL(p12, i, info); i < n; i= attrEnd){
                                            i= SSLCert.ckL(p12, i, info);
                                            attrEnd= info[0];
                                            if (CL3.cmp(asn1, 22, p12, i, 10) && (j= p12[i + 10]) >= 20 && j <= 22){
                                                i= SSLCert.ckL(p12, i + 11, info);
                                                if (j == 20 && p12[i] == 30){  // Label as BMPString
                                                    int b= SSLCert.ckL(p12, i, info);
                                                    int l= info[0] - b;
                                                    StringBuffer buf= new StringBuffer(l);
                                                    // Two bytes per char, and an odd trailing byte is
                                                    // ignored: l 6 gives three chars.
                                                    while ((l-= 2) >= 0){
                                                        buf.append((char) CL3.msbf2(p12, b));
                                                        b+= 2;
                                                    }
                                                    bags[nBag + 1]= buf.toString();
                                                    continue;
                                                }
                                                // Code 21 keeps the key id bytes that pair keys with
                                                // certificates. Code 22 gives a certificate its
                                                // stored flags in place of the Integer.MIN_VALUE
                                                // marker.
                                                if ((j == 22 || j == 21) && p12[i] == 4){
                                                    int b= SSLCert.ckL(p12, i, info);
                                                    int l= info[0] - b;
                                                    if (j == 21){
                                                        byte[] lkid= new byte[l];
                                                        System.arraycopy(p12, b, lkid, 0, l);
                                                        bags[nBag + 2]= lkid;
                                                    }else if (bagType == 3)
                                                        ((SSLCert) bags[nBag]).flags= CL3.msbf(p12, b, l);
                                                }
                                            }
                                        }
                                    }
                                    // Jumps to the bag's end whatever the attribute loop consumed,
                                    // then claims the slot.
                                    i= n;
                                    nBag+= 3;
                                    bags= SSLToken.extend(bags, nBag, 60);
                                }
                                i= next;
                            }
                            // certs is sized by the certificate bags counted above, and nCerts
                            // restarts at 0 before the phases call append.
                            certs= new SSLCert[nCerts];
                            nCerts= 0;
                            blobs= new Object[nBlobs * 4];
                            nBlobs= 0;
                            SSLCert cert= null;
                            // -1: data blobs, 0: certs with keys, 1: other certs, 2: lone keys, 3: CRLs
                            for (int phase= -1; phase < 4; phase++){
                                n= 0;
                                // Each phase takes what earlier phases left; a consumed slot is
                                // nulled so later phases skip it.
                                for (i= 0; i < nBag; i+= 3){
                                    Object o;
                                    if ((o= bags[i]) == null)
                                        continue;
                                    if (phase == -1){
                                        if (o instanceof byte[]){
                                            addData((String) bags[i + 1], (byte[]) bags[i + 2], (byte[]) bags[i]);
                                            bags[i]= null;
                                        }
                                        continue;
                                    }
                                    if (phase == 0){
                                        byte[] id1;
                                        // A certificate with a key id is matched against slots
                                        // holding CL3 keys with equal id bytes; the first match
                                        // wins and consumes that key.
                                        if (!(o instanceof SSLCert) || (id1= (byte[]) bags[i + 2]) == null)
                                            continue;
                                        int l= id1.length;
                                        for (j= 0; j < nBag; j+= 3){
                                            byte[] id2;
                                            if ((id2= (byte[]) bags[j + 2]) == null
                                                || !(bags[j] instanceof CL3) || l != id2.length
                                                || !CL3.cmp(id1, 0, id2, 0, l))
                                                continue;
                                            (cert= (SSLCert) o).type= SSLCert.PRIVATE;
                                            // Sets flag 4 and clears the sign bit: the MIN_VALUE
                                            // marker becomes 4, and stored flags 5 stay 5.
                                            cert.flags= (cert.flags | 4) & 0x7fffffff;
                                            cert.privKey= (CL3) bags[j];
                                            // The label comes from the key's bag if it has one,
                                            // otherwise from the certificate's.
                                            cert.label= bags[j + 1] != null ? (String) bags[j + 1] : (String) bags[i + 1];
                                            bags[j]= null;
                                            break;
                                        }
                                        // Certificates without a matching key wait for phase 1.
                                        if (j >= nBag)
                                            continue;
                                    }else if (phase == 1){
                                        if (!(o instanceof SSLCert))
                                            continue;
                                        (cert= (SSLCert) o).label= (String) bags[i + 1];
                                        // A value still carrying the sign bit (no stored flags, or
                                        // a negative stored value) becomes flags 1.
                                        if ((cert.flags & 0x80000000) != 0)
                                            cert.flags= 1;
                                    }else if (phase == 2){
                                        if (!(o instanceof CL3))
                                            continue;
                                        // A key with no matching certificate becomes its own
                                        // key-only entry with flags 8.
                                        cert= new SSLCert((CL3) o, (CL3) o, (String) bags[i + 1]);
                                        cert.token= this;
                                        cert.flags= 8;
                                    }else{
                                        try{
                                            // A CRL that addCRL throws on is dropped silently.
                                            addCRL((SSLCRL) o, true);
                                        }catch (Exception e){}
                                        continue;
                                    }
                                    append(cert);
                                    bags[i]= null;
                                }
                            }
                            // Success path. A break parse, or any exception other than
                            // SSLRuntimeException, ends at the WRONG_FORMAT below.
                            return;
                        }
                    }
                }
            }
        }catch (SSLRuntimeException e){
            if (!do_IKEYMAN_Bug){  // Retry with IKEYMAN's key derivation
                try{
                    // Any SSLRuntimeException from the first attempt, WRONG_PASSWORD included,
                    // leads to one full reparse of the unmodified p12data. The flag only changes
                    // keys longer than 20 bytes (the 24-byte DES case); the MAC, vectors and other
                    // keys fit in one hash block.
                    do_IKEYMAN_Bug= true;
                    open(p12data, passPhrase);
                    IKEYMAN_P12= true;
                }finally{
                    do_IKEYMAN_Bug= false;
                }
                return;
            }
            // Inside the retry, the exception goes back to the first call, whose finally clears
            // the flag before passing it on.
            throw e;
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            System.out.print("");
        }
    }
        // Reached by break parse, by input that fails the structural checks, or after an
        // unexpected exception.
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    }


    /**
     * Encodes the token as DER PKCS12 data.
     * @param passPhrase the phrase used for encryption and the MAC
     * @return the PKCS12 data
     * */
    public synchronized byte[] encode(String passPhrase)
    {
        // The pass phrase feeds both crypt and the MAC; a null one fails here because
        // makeBMPString reads its length.
        final byte[] pwBytes= makeBMPString(passPhrase);
        // A first size guess. Building past the start of the buffer throws
        // IndexOutOfBoundsException, and the catch at the end doubles the buffer and starts over.
        byte[] p12= new byte[32768 + nCerts * 1024];
        if (iterCnt < 1)
            iterCnt= 1000;
        while (true){
            int m= 0;
            int contentEnd;
            int j= contentEnd= p12.length - 128;  // The MacData is built behind contentEnd
            try{
                SSLCert cc= null;
                // Certificates come first, then one entry per four blobs slots. Each entry is
                // written in front of the previous one, so later entries appear earlier in the
                // output.
                int count= nCerts + nBlobs / 4;
                for (int index= 0; index < count; index++){
                    int bag;
                    String name;
                    if (index >= nCerts){
                        bag= 4;
                        // m indexes the blob record: name, type bytes, data.
                        m= (index - nCerts) * 4;
                        name= (String) blobs[m];
                    }else{
                        bag= 1;
                        if ((cc= certs[index]) == null)
                            continue;
                        name= cc.label();
                    }
                    // 1: private key, 2: certificate, 3: CRLs, 4: data blob
                    for (; bag < 5; bag++){
                        // For each certificate: its key bag if it has a private key, its
                        // certificate bag unless it is a KEY_PAIR, then its persistent CRLs. The
                        // break after the CRLs means certificate entries never reach bag 4.
                        if ((bag == 1 && cc.privKey == null) || (bag == 2 && cc.type == SSLCert.KEY_PAIR))
                            continue;
                        if (bag == 3){  // CRLs
                            for (SSLCRL crl= cc.crls; crl != null; crl= crl.next){
                                if (!crl.persistent)
                                    continue;
                                int in0= j;
                                // Each CRL becomes a bag of type 4 with CRL type 23, matching what
                                // open accepts.
                                j= SSLCert.wTLV(p12, j, 4, -1, crl.x509);
                                j= SSLCert.wTLV(p12, j, 0xa0, in0 - j, null) - 12;
                                p12[j + 11]= 1;
                                p12[j + 10]= 23;
                                System.arraycopy(asn1, 32, p12, j, 10);
                                j= SSLCert.wTLV(p12, j, 48, in0 - j, null);
                                j= SSLCert.wTLV(p12, j, 0xa0, in0 - j, null) - 1;
                                p12[j]= 4;
                                j-= 12;
                                System.arraycopy(asn1, 53, p12, j, 12);
                                j= SSLCert.wTLV(p12, j, 48, in0 - j, null);
                            }
                            break;  // Done
                        }
                        // Bag attributes are written backwards from the end
                        int next= j, bagEnd= j, valueEnd= j;
                        // Attributes are written from code 22 down to 20, so they read 20, 21, 22
                        // in the output. next marks the end of the last attribute written, and j <
                        // next shows that this code produced a value.
                        for (int q= 22; q >= 20; q--){
                            if (bag == 2 && q == 22){
                                j-= 4;
                                // Flags as four big-endian bytes, read back by open's code 22
                                // branch.
                                CL3.msbf4(cc.flags, p12, j);
                            }else if (bag < 4 && q == 21 && cc.privKey != null){
                                j-= 4;
                                // The certificate's index is the local key id for both its key bag
                                // and its certificate bag, which is how open's phase 0 pairs them
                                // again.
                                CL3.msbf4(index, p12, j);
                            }else if (q == 20 && name != null){
                                // The label as two bytes per char, without the zero pair that
                                // makeBMPString adds.
                                int a= name.length();
                                while (--a >= 0){
                                    j-= 2;
                                    CL3.msbf2(name.charAt(a), p12, j);
                                }
                            }
                            if (j < next){
                                // The value becomes a BMPString (tag 30) or octet string inside a
                                // SET, prefixed by the 10 shared bytes from asn1 offset 22 and the
                                // code q, and closed as a SEQUENCE.
                                j= SSLCert.wTLV(p12, j= SSLCert.wTLV(p12, j, q == 20 ? 30 : 4, next - j, null), 49, next - j, null);
                                j-= 11;
                                System.arraycopy(asn1, 22, p12, j, 10);
                                p12[j + 10]= (byte) q;
                                j= SSLCert.wTLV(p12, j, 48, next - j, null);
                                next= j;
                            }
                        }
                        // All attributes go in one SET when there is any; valueEnd then marks
                        // where the bag value ends.
                        if (j < valueEnd)
                            j= SSLCert.wTLV(p12, j, 49, valueEnd - j, null);
                        valueEnd= j;
                        int type;
                        // A data blob is an octet string in [0] behind its type identifier, all in
                        // a SEQUENCE, with bag type 5.
                        if (bag == 4){
                            j= SSLCert.wTLV(p12, j, 4, -1, (byte[]) blobs[m + 2]);
                            j= SSLCert.wTLV(p12, j, 0xa0, valueEnd - j, null);
                            j= SSLCert.wTLV(p12, j, 6, -1, (byte[]) blobs[m + 1]);
                            j= SSLCert.wTLV(p12, j, 48, valueEnd - j, null);
                            type= 5;
                        }else if (bag == 1){
                            // The encoded private key is either encrypted with privEnc into a
                            // sequence of algorithm identifier and octet string (type 2) or left
                            // plain (type 1).
                            byte[] cont= cc.encodePrivateKey();
                            System.arraycopy(cont, 0, p12, j-= cont.length, cont.length);
                            if (privEnc != NONE){
                                j= crypt(true, privEnc, pwBytes, 4, p12, j, cont.length, null);
                                j= SSLCert.wTLV(p12, j, 48, valueEnd - j, null);
                                type= 2;
                            }else
                                type= 1;
                        }else{
                            // A certificate is an octet string of x509 in [0] behind certificate
                            // type 22, with bag type 3.
                            j= SSLCert.wTLV(p12, j, 4, -1, cc.x509);
                            j= SSLCert.wTLV(p12, j, 0xa0, valueEnd - j, null) - 12;
                            p12[j + 11]= 1;
                            p12[j + 10]= 22;
                            System.arraycopy(asn1, 32, p12, j, 10);
                            j= SSLCert.wTLV(p12, j, 48, valueEnd - j, null);
                            type= 3;
                        }
                        // Each bag value sits in [0] after the 12 shared bytes from asn1 offset 53
                        // and the type byte. bagEnd closes the bag so that the attributes fall
                        // inside it.
                        j= SSLCert.wTLV(p12, j, 0xa0, valueEnd - j, null) - 1;
                        p12[j]= (byte) type;
                        j-= 12;
                        System.arraycopy(asn1, 53, p12, j, 12);
                        j= SSLCert.wTLV(p12, j, 48, bagEnd - j, null);
                    }
                }
                // All bags form one contents sequence. It goes out as a plain data ContentInfo, or
                // as encrypted data when pubEnc is set.
                j= SSLCert.wTLV(p12, j, 48, contentEnd - j, null);
                if (pubEnc == NONE){
                    j= SSLCert.wTLV(p12, j, 4, contentEnd - j, null);
                    j= SSLCert.wTLV(p12, j, 0xa0, contentEnd - j, null);
                    j-= 11;
                    System.arraycopy(asn1, 11, p12, j, 11);
                    j= SSLCert.wTLV(p12, j, 48, contentEnd - j, null);
                }else{
                    // The encrypted content is tagged 0x80 and preceded by crypt's algorithm
                    // identifier. Then come the 11 shared bytes, version 02 01 00, and a content
                    // type whose last byte is set to 6, the form open's j == 6 branch reads.
                    j= crypt(true, pubEnc, pwBytes, 0x80, p12, j, contentEnd - j, null);
                    j-= 11;
                    System.arraycopy(asn1, 11, p12, j, 11);
                    j= SSLCert.wTLV(p12, j, 48, contentEnd - j, null) - 3;
                    p12[j + 2]= 0;
                    p12[j + 1]= 1;
                    p12[j]= 2;
                    j= SSLCert.wTLV(p12, j, 48, contentEnd - j, null);
                    j= SSLCert.wTLV(p12, j, 0xa0, contentEnd - j, null);
                    j-= 11;
                    System.arraycopy(asn1, 11, p12, j, 11);
                    p12[j + 10]= 6;
                    j= SSLCert.wTLV(p12, j, 48, contentEnd - j, null);
                }
                // The authenticated safe; the MAC covers authOff to contentEnd.
                j= SSLCert.wTLV(p12, j, 48, contentEnd - j, null);
                int authOff= j;
                j= SSLCert.wTLV(p12, j, 4, contentEnd - j, null);
                j= SSLCert.wTLV(p12, j, 0xa0, contentEnd - j, null);
                j-= 11;
                System.arraycopy(asn1, 11, p12, j, 11);
                // Version 02 01 03, which open requires.
                j= SSLCert.wTLV(p12, j, 48, contentEnd - j, null) - 3;
                p12[j + 2]= 3;  // Version 3
                p12[j + 1]= 1;
                p12[j]= 2;

                // MacData at the very end of the buffer
                CL3.shaInit(null);
                int macLen;
                // MacData is built at the buffer tail, in the 128 bytes kept free behind
                // contentEnd: count, salt, a 20-byte digest hole, and the algorithm bytes from
                // asn1 offset 0.
                int k= macLen= p12.length;
                // Count bytes are written as in crypt: iterCnt 2000 writes D0 then 07 going
                // backwards, with length byte 2.
                for (m= iterCnt; m > 0; m>>>= 8){
                    k--;
                    p12[k]= (byte) m;
                }
                k-= 2;
                p12[k]= 2;
                p12[k + 1]= (byte) (macLen - k - 2);
                k-= 16;
                int saltOff= k;
                // A fresh random 16-byte MAC salt.
                CL3.rng(null, p12, k, 16);
                int digestEnd;
                k= digestEnd= SSLCert.wTLV(p12, k, 4, 16, null);
                k-= 20;
                int hashOff= k;
                k= SSLCert.wTLV(p12, k, 4, 20, null);
                k-= 11;
                System.arraycopy(asn1, 0, p12, k, 11);
                k= SSLCert.wTLV(p12, k, 48, digestEnd - k, null);
                k= SSLCert.wTLV(p12, k, 48, macLen - k, null);
                // macLen becomes the length of the whole MacData element, from k to the end.
                macLen-= k;

                // The outer sequence header goes in front of the version. Its length covers both
                // the content and the MacData, which are not adjacent in the buffer.
                j= SSLCert.wTLV(p12, j, 48, contentEnd - j + macLen, null);
                // The MAC depends only on authOff..contentEnd, which is already final, so it can
                // be filled in after the headers.
                System.arraycopy(pbe(20, iterCnt, 3, pwBytes, p12, saltOff, 16, authOff, contentEnd), 0, p12, hashOff, 20);
                // Copies the two separate pieces into an exactly sized result.
                byte[] result= new byte[(m= contentEnd - j) + macLen];
                System.arraycopy(p12, j, result, 0, m);
                System.arraycopy(p12, k, result, m, macLen);
                return result;
            }catch (IndexOutOfBoundsException e){
                // Doubles the buffer and rebuilds everything, including new salts and a new MAC.
                p12= new byte[p12.length * 2];
            }
        }
    }

}
