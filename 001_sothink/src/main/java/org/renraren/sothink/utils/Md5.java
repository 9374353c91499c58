/*
 * Fingerprints text: the 16-byte MD5 digest becomes 32 hex characters, two per byte via %02x,
 * which prints negative bytes unsigned; a JVM without MD5 raises an unchecked
 * IllegalStateException.
 */
package org.renraren.sothink.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
	// MD5 digest of the text's UTF-8 bytes, as lower-case hex.
	public String getMD5ofStr(String str){
		try{
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for(int i=0;i<digest.length;i++){
				hex.append(String.format("%02x", digest[i]));
			}
			return hex.toString();
		}catch(NoSuchAlgorithmException e){
			throw new IllegalStateException(e);
		}
	}
}
