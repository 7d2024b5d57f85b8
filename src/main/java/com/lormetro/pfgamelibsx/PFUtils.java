/*
 * Static helpers for lowercase hex encoding of bytes, SHA-1 hashing of a UTF-8 string built on
 * that encoding, and looking up a string resource by name. The hex and hash helpers catch any
 * Throwable and return an empty string. The resource lookup returns null when there is no context
 * or no matching resource.
 */
package com.lormetro.pfgamelibsx;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.security.MessageDigest;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PFUtils extends Activity {

	static final String TAG = "PLAYFIRST";

    public static String convertToHexString( byte[] data )
    {
    	String s;
    	try
    	{
    		StringBuffer buf = new StringBuffer();
    		int halfbyte;
    		int two_halfs;
    		for (int i=0; i<data.length; ++i) {
    			// An unsigned shift followed by a mask gives the high nibble of the sign-extended
    			// byte: 0xA5 yields a, then the low nibble gives 5, so the byte becomes a5.
    			halfbyte = (data[i] >>> 4) & 0x0F;
    			two_halfs = 0;
    			// The loop body runs exactly twice, first for the high nibble and then for the low
    			// nibble assigned at the end of the body.
    			do {
    				if ((0 <= halfbyte) && (halfbyte <= 9))
    					buf.append((char) ('0' + halfbyte));
    				else
    					buf.append((char) ('a' + (halfbyte - 10)));
    				halfbyte = data[i] & 0x0F;
    			} while(two_halfs++ < 1);
    		}
    		s = buf.toString();
    	}
    	catch ( Throwable t )
    	{
    		// A null array fails on data.length and ends up here, which gives an empty string.
    		Log.e(TAG, "PFUtils: Error generating converting to hex string in convertToHexString()! ", t);
    		s = "";
    	}
    	
    	return s;
    }
	
    /**
     * get Sha1 in string format
     * 
     * @param text
     *            takes a string as an argument which it encodes using "SHA-1 Encoding"
     * @return Returns String
     */
    public static String getStringSHA1( String text ) {

    	String s;
    	try
    	{
    		MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
    		// The UTF-8 bytes are hashed and the 20-byte digest becomes 40 hex characters; a null
    		// text ends in the catch with an empty string.
    		byte[] textBytes = text.getBytes("UTF-8");
            messageDigest.update( textBytes, 0, textBytes.length);
    		s = convertToHexString(messageDigest.digest());
    	}
    	catch (Throwable t)
    	{	
    		Log.e(TAG, "PFUtils: Error generating generating SHA1 in getStringSHA1()! ", t);
    		s = "";
    	}
    	
    	return s;
	}

    public static String getStringResource(String ID)
    {
	    String s = null;
	    Context ctx = Cocos2dxHelper.getContext();
	    if (ctx == null)
	    {
	        Log.e(TAG, "*** No context. Can't get string resource.");
	    }
	    else
	    {
	    	// getIdentifier returns 0 when no string resource has that name, which leaves the
	    	// result null.
	    	int stringID = ctx.getResources().getIdentifier(ID, "string", ctx.getPackageName());
	        if (stringID != 0)
	        {
	            s = ctx.getResources().getString(stringID);
	        }
	    }
	    return s;
    }
}
