/*
 * Sends a POST request on a background thread and hands the decoded reply to a callback. The
 * payload string is AES-CBC encrypted with a key built from a configured secret, Base64-encoded
 * and written as the body. Only the first line of a 200 response is read; it is Base64-decoded and
 * decrypted. For https URLs, AllowSSL makes the connection trust only the certificate in the app's
 * raw resource "gift" and accept only the URL's own host. Query stores its arguments in instance
 * fields that the worker thread reads later.
 */
package com.nordanix.plugins.aads.gifting;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class Http {
	/**
	 * Fixed 16-byte IV shared by EncryptData and DecryptData; AES-CBC needs exactly one 16-byte
	 * block here.
	 */
	static byte[]	InitialVector=new byte[]{ 71	,108	,117	,32	,77	,111	,98	,105	,108	,101	,32	,71	,97	,109	,101	,115};
	/**
	 * Key length in bytes; 16 selects AES-128.
	 */
	static int		CIPHER_KEY_LEN=16;

	private String		mUrl=null;
	private String		mData=null;
	private CallBack	mAction=null;
	private String		mHost=null;
	private Context		mCtx=null;
	
	/**
	 * On an empty or null argument, Query calls action with "" on the caller's thread and returns
	 * -6. Otherwise it returns 0 at once, and the result arrives once, later, on the worker
	 * thread.
	 */
	public int Query(String strUrl, String PostData, CallBack action, Context ctx){
		int ret=0;
		
		if(TextUtils.isEmpty(strUrl) || TextUtils.isEmpty(PostData) || action==null || ctx==null){
			if(action!=null) action.done("");
			return -6;		
		}
		
		mUrl=strUrl;
		mData=PostData;
		mAction=action;
		mCtx=ctx;
		
		new Thread(){
			public void run(){
				InputStreamReader istream=null;
				HttpURLConnection http=null;
				String ResponseSrting=null;
				
				try{
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					
					URL url=new URL(mUrl);
					// This host is captured by AllowSSL's verifier, so only this exact host is
					// accepted.
					mHost=url.getHost();
					
					http = (HttpURLConnection) url.openConnection();
					if(url.getProtocol().equals("https")){
						// Runs before any stream is opened, because the socket factory and
						// verifier must be set before the connection is made.
						AllowSSL((HttpsURLConnection) http, mCtx, mHost);
					}
					
					http.setConnectTimeout(60000);
					http.setReadTimeout(60000);
					http.setDoOutput(true);
					http.setDoInput(true);
					http.setUseCaches(false);
					http.setRequestMethod("POST");
					
					// If encryption fails, EncryptData returns "" and an empty body is sent.
					String verifyStr=EncryptData(Config.GLU_GIFTING_KEY, mData.getBytes());

					// The string length equals the byte count, because Base64 output is ASCII and
					// writeBytes writes one byte per char.
					http.setRequestProperty("Content-Length", ""+verifyStr.length());
					http.setRequestProperty("Content-Type", "application/octet-stream");
					
					// getOutputStream already connects, so the later connect() call has no further
					// effect.
					DataOutputStream wr = new DataOutputStream(http.getOutputStream ());
					wr.writeBytes(verifyStr);
					wr.flush();
					wr.close();
										
					http.connect();
				
					
					if(http.getResponseCode()==HttpURLConnection.HTTP_OK){
						istream = new InputStreamReader(http.getInputStream());
						BufferedReader buffer = new BufferedReader(istream);
					    String response = ""; 											
					    // The response is a single line of Base64 data
					    String inputLine = buffer.readLine();
					    if (inputLine != null){								    	
							response += inputLine;												
					    }
					    
						istream.close();
					    
						// If decryption fails, DecryptData returns null; new String(null) then
						// throws, and the catch turns the result into "".
						ResponseSrting=new String(DecryptData(Config.GLU_GIFTING_KEY, response, -1));	
					}else{
						// A non-200 status is reported as text such as "HTTP 404".
						ResponseSrting="HTTP "+http.getResponseCode();
					}
					
					http.disconnect();
					
				}catch (Exception e) {
					Gifting.log.catching(e);
					ResponseSrting="";					
					if(istream!=null) try{ istream.close(); }catch(Exception ignored){}
					if(http!=null) http.disconnect();
				}
				
				Gifting.log.debug(ResponseSrting);
					
				mAction.done(ResponseSrting);
				
			}
			
		}.start();
		
		return ret;
	}
	
	/**
	 * Builds the key from the first 16 bytes of secret, padded with zeros; "abc" gives 61 62 63
	 * followed by 13 zero bytes. PKCS5 padding turns a 20-byte input into 32 cipher bytes, which
	 * become 44 Base64 chars. Returns "" on any failure.
	 */
	private String EncryptData(String secret, byte[] src){
		String strDecoded="";
		
		try{
			byte[] temp=new byte[CIPHER_KEY_LEN];
			
			for(int i=0; i<CIPHER_KEY_LEN; i++){
				if(i<secret.length()){
					temp[i]=secret.getBytes()[i];
				}else{
					temp[i]=0;
				}
			}
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec key = new SecretKeySpec(temp, "AES");
			IvParameterSpec iv = new IvParameterSpec(InitialVector);
			 	
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			byte[] enc = cipher.doFinal(src);
			    
			strDecoded=Base64.encodeToString(enc, Base64.NO_WRAP);
		}catch (Exception e) {
			Gifting.log.catching(e);
			strDecoded="";			
		}
		    
		return strDecoded;
	}
	
	/**
	 * len is the number of Base64 chars to decode, and a negative value means the whole string.
	 * Returns null on any failure, such as bad Base64, a wrong key or bad padding.
	 */
	private byte[] DecryptData(String secret, String src, int len){
		byte[] DecodedData=null;
				
		try {
			byte[] temp=new byte[CIPHER_KEY_LEN];
			
			for(int i=0; i<CIPHER_KEY_LEN; i++){
				if(i<secret.length()){
					temp[i]=secret.getBytes()[i];
				}else{
					temp[i]=0;
				}
			}			
			
			if(len<0)
				len=src.length();
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec key = new SecretKeySpec (temp, "AES");
			IvParameterSpec iv = new IvParameterSpec (InitialVector);
		    
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			DecodedData=src.getBytes();
			DecodedData=cipher.doFinal(Base64.decode(DecodedData, 0, len, Base64.DEFAULT));			    
		} catch (Exception e) {
			Gifting.log.catching(e);
			DecodedData=null;			
		}
		
		return DecodedData;		
	}

	static void AllowSSL(HttpsURLConnection conn, Context ctx, final String host){	
		try{
			// Load CAs from an InputStream
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			
			// A missing resource gives id 0, so openRawResource throws, and the catch leaves the
			// connection with its default trust and verifier.
			int id=ctx.getResources().getIdentifier("gift", "raw", ctx.getPackageName());
			InputStream caInput=ctx.getResources().openRawResource(id);
			Certificate ca = cf.generateCertificate(caInput);
			caInput.close();

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
			keyStore.setCertificateEntry("tomcatclient", ca);

			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();		
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered.
			context.init(null, tmf.getTrustManagers(), null);
			
        	conn.setSSLSocketFactory(context.getSocketFactory());
        	
        	HostnameVerifier allHostsValid = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    // Only the gifting server's host, and only if its certificate names that host.
                    return hostname.equals(host) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };
                
            conn.setHostnameVerifier(allHostsValid);        			
		}catch(Exception e){
			Gifting.log.catching(e);
		}
	}
	
	/**
	 * done receives the decrypted text, "HTTP <code>", or "".
	 */
	public interface CallBack{
		public void done(String result);
	};
}
