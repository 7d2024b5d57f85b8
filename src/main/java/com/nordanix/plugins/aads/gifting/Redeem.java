/*
 * Redeems a gifting code with the server and reports the outcome. sendActiveCode builds a JSON
 * payload describing the code, the device, the game and the campaign, and posts it through Http to
 * the Gifting_Code/ endpoint. ParseCode maps the pipe-separated reply to a numeric result.
 * ShowError turns that result into a string key, reports it to Gifting and posts it to
 * GiftingActivity.uiHandler. curCode holds the code in flight until ShowError clears it, and a
 * non-null http blocks a second request until the callback runs.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

public class Redeem {
	private Http		http = null;
	private Activity	currEnv = null;
	/**
	 * Code being redeemed; ShowError reads it for reporting and always sets it to null at the end.
	 */
	private String		curCode = null;

	public Redeem(Activity env) {
		currEnv = env;
		http = null;
	}
	
	public void sendActiveCode(String code, final long campaign) {
		if (TextUtils.isEmpty(code)) {
			// Reported with no code; a redemption still pending keeps its own.
			String pendingCode = curCode;
			// ShowError nulls curCode, so saving and restoring it keeps a pending request's code
			// for that request's own result.
			curCode = null;
			ShowError(-6);
			curCode = pendingCode;
		} else if (http == null) {
			curCode = code;
			http = new Http();
			String url = Gifting.serverURL + "Gifting_Code/";
			// May be null; Query then calls back synchronously with "", which ParseCode reports as
			// -7 before http is reset.
			String data = PreparePostData(code, campaign); 
			http.Query(url, data, new Http.CallBack() {
				public void done(String result) {
					// Runs on Http's worker thread; http is cleared only after the reply is
					// handled, which lets the next request start.
					ParseCode(result);
					http = null;
				}
			}, currEnv.getApplicationContext());
		}
	}
	
	/**
	 * A success reply looks like "OK|gems|500", which becomes ShowError(0, "gems", "500"). The
	 * method always returns true.
	 */
	public boolean ParseCode(String strServerText) {
		boolean ret = true;
		
		if (TextUtils.isEmpty(strServerText)) {
			ShowError(-7);
		} else {
			 // Escaped because | is regex alternation; "|" splits to zero elements, since trailing
			 // empty strings are dropped.
			 String[] strList = strServerText.split("\\|");
		
			 if (strList.length < 1) {
				 ShowError(-7);
			 } else {
				 String[] keyWords = {
						 "OK",
						 "USED",
						 "TIMEOUT",
						 "DATABASE",
						 "EMPTY",
						 "CODETYPE",
						 "CODE",
						 "ANDROIDID",
						 "PACKAGE",
						 "VERSION",
						 "MARKET",
						 "REGION",
						 "EXPIRATION",
						 "CAMPAIGN"
				 };

				 // Matched by index with keyWords; the length check below yields -100, which
				 // ShowError maps to "Unknown".
				 int[] errCodes = {
						 0,			// OK
						 -1,		// USED
						 -3,		// TIMEOUT
						 -7,		// DATABASE
						 -7,		// EMPTY
						 -2,		// CODETYPE
						 -2,		// CODE
						 -2,		// ANDROIDID
						 -2,		// PACKAGE
						 -2,		// VERSION
						 -2,		// MARKET
						 -2,		// REGION
						 -2,		// EXPIRATION
						 -2			// CAMPAIGN
				 };

				 if (keyWords.length != errCodes.length) {
					 ShowError(-100);
				 } else {
					 if (!strList[0].equals("OK")) {
						 int i = 0;

						 for (i = 0; i < keyWords.length; ++i) {
							 if (strList[0].equals(keyWords[i])) {
								 ShowError(errCodes[i]);
								 break;
							 }
						 }

						 // An unrecognised first token, such as "HTTP 500", is reported as -7.
						 if (i >= keyWords.length)
							 ShowError(-7);
					 } else if (strList.length == 3 && strList[2].matches("\\d{1,9}")) {
						 ShowError(0, strList[1], strList[2]);
					 } else {
						 ShowError(-7);
					 }
				 }
			 }
		}
		
		return ret;
	}
	
	private void ShowError(int nErrorCode) {
		ShowError(nErrorCode, "", "");
	}
	
	private void ShowError(int nErrorCode, String arg1, String arg2) {
		String strRetCode = "";
		
		switch (nErrorCode) {
		case 0:
			// A code already in RedeemedCodeMap skips the success path and falls through to case
			// -1 with no break.
			if(!Gifting.RedeemedCodeMap.containsKey(curCode)) {
				String campaign;
				campaign = (GiftingActivity.curCampaign != null) ?
						GiftingActivity.curCampaign.name : "";
			    Gifting.onGiftingSuccess(curCode,
			    		campaign, arg1, arg2);
			    strRetCode = "gifting_code_redeemed";
			    break;
			}
			nErrorCode = -1; //already used
			
		case -1:
			strRetCode = "gifting_code_used";
			break;
			
		case -2:
		    strRetCode = "gifting_invalid_code";
			break;
			
		case -3:
			strRetCode = "gifting_connection_timed_out";
			break;
			
		case -6:
			strRetCode = "gifting_null_code";
			break;
		
		case -7:
			strRetCode = "gifting_connection_to_server_failed";
			break;
			
		default:
			strRetCode = "Unknown";
		}

		if (nErrorCode != 0) {
			Gifting.onGiftingFailure(curCode,
					(GiftingActivity.curCampaign != null) ? GiftingActivity.curCampaign.name : "",
					nErrorCode, strRetCode);
		}
		
		// what is 2 on success and 5 otherwise; obj carries the string key, and on success arg2
		// carries the reply's numeric third field.
		Message msg = GiftingActivity.uiHandler.obtainMessage(nErrorCode == 0 ? 2 : 5);
		msg.obj = strRetCode;
		if (nErrorCode == 0) {
			msg.arg1 = 0;
			msg.arg2 = Integer.parseInt(arg2);
		}
		msg.sendToTarget();
		curCode = null;
	}
	
	/**
	 * Uses the wallet id with idtype "g" when set, and otherwise the Android id with "a". Returns
	 * null if any step throws, such as getPackageInfo failing.
	 */
	private String PreparePostData(String code, long campaign){
		JSONObject json=new JSONObject();
		
		try{	
			Context ctx = currEnv.getApplicationContext();
			String	game = ctx.getPackageName();
			String id = null, idType = null;
			
			if (!TextUtils.isEmpty(Gifting.currGWalletId)) {
				id = Gifting.currGWalletId;
				idType = "g";
			} else {
				id = Gifting.androidID;
				idType = "a";
			}
			
			json.put("code", code);
			json.put("id", id);
			json.put("idtype", idType);
			json.put("game", game);
			json.put("ver", ctx.getPackageManager().getPackageInfo(game, 0).versionCode);
			json.put("build", Gifting.gameBuildType);
			json.put("country", Gifting.deviceCountry);
			json.put("lang", Locale.getDefault().getLanguage());
			json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			json.put("timestamp", System.currentTimeMillis());					
			json.put("campaign", campaign);
		}catch(Exception e){
			Gifting.log.catching(e);
			return null;
		}
		
		return json.toString();										
	}
}
