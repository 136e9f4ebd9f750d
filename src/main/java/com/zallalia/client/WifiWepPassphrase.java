/*
 * Derives hex keys from a passphrase: either four 10-digit keys from a seeded number sequence, or
 * one 26-digit key cut from an MD5 digest.
 */
package com.zallalia.client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WifiWepPassphrase {
	public static void getKeys64(String pp, String[] key){
		int i, j, l;

		l = pp.length();
		int rand = 0;
		for(i=0; i<l;i++){
			// Folds the characters into a 32-bit seed by XORing character i into byte i mod 4; for
			// "ab", 0x61 lands in the low byte and 0x62 one byte up, which gives 0x6261.
			rand = rand ^ (pp.charAt(i) << ((i%4)*8));
		}
		String s;
		for(i=0;i<4;i++){
			s = "";
			for(j=0;j<5;j++){
				// Each key takes five steps of rand*214013+2531011 with int wraparound, keeping
				// bits 16 to 23 of each result as one hex byte.
				rand = (rand * 214013 + 2531011) & 0xffffffff;
				s = s + String.format("%02x", (rand >> 16) & 0xff);
			}
			key[i] = s;			
		}

		return;
	}

	public static String md5(String s){
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i=0;i<messageDigest.length;i++)
				hexString.append(String.format("%02x",messageDigest[i] & 0xff));
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getKey128(String pp){
		int i, l;
		l = pp.length();
		if (l <= 0)
			return "INVALID PASSPHRASE";
		String s = "";
		// Repeats the passphrase to exactly 64 characters; for example, "abc" yields 21 copies
		// plus a final a.
		for (i=0; i<64; i++){
			s = s + pp.charAt(i%l);
		}
		return md5(s).substring(0,26);
	}

}
