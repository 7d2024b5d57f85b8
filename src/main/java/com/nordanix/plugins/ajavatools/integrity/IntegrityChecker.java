/*
 * Checks the app's APK and optional OBB against checksums given as string properties. The first
 * runChecks drives the flow: parseRequest picks what to compute, parseExpectedReport builds the
 * expected reports, getFileMap resolves pack names to files, an executor task computes whole-file
 * MD5s and stored entry CRCs through Checksum, and mergeChecksums pairs expected with actual
 * results by pack, path and type. getFailedChecksums then narrows the merged list to mismatches,
 * while exceptions travel separately in Report.failures.
 */
package com.nordanix.plugins.ajavatools.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.nordanix.plugins.ajavatools.util.Common;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class IntegrityChecker {
	
	/**
	 * Pack names key the file map, the request and the reports; the checksum-type strings complete
	 * the merge key.
	 */
	private static final String PACK_APK = "apk";
	
	private static final String PACK_OBB = "obb";
	
	private static final String CHECKSUM_MD5 = "md5";
	
	private static final String CHECKSUM_CRC = "crc";
	
	/**
	 * Holds checksum results plus the exceptions recorded per pack; the one-argument constructor
	 * starts with an empty, mutable failure list.
	 */
	public static class Report {
		
		public final List<ChecksumReport> checksums;
		
		public final List<Throwable> failures;
		
		public Report(List<ChecksumReport> checksums) {
			this(checksums, new ArrayList<Throwable>());
		}
		
		public Report(List<ChecksumReport> checksums, List<Throwable> failures) {
			this.checksums = checksums;
			this.failures = failures;
		}
		
	}
	
	/**
	 * Lists the pack names to hash as whole files and the pack names whose zip entry CRCs are
	 * read.
	 */
	public static class Request {
		
		public final Collection<String> md5s;
		
		public final Collection<String> zipEntryCrcs;
		
		public Request(Collection<String> md5s, Collection<String> zipEntryCrcs) {
			this.md5s = md5s;
			this.zipEntryCrcs = zipEntryCrcs;
		}
		
	}
	
	/**
	 * Parses the request and the expected values on the caller's thread, then returns a future
	 * that, once the executor task finishes, holds the merged checksums and the task's failure
	 * list as is.
	 */
	public static ListenableFuture<Report> runChecks(final Context context, Map<String, String> properties, final ListeningExecutorService executor) {
		final Request request = parseRequest(properties);
		final Report expected = parseExpectedReport(properties);
		Map<String, File> fileMap = getFileMap(context, properties);
		ListenableFuture<Report> actual = runChecks(executor, request, fileMap);
		
		return Futures.transform(actual, new Function<Report, Report>() {
			@Override
			public Report apply(Report actual) {
				List<ChecksumReport> checksumReports = IntegrityChecker.mergeChecksums(expected.checksums, actual.checksums);
				return new Report(checksumReports, actual.failures);
			}
		});
	}

	public static Request parseRequest(Map<String, String> properties) {
		Common.requireNotNull(properties, "properties");
		
		Collection<String> md5Files = new ArrayList<String>();
		Collection<String> crcFiles = new ArrayList<String>();
		
		// AUC_ENABLED is read with "true" as the fallback argument and OBB_ENABLED with none; each
		// must equal "true" exactly, so "TRUE" counts as off. OBB checks sit inside the AUC
		// branch, so they never run when AUC is off.
		if (TextUtils.equals("true", Common.get(properties, PROP_AUC_ENABLED, "true"))) {
			// MD5 is requested for each enabled pack even without an expected value; such an
			// actual-only result is never counted as failed.
			md5Files.add(PACK_APK);
			// Entry CRCs are read only when an expected CRC list is present.
			if (!TextUtils.isEmpty(Common.get(properties, PROP_AUC_APK_ENTRIES_CRCS))) {
				crcFiles.add(PACK_APK);
			}
			if (TextUtils.equals("true", Common.get(properties, PROP_OBB_ENABLED))) {
				md5Files.add(PACK_OBB);
				if (!TextUtils.isEmpty(Common.get(properties, PROP_AUC_OBB_ENTRIES_CRCS))) {
					crcFiles.add(PACK_OBB);
				}
			}
		}
		
		return new Request(md5Files, crcFiles);
	}
	
	public static Report parseExpectedReport(Map<String, String> properties) {
		Common.requireNotNull(properties, "properties");
		
		List<ChecksumReport> checksums = new ArrayList<ChecksumReport>();
		if (TextUtils.equals("true", Common.get(properties, PROP_AUC_ENABLED, "true"))) {
			// Expected values go into expectedChecksum with actualChecksum null, and whole-file
			// MD5 reports carry a null path.
			Map<String, String> apkCrcs = parseMap(Common.get(properties, PROP_AUC_APK_ENTRIES_CRCS));
			for (Map.Entry<String, String> entry : apkCrcs.entrySet()) {
				checksums.add(new ChecksumReport(PACK_APK, entry.getKey(), CHECKSUM_CRC, null, entry.getValue()));
			}
			String apkMd5 = Common.get(properties, PROP_AUC_APK_MD5);
			if (!TextUtils.isEmpty(apkMd5)) {
				checksums.add(new ChecksumReport(PACK_APK, null, CHECKSUM_MD5, null, apkMd5));
			}
			if (TextUtils.equals("true", Common.get(properties, PROP_OBB_ENABLED))) {
				Map<String, String> obbCrcs = parseMap(Common.get(properties, PROP_AUC_OBB_ENTRIES_CRCS));
				for (Map.Entry<String, String> entry : obbCrcs.entrySet()) {
					checksums.add(new ChecksumReport(PACK_OBB, entry.getKey(), CHECKSUM_CRC, null, entry.getValue()));
				}
				String obbMd5 = Common.get(properties, PROP_AUC_OBB_MD5);
				if (!TextUtils.isEmpty(obbMd5)) {
					checksums.add(new ChecksumReport(PACK_OBB, null, CHECKSUM_MD5, null, obbMd5));
				}
			}
		}
		
		return new Report(checksums);
	}

	public static ListenableFuture<Report> runChecks(ListeningExecutorService executor, final Request request, final Map<String, File> fileMap) {
		Common.requireNotNull(executor, "executor");
		Common.requireNotNull(request, "request");
		Common.requireNotNull(fileMap, "fileMap");
		
		return executor.submit(new Callable<Report>() {
			@Override
			public Report call() throws Exception {
				List<ChecksumReport> checksums = new ArrayList<ChecksumReport>();
				List<Throwable> failures = new ArrayList<Throwable>();
				// A pack missing from fileMap, or mapped to null, passes a null File on; a
				// RuntimeException is recorded in failures and the loop continues, so one bad file
				// does not end the task.
				for (String f : request.md5s) {
					try {
						File file = fileMap.get(f);
						String md5 = Checksum.md5File(file);
						checksums.add(new ChecksumReport(f, null, CHECKSUM_MD5, md5, null));
					} catch (RuntimeException e) {
						failures.add(e);
					}
				}
				for (String f : request.zipEntryCrcs) {
					try {
						File file = fileMap.get(f);
						Map<String, String> crcs = Checksum.readCrcZipEntries(file);
						for (Map.Entry<String, String> p : crcs.entrySet()) {
							checksums.add(new ChecksumReport(f, p.getKey(), CHECKSUM_CRC, p.getValue(), null));
						}
					} catch (RuntimeException e) {
						failures.add(e);
					}
				}
				return new Report(checksums, failures);
			}
		});
	}
	
	public static List<ChecksumReport> mergeChecksums(List<ChecksumReport> expected, List<ChecksumReport> actual) {
		Common.requireNotNull(expected, "expected");
		Common.requireNotNull(actual, "actual");
		
		Map<String, ChecksumReport> actualMap = new HashMap<String, ChecksumReport>();
		for (ChecksumReport r : actual) {
			// Keys look like "apk!lib/a.so!crc" or "apk!null!md5"; if actual holds the same key
			// twice, the later report wins.
			actualMap.put(getKey(r), r);
		}
		
		List<ChecksumReport> ret = new ArrayList<ChecksumReport>();
		for (ChecksumReport r : expected) {
			String key = getKey(r);
			// Removing the match leaves only unexpected actual reports in the map. An expected
			// report with no actual one is kept unchanged, so its actualChecksum stays null.
			ChecksumReport actualR = actualMap.remove(key);
			if (actualR == null) {
				ret.add(r);
				continue;
			}
			ret.add(new ChecksumReport(r.pack, r.path, r.checksumType, actualR.actualChecksum, r.expectedChecksum));
		}
		// Leftover actual reports follow the expected ones in HashMap iteration order, which is
		// unspecified.
		for (ChecksumReport r : actualMap.values()) {
			ret.add(r);
		}
		
		return ret;
	}
	
	public static List<ChecksumReport> getFailedChecksums(List<ChecksumReport> reports) {
		Common.requireNotNull(reports, "reports");
		
		List<ChecksumReport> ret = new ArrayList<ChecksumReport>();
		for (ChecksumReport r : reports) {
			// Only reports with an expected value are judged, and a null actual counts as failed.
			// The comparison is case-sensitive, so expected hex must be lowercase like Checksum's
			// output.
			if (r.expectedChecksum != null && !TextUtils.equals(r.expectedChecksum, r.actualChecksum)) {
				ret.add(r);
			}
		}
		return ret;
	}
	
	public static class ChecksumReport {
		
		public final String pack; // apk|obb
		
		public final String path; // zip entry path
		
		public final String checksumType; // crc|md5
		
		/**
		 * Null when built from properties, or when no actual report matched during the merge.
		 */
		public final String actualChecksum;
		
		/**
		 * Null for actual-only reports, which getFailedChecksums skips.
		 */
		public final String expectedChecksum;
		
		public ChecksumReport(String pack, String path, String checksumType, String actualChecksum, String expectedChecksum) {
			this.pack = pack;
			this.path = path;
			this.checksumType = checksumType;
			this.actualChecksum = actualChecksum;
			this.expectedChecksum = expectedChecksum;
		}
	}
	
	public static Map<String, File> getFileMap(Context context, Map<String, String> properties) {
		Common.requireNotNull(context, "context");
		Common.requireNotNull(properties, "properties");
		
		Map<String, File> ret = new HashMap<String, File>();
		// The APK is always mapped, to null if sourceDir is null; the OBB is mapped only when it
		// is enabled and a filename is given.
		ret.put(PACK_APK, getApkPath(context));
		if (TextUtils.equals("true", Common.get(properties, PROP_OBB_ENABLED))) {
			String obbFilename = Common.get(properties, PROP_OBB_MAIN_FILENAME);
			if (!TextUtils.isEmpty(obbFilename)) {
				ret.put(PACK_OBB, getObbPath(context, obbFilename));
			}
		}
		return ret;
	}
	
	private static String getKey(ChecksumReport r) {
		return r.pack + "!" + r.path + "!" + r.checksumType;
	}
	
	private static File getApkPath(Context context) {
		ApplicationInfo ai = context.getApplicationInfo();
		return (ai.sourceDir != null) ? new File(ai.sourceDir) : null;
	}
	
	private static File getObbPath(Context context, String obbName) {
		// For package "com.example.game" and name "main.obb" this gives <external
		// storage>/Android/obb/com.example.game/main.obb.
		File obbsDir = new File(Environment.getExternalStorageDirectory(), "Android/obb");
		File obbDir = new File(obbsDir, context.getPackageName());
		return new File(obbDir, obbName);
	}
	
	// Parses "key;value|key;value|..." into a map, skipping malformed pairs.
	private static Map<String, String> parseMap(String p) {
		// For "a.txt;1f2e|b;00ff" the map holds a.txt to 1f2e and b to 00ff. "k;v;x" keeps k to v,
		// a lone "k" or "k;" is dropped, a later duplicate key wins, and null gives an empty map.
		Map<String, String> ret = new HashMap<String, String>();
		if (p != null) {
			for (String s : p.split("\\|")) {
				String[] kv = s.split(";");
				if (kv.length >= 2) {
					ret.put(kv[0], kv[1]);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Property keys looked up in the map given to the public methods; their values are compared as
	 * plain strings.
	 */
	private static final String PROP_AUC_ENABLED = "AUC_ENABLED";
	
	private static final String PROP_AUC_APK_ENTRIES_CRCS = "AUC_APK_ENTRIES_CRCS";
	
	private static final String PROP_AUC_APK_MD5 = "AUC_APK_MD5";
	
	private static final String PROP_OBB_ENABLED = "OBB_ENABLED";
	
	private static final String PROP_OBB_MAIN_FILENAME = "OBB_MAIN_FILENAME";
	
	private static final String PROP_AUC_OBB_ENTRIES_CRCS = "AUC_OBB_ENTRIES_CRCS";
	
	private static final String PROP_AUC_OBB_MD5 = "AUC_OBB_MD5";
	
}
