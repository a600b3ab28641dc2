package com.ibm.hod5sslight;

/////////////////////////////////////////////////////////////////
//
// Extension: Certificate policies (2.5.29.32)
//


public class XPolicyInfo extends Extension {

	/**
	 * A policy qualifier. The id and the decoded fields are kept for printing, and the raw DER
	 * slice is kept for re-encoding.
	 */
	public static class Qualifier {
		String qid;
		String cpsuri;
		String noorg;
		String xtxt;
		int[] nonums;
		int qdbeg;
		int qdlen;
		/**
		 * The encoded qualifier lies at qdata[qdbeg, qdbeg+qdlen). For a decoded qualifier, qdata
		 * is the whole extension buffer, so the slice rarely starts at 0.
		 */
		byte[] qdata;

		public String id()             { return qid; }
		public String cpsUri()         { return cpsuri; }
		public String explicitText()   { return xtxt; }
		public String noticeOrg()      { return noorg; }
		/**
		 * Returns a copy, so callers cannot change the stored numbers.
		 */
		public int[] noticeNumbers()   { return nonums == null ? null : nonums.clone(); }
		/**
		 * Copies out only the qualifier's own slice, never the rest of a shared buffer.
		 */
		public byte[] value()          { byte[] d = new byte[qdlen]; System.arraycopy(qdata,qdbeg,d,0,qdlen); return d; }
		/**
		 * Used by decode, which sets every field directly.
		 */
		private Qualifier()            { }

		/**
		 * Make a qualifier with a CPS pointer.
		 * @param cpsUri   CPS URI
		 */
		public Qualifier(String cpsUri)
		{
			ASN1[] args = ASN1.make(2);
			args[0].obj = qid = "1.3.6.1.5.5.7.2.1";
			args[1].obj = cpsuri = cpsUri;
			// Room for the URI plus 64 bytes for tags, lengths and the OID. Encoding fills this
			// buffer from its end.
			qdata = new byte[cpsUri.length() + 64];
			// format writes so that the output ends at qdata.length and returns where it starts,
			// so the used part is the tail of qdata.
			qdbeg = ASN1.format("30(06[0&o]16[1&a])", qdata, qdata.length, args);
			qdlen = qdata.length - qdbeg;
		}

		/**
		 * Make a qualifier with a user notice.
		 * @param explicitText  text, or <i>null</i>
		 * @param noticeOrg     notice reference organization, or <i>null</i>
		 * @param noticeNumbers notice reference numbers, or <i>null</i>
		 */
		public Qualifier(String explicitText, String noticeOrg, int[] noticeNumbers)
		{
			int i,j,k;
			if ((noticeOrg == null)!=(noticeOrg == null))
				throw new IllegalArgumentException();
			ASN1[] args = ASN1.make(3);
			// Allows four bytes per character or number plus 64. For example, 10 text characters,
			// a 5-character org and 2 numbers give 4*17+64 = 132 bytes.
			qdata = new byte[4 * ((explicitText == null ? 0 : explicitText.length()) +
								  (noticeOrg == null ? 0 : noticeOrg.length()) +
								  (noticeNumbers == null ? 0 : noticeNumbers.length)) + 64];
			// i starts at the end, so when there is no text the notice reference is written flush
			// against the end.
			i = qdata.length;
			if ((xtxt = explicitText) != null) {
				args[0].obj = explicitText;
				i = ASN1.format("0C[0&u]", qdata, qdata.length, args);
			}
			// noticeNumbers must be non-null whenever noticeOrg is given, because its length is
			// read below.
			if ((noorg = noticeOrg) != null) {
				nonums = noticeNumbers;
				// Numbers are written last to first because output grows backwards, so they come
				// out in their original order. j remembers where the INTEGER list ends.
				for (j = i, k = noticeNumbers.length - 1; k >= 0; k--) {
					args[0].obj = new Integer(noticeNumbers[k]);
					i = ASN1.format("02[0&j]", qdata, i, args);
				}
				args[0].obj = noticeOrg;
				args[1].data = qdata;
				args[1].beg  = i;
				// args[1] covers the INTEGERs just written, from i up to j.
				args[1].len  = j - i;
				// Wraps the org and the number list in a SEQUENCE ending at j, so the reference
				// comes before the explicit text.
				i = ASN1.format("30(0C[0&u]30[1])", qdata, j, args);
			}
			args[0].obj = qid = "1.3.6.1.5.5.7.2.2";
			args[1].data = qdata;
			args[1].beg  = i;
			// Everything from i to the end, that is the reference and then the text, becomes the
			// user notice body.
			args[1].len  = qdata.length - i;
			qdbeg = ASN1.format("30(06[0&o]30[1])", qdata, qdata.length, args);
			qdlen = qdata.length - qdbeg;
		}
	}

