/*
 * Fetches the gifting server's campaign list, caches each campaign's small and large images as
 * files, and loads them as bitmaps. QueryCampaigns posts device and game details and parses the
 * JSON reply into data. It then removes cached files that no current campaign references and calls
 * UpdateCampaignImages. That method decodes images already on disk and sends the missing ones to
 * downloadPendingImages. Downloads run one at a time, with a rescan after each. Results reach
 * GiftingActivity.uiHandler as message 3 with an error key, or message 4.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class Campaign {
    public class Data {
    	long id;
    	String name;
    	long endTime;
    	String urlSmall;
    	String urlLarge;
    	int sizeSmall;
    	int sizeLarge;
    	Bitmap bmpSmall;
    	Bitmap bmpLarge;
    }
	
    /**
     * Stays null until a reply has been parsed, and is set back to null at the start of each reply
     * handling; isDownloading treats null as still loading.
     */
    public Data[] data = null;
	/**
	 * Non-null only while a query is in flight, so a second QueryCampaigns call during it is
	 * ignored.
	 */
	private Http http = null;
	private Activity currEnv = null;
	/**
	 * URLs still to fetch, in order; downloadPendingImages always takes and removes the head.
	 */
	private ArrayList<String> pendingImages = null;
	
    public Campaign(Activity env) {
    	currEnv = env;
    	http = null;
    }
    
    public void QueryCampaigns() {
    	if (http == null) {
    		http = new Http();
    		http.Query(Gifting.serverURL + "Campaigns/", PreparePostData(), new Http.CallBack() {
				@Override
				public void done(String resp) {
					// A parse failure partway through keeps the campaigns read before it.
					data = null;
					// Declared outside the try so that the catch knows how many entries were
					// filled.
					int i = 0;
					if (!TextUtils.isEmpty(resp)) {
						try {
							JSONArray json = new JSONArray(resp);
							data = new Data[json.length()];
							for (i=0; i<json.length(); i++) {
								JSONObject obj = json.getJSONObject(i);
								Data c = new Data();
								c.id = obj.getLong("id");
								c.name = obj.getString("name");
								c.endTime = obj.getLong("endTime");
								c.urlSmall = obj.getString("imageSmall");
								c.sizeSmall = obj.getInt("imageSizeSmall");
								c.urlLarge = obj.getString("imageLarge");
								c.sizeLarge = obj.getInt("imageSizeLarge");
								c.bmpSmall = null;
								c.bmpLarge = null;
								data[i] = c;
							}
						} catch (Exception ex) {
							Gifting.log.catching(ex);
							if (data != null) {
								// For example, if the object at index 2 has no "name", i is 2 and
								// data shrinks to the first two campaigns. If the reply itself is
								// not a JSON array, data stays null.
								data = Arrays.copyOf(data, i);
							}
						}
					}
					deleteOldImages();
					UpdateCampaignImages(true);
					http = null;
				}
    		}, currEnv.getApplicationContext());
    	}
    }
    
    public boolean isDownloading() {
    	// True while no list has been parsed, or while any image URL is still queued.
    	return (data == null || (pendingImages != null && pendingImages.size() > 0));
    }
    
    private String PreparePostData() {
    	JSONObject json = new JSONObject();
    	try {
    		Context ctx = currEnv.getApplicationContext();
	    	String game = ctx.getPackageName();
	    	json.put("game", game);
	    	json.put("ver", ctx.getPackageManager().getPackageInfo(game, 0).versionCode);
	    	json.put("build", Gifting.gameBuildType);
			json.put("country", Gifting.deviceCountry);
			json.put("lang", Locale.getDefault().getLanguage());
			json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			json.put("timestamp", System.currentTimeMillis());
		} catch (Exception ex) {
			Gifting.log.catching(ex);
			return null;
		}
    	return json.toString();
    }
    
    private String GetImagePath() {
    	return Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + currEnv.getPackageName() + "/files/tmp/";
    }
	
    private String FormatFileName(String url) {
    	int pos = url.lastIndexOf('/');
    	if (pos != -1) {
    		return "http" + url.substring(pos);
    	}
    	return url;
    }
    
    private String GetImageFileName(String url) {
    	// URL-safe Base64 without padding or wrapping gives a single-line file name with no '/'.
    	return Base64.encodeToString(FormatFileName(url).getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private void UpdateCampaignImages(boolean tryDownloading) {
    	if (data == null || data.length == 0) {
			Message msg = GiftingActivity.uiHandler.obtainMessage(3);
			msg.obj = "gifting_query_campaign_failed";
			msg.sendToTarget();
			return;
		}

    	// Small images are scanned before large ones, so small ones are queued and fetched first;
    	// a bitmap that is already loaded is skipped.
    	ArrayList<String> localPendingImages = new ArrayList<String>();
		for (int i=0; i<data.length; i++) {
			Data c = data[i];
			if (TextUtils.isEmpty(c.urlSmall)) {
				continue;
			}
			if (c.bmpSmall != null) {
				continue;
			}
			String path = imageExists(c.urlSmall, c.sizeSmall);
			if (path != null) {
				c.bmpSmall = BitmapFactory.decodeFile(path);
			} else {
				localPendingImages.add(c.urlSmall);
			}
		}
		for (int i=0; i<data.length; i++) {
			Data c = data[i];
			if (TextUtils.isEmpty(c.urlLarge)) {
				continue;
			}
			if (c.bmpLarge != null) {
				continue;
			}
			String path = imageExists(c.urlLarge, c.sizeLarge);
			if (path != null) {
				c.bmpLarge = BitmapFactory.decodeFile(path);
			} else {
				localPendingImages.add(c.urlLarge);
			}
		}

		// When tryDownloading is false, message 4 is sent even if images are still missing.
		if (localPendingImages.size() > 0 && tryDownloading) {
			pendingImages = localPendingImages;
			downloadPendingImages();
		} else {
			Message msg = GiftingActivity.uiHandler.obtainMessage(4);
			msg.sendToTarget();
		}
    }
    
    private void downloadPendingImages() {
    	// The head is removed whether or not the download succeeded, so a failing URL is tried
    	// once per pass and the loop always ends.
    	while (pendingImages.size() > 0) {
        	String url = pendingImages.get(0);
        	HttpURLConnection connection = null;
            try {
				URL serverUrl = new URL(url);
				connection = (HttpURLConnection) serverUrl.openConnection();
				if (connection instanceof HttpsURLConnection) {
					// The gifting server's own trust and host check, as its queries have them.
					Http.AllowSSL((HttpsURLConnection) connection, currEnv, new URL(Gifting.serverURL).getHost());
				}
				connection.setUseCaches(false);
				connection.connect();
				InputStream input = connection.getInputStream();
				
				File root = new File(GetImagePath());
				if (!root.exists()) {
					// The cache directory is created only when the first download needs it.
					root.mkdirs();
				}
				File file = new File(root, GetImageFileName(url));
				// Both streams are closed when the copy ends, including on an exception, before
				// the connection is disconnected.
				try (input; FileOutputStream output = new FileOutputStream(file)) {
					byte data[] = new byte[1024];
					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}
					output.flush();
				}
				
				connection.disconnect();
				
				Gifting.log.debug("download image: " + url);
			} catch (Exception ex) {
				Gifting.log.catching(ex);
				if (connection != null) connection.disconnect();
			}
        	pendingImages.remove(0);

    		// The rescan decodes the file just written into its campaign's bitmap and sends
    		// message 4, so the UI can update after each image.
    		UpdateCampaignImages(false);
        }
    }
    
    private String imageExists(String url, int size) {
    	try {
			String s = GetImagePath() + GetImageFileName(url);
			File file = new File(s);
			if (file.exists()) {
				// A size of 0 accepts any length. Otherwise a file whose length differs, say 1000
				// bytes where 2048 are expected, is deleted and reported missing, so it gets
				// downloaded again.
				if (size == 0 || size == file.length()) {
					return s;
				}
				file.delete();
			}
		} catch (Exception ex) {
			Gifting.log.catching(ex);
		}
    	return null;
    }

	private void deleteOldImages() {
    	// A failed or empty query leaves the cache untouched, so images from earlier campaigns
    	// survive it.
    	if (data == null || data.length == 0) {
    		return;
    	}
    	File root = new File(GetImagePath());
		File[] files = root.listFiles();
		if (files == null) {
			return;
		}
		for (int i=0; i<files.length; i++) {
			String fn = "";
			try {
				fn = new String(Base64.decode(files[i].getName(), Base64.URL_SAFE));
			} catch (Exception ex) {}
			
			// Names that fail to decode keep fn empty and are skipped, just like names not made by
			// GetImageFileName, so only cached campaign images can be deleted.
			if (fn.indexOf("http/") != 0) {
				continue;
			}

			int j;
			for (j=0; j<data.length; j++) {
				Data c = data[j];
				if (fn.equals(FormatFileName(c.urlSmall)) || fn.equals(FormatFileName(c.urlLarge))) {
					break;
				}
			}
			
			// The inner loop ran to the end without a match, so no current campaign uses this file
			// and it is deleted.
			if (j >= data.length) {
				try {
					Gifting.log.debug("file size is incorrect: " + fn);
					files[i].delete();
				} catch (Exception ex) {
					Gifting.log.catching(ex);
				}
			}
		}
	}
}
