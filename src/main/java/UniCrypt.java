/**
 * Keyed character substitution with a rolling state. cryptkey seeds lKey and iSalt from the key
 * length, then runs the key through crypt to advance that state. crypt and crypt0z change text one
 * character at a time, folding each result back into lKey, so every output depends on all earlier
 * characters. crypt works on printable ASCII modulo 95. crypt0z maps digits, letters and '_' onto
 * 48..110, works modulo 63 and maps back. passwordMake lower-cases a key, pads and cuts it to
 * eight characters and encrypts it with itself. passwordOK compares against that and rejects an
 * empty key. The keyless methods continue from the current state.
 */
public class UniCrypt {

	long   lKey;
	int    iSalt =  0;
	protected final boolean ENCRYPT = false;
	protected final boolean DECRYPT = true;


	public static void main (String argv []){

			UniCrypt u = new UniCrypt();

			String sKey = argv[0];
            String sPwd = argv[1];

   		System.err.println("Password for " + sKey + " is " + u.passwordMake(sKey));
   		if (u.passwordOK(sKey, sPwd)) {
				System.err.println("ok");
		} else {
				System.err.println("not ok");
		};

	}

	public String passwordMake(String sKey) {
		String sKey2 = sKey;
		sKey2 = sKey2.toLowerCase();
		sKey2 = sKey2 + "ABCDEFGH";
		sKey2 = sKey2.substring(0,8);
		return(this.encrypt0z(sKey2,sKey2));

	}
	public boolean passwordOK(String sKey, String sPass) {

		String sKey2 = sKey;
		sKey2 = sKey2.toLowerCase();
		sKey2 = sKey2 + "ABCDEFGH";
		sKey2 = sKey2.substring(0,8);
		if (sKey.length() == 0) return(false);
		return(sPass.equals(this.encrypt0z(sKey2,sKey2)));
	}

	// Seeds the key state by running the key through the cipher
	public void cryptkey(String key) {
		lKey  = key.length();
		iSalt = key.length() ;

		crypt(key,false);
	}

	public String encrypt(String sBuf) {
		return(crypt(sBuf,ENCRYPT));
	}

	public String decrypt(String sBuf) {
		return(crypt(sBuf,DECRYPT));
	}

	public String encrypt(String sKey, String sBuf) {
		this.cryptkey(sKey);
		return(crypt(sBuf,ENCRYPT));
	}

	public String decrypt(String sKey, String sBuf) {
		this.cryptkey(sKey);
		return(crypt(sBuf,DECRYPT));
	}

	// Substitutes printable ASCII (32..126) using a rolling key; other chars pass through
	public String crypt(String sBuf, boolean bcrypt) {
		if (sBuf == null) return(null);
		int len = sBuf.length();
		StringBuffer sResult = new StringBuffer(len);
		int cb;

		for(int ix = 0; ix < len; ix++) {
			int cc = cb = sBuf.charAt(ix);

			if (cc >= 32 && cc <= 126) {
				lKey &= 0x1fffffff;
				if ((lKey & 0x10000000) != 0) lKey = lKey ^ (0x40a001);

				cc = mod95((int) (lKey % 95) - (cc - 32));
				cc += 32;

				if (++iSalt >= 20857) iSalt = 0;

				lKey += (lKey + cc + cb + iSalt);
				lKey += (bcrypt?cc:cb);
			}
			sResult.append((char)cc);
		}
		return(sResult.toString());
	}
    private int mod95(int val) {
        while (val >= 9500) val -= 9500;
        while (val >= 950)  val -= 950;
        while (val >= 95)   val -= 95;
        while (val < 0)     val += 95;

        return val;
    }


	public String encrypt0z(String sBuf) {
		return(crypt0z(sBuf,ENCRYPT));
	}

	public String decrypt0z(String sBuf) {
		return(crypt0z(sBuf,DECRYPT));
	}

	public String encrypt0z(String sKey, String sBuf) {
		this.cryptkey(sKey);
		return(crypt0z(sBuf,ENCRYPT));
	}

	public String decrypt0z(String sKey, String sBuf) {
		this.cryptkey(sKey);
		return(crypt0z(sBuf,DECRYPT));
	}

	// Like crypt, but maps digits, letters and '_' onto a contiguous 63-symbol range first
	public String crypt0z(String sBuf, boolean bcrypt) {
		String sResult = "";
		if (sBuf == null) return(null);
		int len = sBuf.length();
		int cb;

		for(int ix = 0; ix < len; ix++) {

			int cc = sBuf.charAt(ix);
			if (cc >= 97)         cc -= 12;
			else if (cc == 95)    cc = 84;
			else if (cc >= 65)    cc -= 7;
			cb = cc;

			if (cc >= 48 && cc <= 110) {
				lKey &= 0x1fffffff;
				if ((lKey & 0x10000000) != 0) lKey = lKey ^ (0x40a001);

				cc = mod63((int) (lKey % 63) - (cc - 48));
				cc += 48;

				if (++iSalt >= 20857) iSalt = 0;

				lKey += (lKey + cc + cb + iSalt);
				lKey += (bcrypt?cc:cb);
			}


			if (cc >= 85)       cc += 12;
			else if (cc == 84)  cc = 95;
			else if (cc >= 58)  cc += 7;

			sResult = sResult + (char)cc;
		}

		return(sResult);
	}
    private int mod63(int val) {
        while (val >= 6300) val -= 6300;
        while (val >= 630)  val -= 630;
        while (val >= 63)   val -= 63;
        while (val < 0)     val += 63;

        return val;
    }
}