	private String[] policies;
	private Qualifier[][] qualifiers;

	public int policies()          { return policies.length;}
	public String policy(int i)    { return policies[i];}
	public Qualifier[] qualifiers(int i) { return qualifiers[i] == null ? null : qualifiers[i].clone(); }

	/**
	 * Decode a certificate policies extension.
	 */
	boolean decode(int[] info)
	{
		// Parses the value between valBeg and valEnd. It returns false only when a notice number's
		// header or length runs past its sequence.
		byte[] data = this.data;	
		ASN1[] args = new ASN1[6];
		ASN1 a0 = args[0] = new ASN1();
		ASN1 a1 = args[1] = new ASN1();
		// a0 receives the contents of the outer SEQUENCE.
		ASN1.scan("30(*[0])", data, valBeg, valEnd - valBeg, args);
		// The policy count sizes both arrays before the loop.
		int n = ASN1.cntElements(data, a0.beg, a0.len);
		policies = new String[n];
		qualifiers = new Qualifier[n][];
		for (int i = 0; i < n; i++) {
			// Each pass reads one policy from the front of a0, and the trailing *[0] puts the rest
			// back in a0 for the next pass. a1 gets the optional qualifier SEQUENCE, and a null
			// a1.data means the policy has none.
			ASN1.scan("30(06[2&o]30?[1])*[0]", data, a0.beg, a0.len, args);
			policies[i] = (String)args[2].obj;
			if (a1.data != null) {
				int j,k,ii;
				int m = ASN1.cntElements(data, a1.beg, a1.len);
				qualifiers[i] = new Qualifier[m];
				for (j = 0; j < m; j++) {
					Qualifier q = qualifiers[i][j] = new Qualifier();
					// This uses the same consume-and-keep-remainder pattern on a1. args[2] gets
					// the qualifier body after its OID.
					ASN1.scan("30(06[3&o]*[2])*[1]", data, a1.beg, a1.len, args);
					q.qid = (String)args[3].obj;
					// A decoded qualifier points into the extension bytes rather than copying
					// them.
					q.qdata = data;
					q.qdbeg = args[2].beg;
					q.qdlen = args[2].len;
					// Only the two known OIDs get decoded fields. Any other qualifier keeps just
					// its id and raw slice, which toString prints as hex.
					switch (args[3].oidCRC()) {

						case 1987891414: // 1.3.6.1.5.5.7.2.1 Certificate Practices Statement (CPS) pointer
							ASN1.scan("16[3&a]", data, q.qdbeg, q.qdlen, args);
							q.cpsuri = (String)args[3].obj;
							break;

						case 1987891415: // 1.3.6.1.5.5.7.2.2 User notice
							// Both the notice reference and the explicit text are optional. Each
							// is tested below through its data field.
							ASN1.scan("30(30?[3](X[4&s]30[5])X?[2&s])", data, q.qdbeg, q.qdlen, args);
							if (args[2].data != null)
								q.xtxt = (String)args[2].obj;
							if (args[3].data != null) {
								q.noorg = (String)args[4].obj;
								// ii walks the INTEGERs of the notice number SEQUENCE.
								q.nonums = new int[ASN1.cntElements(data, ii = args[5].beg, args[5].len)];
								int end = args[5].beg + args[5].len;
								// Each step skips a one-byte tag, a one-byte length and the
								// content.
								for (k = 0; k < q.nonums.length; ii += 2 + (data[ii+1]&255), k++) {
									int len;
									// Rejects a header past the end, a long-form length byte (read
									// as a negative signed byte, e.g. 0x81 is -127), or content
									// past the end.
									if (ii + 2 > end || (len = data[ii+1]) < 0 || ii + 2 + len > end)
										return false;
									q.nonums[k] = CL3.msbf(data, ii+2, len);
								}
							}
							break;
					}
				}
			}
		}
		return true;
	}
	/**
	 * Used before decode, which fills the fields.
	 */
	XPolicyInfo() {}

