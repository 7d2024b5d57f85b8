/*
 * Computes MD5 digests of files, streams or chosen zip entries, and reads the CRC-32 values
 * already stored in a zip's entry headers, all as lowercase hex strings. md5File and md5ZipEntries
 * both go through md5Stream, which reads with a 64 KiB buffer and closes the stream it is given.
 * IOExceptions are rethrown through Common.propagate.
 */
package com.nordanix.plugins.ajavatools.integrity;

import com.nordanix.plugins.ajavatools.util.Common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Checksum {

	private Checksum() {
	}
	
	public static Map<String, String> md5ZipEntries(File zipPath, Collection<Pattern> filter) {
		Common.require(zipPath != null, "zipPath == null");
		Common.require(filter != null, "filter == null");
		
		try (ZipFile zip = new ZipFile(zipPath)) {
			Map<String, String> ret = new HashMap<String, String>();
			// Directory entries are skipped. An entry is hashed at most once, on the first pattern
			// whose matches() accepts its whole name, so an empty filter gives an empty map.
			for (ZipEntry e : Collections.list(zip.entries())) {
				if (!e.isDirectory()) {
					for (Pattern p : filter) {
						if (p.matcher(e.getName()).matches()) {
							InputStream is = zip.getInputStream(e);
							String md5 = md5Stream(is);
							ret.put(e.getName(), md5);
							break;
						}
					}
				}
			}
			return ret;
		} catch (IOException e) {
			throw Common.propagate(e);
		}
	}
	
	public static Map<String, String> readCrcZipEntries(File zipPath) {
		Common.require(zipPath != null, "zipPath == null");
		
		try (ZipFile zip = new ZipFile(zipPath)) {
			Map<String, String> ret = new HashMap<String, String>();
			for (ZipEntry e : Collections.list(zip.entries())) {
				if (!e.isDirectory()) {
					// Uses the CRC recorded in the entry header without reading the entry's data;
					// %08x pads to eight digits, so 0x1a2b becomes "00001a2b".
					ret.put(e.getName(), String.format("%08x", e.getCrc()));
				}
			}
			return ret;
		} catch (IOException e) {
			throw Common.propagate(e);
		}
	}
	
	public static String md5File(File path) {
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(path));
			return md5Stream(is);
		} catch (IOException e) {
			throw Common.propagate(e);
		}
	}
	
	public static String md5Stream(InputStream is) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			updateDigest(md, is);
			byte[] digest = md.digest();
			return toHexString(digest);
		} catch (NoSuchAlgorithmException | IOException e) {
			throw Common.propagate(e);
		} finally {
			// The caller's stream is closed here whether hashing succeeds or not, so callers must
			// not reuse it.
			Common.close(is);
		}
	}
	
	private static void updateDigest(MessageDigest md, InputStream is) throws IOException {
		final byte[] buf = new byte[65536];
		while(true) {
			int read = is.read(buf);
			if (read < 0) {
				break;
			}
			md.update(buf, 0, read);
		}
	}
	
	private static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// %02x prints a byte unsigned, so -1 gives "ff" and 10 gives "0a"; the 16 bytes of an
			// MD5 digest become 32 characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
	
}