	/**
	 * Print
	 */
	public String toString()
	{
		// For each qualifier, only the first non-null of CPS URI, text or notice org is printed. A
		// notice that has both text and an org shows only the text.
		StringBuffer buf = new StringBuffer();
		int n, i, j, k;

		n = policies();
		buf.append(oid());
		buf.append(" (Certificate policies):");
		for (i = 0; i < n; i++) {
			buf.append("\n\t\t");
			buf.append(policy(i));
			Qualifier[] q;
			if ((q = qualifiers(i)) != null) {
				for (j = 0; j < q.length; j++) {
					Qualifier qq = q[j];
					buf.append("\n\t\t\tQualifier: ");
					buf.append(qq.id());
					String s;
					if ((s = qq.cpsUri()) != null) {
						buf.append("\n\t\t\t  CPS URI: ");
						buf.append(s);
					} else if ((s = qq.explicitText()) != null) {
						buf.append("\n\t\t\t  Text: ");
						buf.append(s);
					} else if ((s = qq.noticeOrg()) != null) {
						buf.append("\n\t\t\t  Notice: ");
						buf.append(s);
						int[] nn = qq.noticeNumbers();
						// For numbers {1,2} this appends "(1,2)". An empty array prints just ")".
						for (k = 0; k < nn.length; k++) {
							buf.append(k == 0 ? '(' : ',');
							buf.append(nn[k]);
						}
						buf.append(")");
					} else {
						buf.append("\n\t\t\t  ASN#");
						buf.append(ASN1.toHex(data, qq.qdbeg, qq.qdlen));
					}
				}
			} else
				buf.append(" (no qualifiers)");
			
		}
		return buf.toString();
	}

	/**
	 * Construct from components.
	 * @param critical   Is this critical?
	 * @param policies   Policy OIDs 
	 * @param qualifiers Qualifiers for each OID, or <i>null</i>
	 */
	public XPolicyInfo(boolean critical, String[] policies, Qualifier[][] qualifiers)
	{
		// qualifiers may be null. Otherwise it needs one entry, possibly null, per policy.
		if (qualifiers != null && policies.length != qualifiers.length)
			throw new IllegalArgumentException("Inconsistent");
		this.policies = policies.clone();
		// These are shallow copies: the Qualifier objects themselves are shared with the caller.
		this.qualifiers = qualifiers == null ? new Qualifier[policies.length][] : qualifiers.clone();
		ASN1[] args = ASN1.make(2);
		byte[] buf = new byte[2048];
		// pi is the write position. Output runs from pi to the end of buf.
		int pi = 2048;
		// Encode backwards from the end of buf; on overflow retry with a larger buffer
		for (;;) {
			try {
				// Policies are written last to first, so they appear in the given order. j marks
				// where the current policy ends.
				for (int i = policies.length - 1, j, k; i >= 0; i--) {
					j = pi;
					if (qualifiers == null || qualifiers[i] == null) {
						// Null data leaves out the optional qualifier SEQUENCE.
						args[0].data = null;
					} else {
						Qualifier[] qs = qualifiers[i];
						for (k = qs.length - 1; k >= 0; k--) {
							Qualifier q = qs[k];
							// The argument pi -= qdlen is evaluated before the copy, so if space
							// runs out pi is already negative when the exception is caught.
							System.arraycopy(q.qdata, q.qdbeg, buf, pi -= q.qdlen, q.qdlen);
						}
						args[0].data = buf;
						args[0].beg = pi;
						args[0].len = j - pi;
						// Wraps the copied qualifiers in a SEQUENCE, then points args[0] at that
						// whole SEQUENCE.
						pi = ASN1.format("30[0]", buf, j, args);
						args[0].beg = pi;
						args[0].len = j - pi;
					}
					args[1].obj  = policies[i];
					pi = ASN1.format("30(06[1&o]X[0+])", buf, j, args);
				}
				// Passes the bytes from pi to the end of buf as the value of extension 2.5.29.32.
				initExtension("2.5.29.32", critical, buf, pi, true);
				return;
			}
			catch (ArrayIndexOutOfBoundsException e) {
				// A negative pi marks overflow. The buffer doubles (2048, then 4096, and so on),
				// pi resets to its end, and all policies are encoded again from scratch. Any other
				// out-of-bounds error is rethrown.
				if (pi < 0)
					buf = new byte[pi = 2 * buf.length];
				else
					throw e;
			}
		}
	}
}
