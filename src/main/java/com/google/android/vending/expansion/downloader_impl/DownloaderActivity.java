/*
 * Gates the game's start. It checks a remote properties file and a remote upgrade list, may show
 * an upgrade dialog, and then either starts the game right away or makes sure the main expansion
 * (.obb) file is present before starting it. Control runs through a chain of asynchronous steps:
 * onCreate, then checkDynamic, then checkProperties, then checkUpgrade, then finishOnCreate.
 * finishOnCreate either starts the game or downloads through the downloader service, showing
 * progress, and then CRC-checks the zip. The steps share the static prefs and xAPKS, the
 * resourcesDownloaded flag, and the upgrade lists that UpgradeXMLHandler fills and checkUpgrade
 * reads. Every step must run in that order.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordanix.plugins.amiscutils.LoggingUtils;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.lormetro.dinerdashx.DinerDashX;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DownloaderActivity extends Activity implements IDownloaderClient {

  private static final float SMOOTHING_FACTOR = 0.005f;

  /**
   * Tag used for debugging/logging
   */
  private static final String TAG = "DownloaderActivity";

  // DownloaderActivity Version
  private static final String VERSION = "AUI-DDX 0.0.1";

  /**
   * We use an array of XAPKFile to store the main, patch, etc. expansion files
   * that your APK depends on.
   */
  private static XAPKFile[] xAPKS = null;
  /**
   * Property key for the expected size in bytes of the main expansion file. finishOnCreate parses
   * it with Long.parseLong and uses "1" when it is absent; a non-numeric value makes parseLong
   * throw NumberFormatException.
   */
  public static final String KEY_OBB_MAIN_FS = "OBB_MAIN_FILESIZE";

  /**
   * Set by finishOnCreate from expansionFilesDelivered. When it is true, initializeDownloadUI
   * creates no client stub, so no downloader service connection is made. Being static, it keeps
   * its value for later instances in the same process.
   */
  private static boolean resourcesDownloaded = false;
  /**
   * Overrides for the built properties and upgrade URLs, read from the debug file in onCreate only
   * when Helpers.DEBUG is set. While they stay null, the built URLs are used.
   */
  private static String DEBUG_PROPERTIES_URL = null;
  private static String DEBUG_UPGRADE_URL = null;

  // Property keys
  private static final String KEY_DEV_BUILD = "DEVELOPMENT_BUILD";
  /**
   * Keys looked up with Helpers.GetProperty. A missing key yields null, and each caller
   * substitutes its own default.
   */
  private static final String KEY_OBB_MAIN_FN = "OBB_MAIN_FILENAME";
  private static final String KEY_UNPACK_ASSET_BUNDLES = "UNPACK_ASSET_BUNDLES";
  private static final String KEY_OBB_ENABLED = "OBB_ENABLED";
  private static final String KEY_BUILD_TAG = "BUILD_TAG";
  private static final String KEY_BUILD_TYPE = "BUILD_TYPE";
  private static final String DEBUG_KEY_PROPERTIES_URL = "PROPERTIES_URL";
  private static final String DEBUG_KEY_UPGRADE_URL = "UPGRADE_URL";

  // Shared preference name and keys
  private static final String SHAREDPREF_NAME = "aui";
  /**
   * Stores the server's Last-Modified value for the properties file. It is compared for equality,
   * not order, so any change on the server, even to an older time, triggers a new download.
   */
  private static final String SHAREDPREF_LAST_PROP_UPDATE = "last-properties-update";
  /**
   * Stores the Last-Modified value of the upgrade XML, with the same equality rule as the
   * properties timestamp.
   */
  private static final String SHAREDPREF_LAST_UPGR_CHECK = "last-upgrade-server-check";
  /**
   * Prefixes for the per-version cache, suffixed with a version name or a version code. For
   * example, an obsolete entry with versionCode 42 and versionName 1.2 writes both cached-ver-42
   * and cached-ver-1.2 as true. All four prefixes are removed and rewritten together whenever a
   * changed upgrade XML is parsed.
   */
  private static final String SHAREDPREF_CACHED_VER = "cached-ver-";
  private static final String SHAREDPREF_CACHED_FREQUENCY_VER = "cached-nag-";
  private static final String SHAREDPREF_CACHED_URL_VER = "cached-url-";
  private static final String SHAREDPREF_CACHED_MSG_VER = "cached-msg-";
  /**
   * Keyed only by version code. It is not among the prefixes cleared on refresh, so the "once
   * shown" mark survives later XML downloads.
   */
  private static final String SHAREDPREF_ONCE_SHOWN_VC = "once-shown-";

  // Values of the obsolete entries read from the upgrade XML
  private final boolean ifRemoveObsolete = true;
  /**
   * Parallel lists: index i of each list belongs to the same obsolete element. The handler appends
   * to every list for each element, even when an attribute is missing (it appends null), so the
   * sizes always match.
   */
  private final ArrayList<String> upgradeVersionCode = new ArrayList<String>();
  private final ArrayList<String> upgradeVersionName = new ArrayList<String>();
  private final ArrayList<String> upgradeURL = new ArrayList<String>();
  private final ArrayList<String> upgradeFrequency = new ArrayList<String>();
  private final ArrayList<String> upgradeMessage = new ArrayList<String>();

  /**
   * Stays null until onServiceConnected wraps the service messenger; the pause handler checks it
   * for null before sending requests.
   */
  private IDownloaderService mRemoteService;

  /**
   * Created only when the expansion files were not found complete. onResume, onStop and onDestroy
   * skip it while it is null.
   */
  private IStub mDownloaderClientStub;
  private TextView mStatusText;
  private TextView mProgressFraction;
  private TextView mProgressPercent;
  private TextView mAverageSpeed;
  private TextView mTimeRemaining;
  private View mDashboard;
  private View mCellMessage;
  private Button mPauseButton;
  private Button mWiFiSettingsButton;
  private ProgressBar mPB;
  private static SharedPreferences prefs;

  private IndeterminateProgress indeterminateProgress;
  /**
   * Polled between buffer reads by the validation background loop. It is set by the cancel-verify
   * button and by onDestroy.
   */
  private boolean mCancelValidation;

  /**
   * Holds the last downloader state shown; setState changes the status text only when the value
   * changes.
   */
  private int mState;
  private boolean mStatePaused;
  /**
   * Lifecycle flag: true after onCreate and onPause, false after onResume.
   */
  private boolean paused;

  /**
   * Skipping an unchanged state keeps repeated callbacks from resetting the status text. Because
   * mState is updated here, onDownloadStateChanged must compare against it before calling this
   * method.
   */
  private void setState(int newState) {
    if (mState != newState) {
      mState = newState;
      mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState, this));
    }
  }

  /**
   * Resource ids are looked up by name at run time. A paused download shows the "resume" label,
   * otherwise "pause". The flag recorded here tells the pause click handler which request to send
   * next.
   */
  private void setButtonPausedState(boolean paused) {
    Resources r = getApplicationContext().getResources();
    String pkgName = getPackageName();
    mStatePaused = paused;
    int stringResourceID = paused ? r.getIdentifier("string/text_button_resume", null, pkgName) : r
        .getIdentifier("string/text_button_pause", null, pkgName);
    mPauseButton.setText(stringResourceID);
  }

  /**
   * Describes one expected expansion file. Helpers.doesFileExist checks the file against both the
   * name and the byte size.
   */
  private static class XAPKFile {
    public final boolean mIsMain;
    public final String mFileName;
    public final long mFileSize;

    XAPKFile(boolean isMain, String fileName, long fileSize) {
      mIsMain = isMain;
      mFileName = fileName;
      mFileSize = fileSize;
    }
  }

  /**
   * Returns false at the first listed file that is missing or the wrong size, and true for an
   * empty array. xAPKS must already be set, which finishOnCreate does before calling this.
   */
  boolean expansionFilesDelivered() {
    for (XAPKFile xf : xAPKS) {
      if (!Helpers.doesFileExist(this, xf.mFileName, xf.mFileSize, false)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Delete all the obb files in the expansion file directory.
   */
  public void removeObsolete() {
    // Deletes every name ending in .obb in the save folder, leaving other files alone.
    // finishOnCreate runs it before asking for a fresh download, so no earlier or partial files
    // remain beside the new one.
    File obbDir = new File(Helpers.getSaveFilePath(this));
    if (obbDir != null) {
      if (obbDir.exists()) {
        File contents[] = obbDir.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String filename) {
            return filename.endsWith(".obb");
          }
        });
        for (File each : contents) {
          each.delete();
        }
      }
    }
  }

  /**
   * Re-reads each expansion file as a zip on a background thread and compares each entry's
   * computed CRC32 with the CRC stored in the archive. Success starts the game; failure leaves a
   * cancel button that finishes the activity.
   */
  void validateXAPKZipFiles() {
    AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

      @Override
      protected void onPreExecute() {
        Resources r = getApplicationContext().getResources();
        String pkgName = getPackageName();
        mDashboard.setVisibility(View.VISIBLE);
        mCellMessage.setVisibility(View.GONE);
        mStatusText.setText(r.getIdentifier("string/text_verifying_download", null, pkgName));
        // Replaces the pause/resume handler for the length of the check. A cancel takes effect at
        // the next buffer read, not at once.
        mPauseButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            mCancelValidation = true;
          }
        });
        mPauseButton.setText(r.getIdentifier("string/text_button_cancel_verify", null, pkgName));
        super.onPreExecute();
      }

      @Override
      protected Boolean doInBackground(Object... params) {
        // Returns false for a missing or wrongly sized file, a CRC mismatch, a cancel, or any
        // IOException while the zip is opened or read.
        for (XAPKFile xf : xAPKS) {
          if (!Helpers.doesFileExist(DownloaderActivity.this, xf.mFileName, xf.mFileSize, false)) {
            return false;
          }
          long checked = 0;
          // One 64 KiB buffer is reused for every entry of every file.
          byte[] buf = new byte[65536];
          try (ZipFile zip = new ZipFile(new File(Helpers.getSaveFilePath(DownloaderActivity.this), xf.mFileName))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
              CRC32 crc = new CRC32();
              InputStream in = zip.getInputStream(entry);
              // Reads until read returns zero or less, feeding each chunk into the CRC. The cancel
              // flag is checked once per chunk, so a large entry can still be stopped partway.
              for (int n; (n = in.read(buf)) > 0; crc.update(buf, 0, n)) {
                if (mCancelValidation) {
                  return false;
                }
              }
              if (crc.getValue() != entry.getCrc()) {
                return false;
              }
              // Progress is counted in compressed entry bytes against the whole file size. For
              // example, entries of 300 and 700 compressed bytes in a 1,100 byte file report 300,
              // then 1,000 of 1,100, since zip headers are not counted.
              checked += entry.getCompressedSize();
              publishProgress(new DownloadProgressInfo(xf.mFileSize, checked, 0, 0));
            }
          } catch (IOException e) {
            return false;
          }
        }
        return true;
      }

      @Override
      protected void onProgressUpdate(DownloadProgressInfo... values) {
        // Reuses the download progress display; AsyncTask runs this on the UI thread.
        onDownloadProgress(values[0]);
        super.onProgressUpdate(values);
      }

      @Override
      protected void onPostExecute(Boolean result) {
        Resources r = getApplicationContext().getResources();
        String pkgName = getPackageName();
        // The success text and OK label are set, but startGameAndFinish follows immediately, so
        // the activity ends right after the game is launched.
        if (result) {
          mDashboard.setVisibility(View.VISIBLE);
          mCellMessage.setVisibility(View.GONE);
          mStatusText.setText(r.getIdentifier("string/text_validation_complete", null, pkgName));
          mPauseButton.setText(android.R.string.ok);
          startGameAndFinish();
        } else {
          mDashboard.setVisibility(View.VISIBLE);
          mCellMessage.setVisibility(View.GONE);
          mStatusText.setText(r.getIdentifier("string/text_validation_failed", null, pkgName));
          mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              finish();
            }
          });
          mPauseButton.setText(android.R.string.cancel);
        }
        super.onPostExecute(result);
      }
    };
    // The argument only satisfies execute; doInBackground ignores it.
    validationTask.execute(new Object());
  }

  /**
   * Creates the downloader stub if needed and wires up the download UI.
   */
  private void initializeDownloadUI() {
    // Must run after resourcesDownloaded is known, since that flag decides whether a stub is made.
    // The views are found by inflateDownloadUI, which must come before any listener is attached to
    // them.
    Resources r = getApplicationContext().getResources();
    String pkgName = getPackageName();

    if (!resourcesDownloaded) {
      mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GDownloaderService.class);
    }

    inflateDownloadUI();

    // Clicks do nothing until the service proxy exists. The label flips at once; a later state
    // callback sets it again from the real state.
    mPauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (null != mRemoteService) {
          if (mStatePaused) {
            mRemoteService.requestContinueDownload();
          } else {
            mRemoteService.requestPauseDownload();
          }
          setButtonPausedState(!mStatePaused);
        }
      }
    });

    mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
      }
    });

    // Sets the cellular download flag, asks the service to continue, and hides the approval panel.
    Button resumeOnCell = (Button) findViewById(r.getIdentifier("id/resumeOverCellular", null,
        pkgName));
    resumeOnCell.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // allow downloading over cellular
        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        mRemoteService.requestContinueDownload();
        mCellMessage.setVisibility(View.GONE);
      }
    });
  }

  private void inflateDownloadUI() {
    Resources r = getApplicationContext().getResources();
    String pkgName = getPackageName();

    // Layout and view ids are resolved by name through getIdentifier, so they are looked up at run
    // time rather than taken from compiled constants.
    setContentView(r.getIdentifier("layout/main", null, pkgName));

    mPB = (ProgressBar) findViewById(r.getIdentifier("id/progressBar", null, pkgName));
    mStatusText = (TextView) findViewById(r.getIdentifier("id/statusText", null, pkgName));
    mProgressFraction = (TextView) findViewById(r.getIdentifier("id/progressAsFraction", null,
        pkgName));
    mProgressPercent = (TextView) findViewById(r.getIdentifier("id/progressAsPercentage", null,
        pkgName));
    mAverageSpeed = (TextView) findViewById(r.getIdentifier("id/progressAverageSpeed", null,
        pkgName));
    mTimeRemaining = (TextView) findViewById(r.getIdentifier("id/progressTimeRemaining", null,
        pkgName));
    mDashboard = findViewById(r.getIdentifier("id/downloaderDashboard", null, pkgName));
    mCellMessage = findViewById(r.getIdentifier("id/approveCellular", null, pkgName));
    mPauseButton = (Button) findViewById(r.getIdentifier("id/pauseButton", null, pkgName));
    mWiFiSettingsButton = (Button) findViewById(r.getIdentifier("id/wifiSettingsButton", null,
        pkgName));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When the activity is not the root of its task (for example, launched again while the game
    // runs), it finishes at once and does no checks.
    if (!isTaskRoot()) {
      Helpers.Log.d(TAG, "Started while in the gameplay - finishing");
      finish();
    } else {
      // allow for global logging
      String devBuild = Helpers.GetProperty(this, KEY_DEV_BUILD);
      // Boolean.parseBoolean is true only for "true", in any letter case. DEBUG is also turned on
      // when the debug file exists on external storage.
      Helpers.TRUE_DEBUG = devBuild != null ? Boolean.parseBoolean(devBuild) : false;
      Helpers.DEBUG = (Helpers.TRUE_DEBUG || new File(Environment.getExternalStorageDirectory()
          .toString() + "/.gludebug").exists());
      // Must follow the DEBUG assignment, because logger setup depends on it.
      initLoggers();

      Helpers.Log.d(TAG, "AUnityInstaller Version: " + VERSION);
      // The debug file is read as Java properties for the URL overrides. Any read or parse error
      // is ignored, and the built URLs remain in use.
      if (Helpers.DEBUG) {
        try {
          Properties p = new Properties();
          try (FileInputStream fis = new FileInputStream(new File(Environment
              .getExternalStorageDirectory().toString() + "/.gludebug"))) {
            p.load(fis);
          }
          String temp = p.getProperty(DEBUG_KEY_PROPERTIES_URL);
          if (temp != null && !temp.equals("")) {
            DEBUG_PROPERTIES_URL = temp;
          }
          temp = p.getProperty(DEBUG_KEY_UPGRADE_URL);
          if (temp != null && !temp.equals("")) {
            DEBUG_UPGRADE_URL = temp;
          }
        } catch (Exception ex) {
        }
      }
      paused = true;
      // Starts the asynchronous chain. The download UI is not shown until finishOnCreate runs at
      // the end of it.
      checkDynamic();
    }
  }

  /**
   * Initialize loggers.
   */
  private void initLoggers() {
    // The same debug file also supplies logger configuration; its I/O and argument errors are only
    // logged.
    LoggingUtils.initLoggers(Helpers.DEBUG);

    if (Helpers.DEBUG) {
      File f = new File(Environment.getExternalStorageDirectory(), ".gludebug");
      if (f.exists() && f.isFile()) {
        try {
          LoggingUtils.loadLoggersFromProperties(f);
        } catch (final IOException e) {
          Helpers.Log.e(TAG, e.toString());
        } catch (final IllegalArgumentException e) {
          Helpers.Log.e(TAG, e.toString());
        }
      }
    }
  }

  /**
   * End of the startup chain. It is reached from checkProperties on error, from every non-blocking
   * outcome of checkUpgrade, and from the dialog handlers that let the game launch. It first
   * removes the spinner that checkProperties added.
   */
  private void finishOnCreate() {
    if (indeterminateProgress != null) {
      indeterminateProgress.stop();
      indeterminateProgress = null;
    }

    // Defaults apply when properties are missing: expansion files disabled, file name main.obb,
    // size 1. With expansion files disabled the game starts directly.
    String tempOBBEnabled = Helpers.GetProperty(this, KEY_OBB_ENABLED);
    boolean OBBEnabled = tempOBBEnabled != null ? Boolean.parseBoolean(tempOBBEnabled) : false;
    String mainFN = Helpers.GetProperty(this, KEY_OBB_MAIN_FN);
    mainFN = mainFN != null ? mainFN : "main.obb";
    String mainFS = Helpers.GetProperty(this, KEY_OBB_MAIN_FS);
    mainFS = mainFS != null ? mainFS : "1";

    if (!OBBEnabled) {
      startGameAndFinish();
    } else {
      // Only one main file is expected; its name and size come from the properties above.
      xAPKS = new XAPKFile[1];
      xAPKS[0] = new XAPKFile(true, mainFN, Long.parseLong(mainFS));
      // Decides whether initializeDownloadUI creates a stub. When the file is missing or the wrong
      // size, all .obb files are removed before a download is requested.
      resourcesDownloaded = expansionFilesDelivered();
      if (!resourcesDownloaded) {
        removeObsolete();
        try {
          Intent launchIntent = getIntent();
          // The intent copies the launch action and categories and uses NEW_TASK with CLEAR_TOP,
          // so tapping the download notification returns to this activity.
          Intent intentToLaunchThisActivityFromNotification = new Intent(this,
              DownloaderActivity.class);
          intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

          if (launchIntent.getCategories() != null) {
            for (String category : launchIntent.getCategories()) {
              intentToLaunchThisActivityFromNotification.addCategory(category);
            }
          }

          // Build PendingIntent used to open this activity from
          // Notification
          PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
              intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
          // Request to start the download
          int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
              pendingIntent, GDownloaderService.class);

          // When a download is needed, the progress UI is shown and the stub connected, and the
          // method returns. Validation then waits for STATE_COMPLETED in onDownloadStateChanged.
          if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            // The DownloaderService has started downloading the files,
            // show progress
            initializeDownloadUI();
            if (null != mDownloaderClientStub) {
              mDownloaderClientStub.connect(this);
            }
            return;
          } // otherwise, download not needed so we fall through to
            // validating the files
        } catch (PackageManager.NameNotFoundException e) {
          // A failed lookup of the own package falls through to the validation below.
          Helpers.Log.e(TAG, "Cannot find own package! MAYDAY!");
          e.printStackTrace();
        }
      }
      // Reached when the files already exist, when no download is required, or after a package
      // lookup error. In every case validation decides whether the game starts.
      initializeDownloadUI();
      validateXAPKZipFiles();
    }
  }

  @Override
  protected void onResume() {
    paused = false;
    // Reconnects on every resume, because onStop disconnects.
    if (null != mDownloaderClientStub) {
      mDownloaderClientStub.connect(this);
    }
    super.onResume();
  }

  @Override
  protected void onPause() {
    paused = true;
    super.onPause();
  }

  @Override
  protected void onStop() {
    if (null != mDownloaderClientStub) {
      mDownloaderClientStub.disconnect(this);
    }
    super.onStop();
  }

  @Override
  public void onServiceConnected(Messenger m) {
    // Wraps the service messenger in a proxy, then sends the client messenger so the service can
    // deliver state and progress callbacks. mDownloaderClientStub must not be null here; it only
    // connects when it exists.
    mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
    mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
  }

  /**
   * Maps a downloader state to the dashboard and cellular-panel visibility, the progress bar mode
   * and the pause label. The local paused hides the field of the same name.
   */
  @Override
  public void onDownloadStateChanged(int newState) {
    boolean showDashboard = true;
    boolean showCellMessage = false;
    boolean paused;
    boolean indeterminate;
    // Must be computed before setState, which makes mState equal newState.
    boolean stateChanged = mState != newState;
    setState(newState);

    switch (newState) {
    case STATE_IDLE:
      paused = false;
      indeterminate = true;
      break;
    case STATE_FETCHING_URL:
    case STATE_CONNECTING:
      showDashboard = true;
      paused = false;
      indeterminate = true;
      break;
    case STATE_DOWNLOADING:
      paused = false;
      showDashboard = true;
      indeterminate = false;
      break;
    // Both cellular-permission states hide the dashboard and show the panel whose button allows
    // downloading over cellular.
    case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
    case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
      showDashboard = false;
      paused = true;
      indeterminate = false;
      showCellMessage = true;
      break;

    case STATE_PAUSED_BY_REQUEST:
      paused = true;
      indeterminate = false;
      break;

    case STATE_PAUSED_ROAMING:
    case STATE_PAUSED_SDCARD_UNAVAILABLE:
      paused = true;
      indeterminate = false;
      break;

    // Validation starts only on the first change into COMPLETED, so a repeated COMPLETED callback
    // starts no second task. The early return leaves the rest of the UI as the validation task
    // sets it.
    case STATE_COMPLETED:
      if (stateChanged) {
        validateXAPKZipFiles();
      }
      return;
    // All failure states hide the dashboard and show the button as paused.
    case STATE_FAILED_UNLICENSED:
    case STATE_FAILED_FETCHING_URL:
    case STATE_FAILED_CANCELED:
    case STATE_FAILED:
      paused = true;
      showDashboard = false;
      indeterminate = false;
      break;
    default:
      paused = true;
      indeterminate = true;
      showDashboard = true;
    }
    int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
    // Visibility is written only when it differs from the current value.
    if (mDashboard.getVisibility() != newDashboardVisibility) {
      mDashboard.setVisibility(newDashboardVisibility);
    }
    int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
    if (mCellMessage.getVisibility() != cellMessageVisibility) {
      mCellMessage.setVisibility(cellMessageVisibility);
    }
    mPB.setIndeterminate(indeterminate);
    setButtonPausedState(paused);
  }

  @Override
  public void onDownloadProgress(DownloadProgressInfo progress) {
    Resources r = getApplicationContext().getResources();
    String pkgName = getPackageName();
    mAverageSpeed.setText(getString(r.getIdentifier("string/kilobytes_per_second", null, pkgName),
        Helpers.getSpeedString(progress.mCurrentSpeed)));
    mTimeRemaining.setText(getString(r.getIdentifier("string/time_remaining", null, pkgName),
        Helpers.getTimeRemaining(progress.mTimeRemaining)));

    // Shifting right by 8 divides by 256 so byte counts fit in an int progress bar. For example, a
    // total of 100,000,000 becomes a max of 390,625. Totals below about 512 GiB stay under
    // Integer.MAX_VALUE.
    mPB.setMax((int) (progress.mOverallTotal >> 8));
    mPB.setProgress((int) (progress.mOverallProgress >> 8));
    // For example, 25,000,000 of 100,000,000 gives "25%". A zero total throws ArithmeticException,
    // which is caught, so the percentage text stays unchanged.
    try {
      mProgressPercent.setText(Long
          .toString(progress.mOverallProgress * 100 / progress.mOverallTotal)
          + "%");
    } catch (Exception ex) {
    }
    mProgressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress,
        progress.mOverallTotal));
  }

  @Override
  protected void onDestroy() {
    // Stops a running validation loop at its next read and drops the stub so it is not used again.
    mCancelValidation = true;
    if (null != mDownloaderClientStub) {
      mDownloaderClientStub.disconnect(this);
      mDownloaderClientStub = null;
    }
    super.onDestroy();
  }

  private void checkDynamic() {
    // prefs is static and is read by checkProperties, checkUpgrade and their callbacks, so it must
    // be set before either runs.
    prefs = getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
    checkProperties();
  }

  /**
   * This method will check if the properties file on the server is newer than
   * the local copy. If so, the file is downloaded.
   */
  private void checkProperties() {
    // Builds the properties URL, compares the server's Last-Modified value with the stored one,
    // and downloads the file to app storage when they differ. Only an exception skips the upgrade
    // check; a missing file or a missing version still continues to checkUpgrade.
    Helpers.Log.d(TAG, "checkProperties()");

    String pkgName = getPackageName();
    String versionCode;
    try {
      versionCode = Integer
          .toString(getPackageManager().getPackageInfo(pkgName, 0).versionCode);
    } catch (Exception e) {
      Helpers.Log.d(TAG, "Could not determine versions, skipping upgrade check");
      checkUpgrade();
      return;
    }

    String buildType = Helpers.GetProperty(this, KEY_BUILD_TYPE);
    buildType = buildType == null ? "google" : buildType;

    String OBBEnabled = Helpers.GetProperty(this, KEY_OBB_ENABLED);
    // Yields "split" only when OBB_ENABLED parses as true; a false or missing property gives
    // "full".
    OBBEnabled = OBBEnabled != null ? Boolean.parseBoolean(OBBEnabled) ? "split" : "full" : "full";

    // For example, package a.b, build type google, split, version code 42 and no debug flag give a
    // path of a.b-google-split/42/properties.dat.
    String url = "http://assets.example/DynamicProperties/" + pkgName + "-"
        + buildType + "-" + OBBEnabled + "/" + versionCode + "/properties"
        + (Helpers.TRUE_DEBUG ? "-debug" : "") + ".dat";

    if (DEBUG_PROPERTIES_URL != null) {
      url = DEBUG_PROPERTIES_URL;
    }

    Helpers.Log.d(TAG, "Using URL: " + url);

    AsyncTask<String, Object, Integer> task = new AsyncTask<String, Object, Integer>() {

      private boolean failed;

      @Override
      protected void onPreExecute() {
      }

      @Override
      protected Integer doInBackground(String... params) {
        // The spinner is built here; start posts adding it to the UI thread. finishOnCreate
        // removes it.
        indeterminateProgress = new IndeterminateProgress();
        indeterminateProgress.start();
        ExecutorService executor = null;
        try {
          URL sourceUrl = new URL(params[0]);
          executor = Executors.newSingleThreadExecutor();
          Future<Long> requestFuture = executor.submit(getLastModifiedTimeTask(sourceUrl));
          // Caps the HEAD request at 5 seconds overall, on top of its own 2-second connect and
          // read timeouts. A timeout throws and lands in the catch below.
          long lastUpdate = requestFuture.get(5, TimeUnit.SECONDS);
          // getLastModified yields 0 when the header is absent or the request gives none. That
          // returns -1 without setting failed, so checkUpgrade still runs.
          if (lastUpdate == 0) {
            Helpers.Log.d(TAG, "File not found");
            return new Integer(-1);
          } else {
            Helpers.Log.d(TAG, "Server File: " + lastUpdate + ": " + new Date(lastUpdate));
            Helpers.Log.d(TAG,
                "Local File: " + prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1) + ": "
                    + new Date(prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)));
          }
          // The default of -1 makes the first run always download.
          if (lastUpdate != prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)) {
            Helpers.Log.d(TAG, "Downloading new properties file");
            // Saves to properties-<versionCode>.dat in app files, with 5-second connect and read
            // timeouts, replacing any earlier copy.
            FileUtils.copyURLToFile(sourceUrl, getFileStreamPath("properties-" + versionCode + ".dat"), 5000, 5000);
            // The timestamp is stored only after the copy succeeds. A failed copy leaves the old
            // value, so the next launch tries again.
            if (lastUpdate > 0) {
              SharedPreferences.Editor edit = prefs.edit();
              edit.putLong(SHAREDPREF_LAST_PROP_UPDATE, lastUpdate);
              edit.commit();
            }
            return new Integer(1);
          }
          Helpers.Log.d(TAG, "Timestamps match, using cached copy");
          return new Integer(0);
        } catch (Exception ex) {
          failed = true;
          if (Helpers.DEBUG) {
            ex.printStackTrace();
          }
        } finally {
          if (executor != null) {
            // Interrupts the HEAD task if it is still running after a timeout.
            executor.shutdownNow();
          }
        }
        return new Integer(-1);
      }

      @Override
      protected void onPostExecute(Integer result) {
        // The Integer result is not used; only the failed flag chooses between skipping and
        // running the upgrade check.
        if (failed) {
          Helpers.Log.d(TAG, "Skipping checkUpgrade() because of error");
          finishOnCreate();
        } else {
          checkUpgrade();
        }
      }
    };
    task.execute(url);
  }

  /**
   * This method will check if the application is still supported, or will
   * display a forced nag screen.
   */
  private void checkUpgrade() {
    // First, a version whose cached flag is set with frequency "enforce" gets a blocking dialog
    // with no network access; every choice there finishes the activity. Otherwise the upgrade XML
    // is fetched, the cache is refreshed when it changed, and onPostExecute decides whether to
    // nag.
    Helpers.Log.d(TAG, "checkUpgrade()");
    String pkgName = getPackageName();
    Resources r = getApplicationContext().getResources();
    String versionCode;
    String versionName;
    try {
      versionCode = Integer
          .toString(getPackageManager().getPackageInfo(pkgName, 0).versionCode);
      versionName = getPackageManager().getPackageInfo(pkgName, 0).versionName;
    } catch (Exception e) {
      Helpers.Log.d(TAG, "Could not determine versions, skipping upgrade check");
      finishOnCreate();
      return;
    }
    Helpers.Log.d(TAG, "Current versionCode: " + versionCode);
    Helpers.Log.d(TAG, "Current versionName: " + versionName);

    // Each lookup tries the versionName key first and falls back to the versionCode key. For
    // example, with name 1.2 and code 42, cached-nag-1.2 is used when present, otherwise
    // cached-nag-42, otherwise "".
    if ((prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
        prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, "")).equals("enforce"))
        && prefs.getBoolean(SHAREDPREF_CACHED_VER + versionName,
            prefs.getBoolean(SHAREDPREF_CACHED_VER + versionCode, false))) {
      Helpers.Log.d(TAG, "Enforcing Obsolete");
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (which == AlertDialog.BUTTON_POSITIVE) {
            // Opens the cached upgrade URL, or the built-in fallback when none is cached, and then
            // finishes.
            Helpers.Log.d(TAG, "Launching URL: "
                + prefs.getString(SHAREDPREF_CACHED_URL_VER + versionName,
                    prefs.getString(SHAREDPREF_CACHED_URL_VER + versionCode, "http://m.vendor.example")));
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString(
                SHAREDPREF_CACHED_URL_VER + versionName,
                prefs.getString(SHAREDPREF_CACHED_URL_VER + versionCode, "http://m.vendor.example"))));
            startActivity(i);
            Helpers.Log.d(TAG, "Killing Game");
            finish();
          } else if (which == AlertDialog.BUTTON_NEGATIVE) {
            Helpers.Log.d(TAG, "Killing Game");
            finish();
          }
        }
      };
      DialogInterface.OnCancelListener oclistener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          Helpers.Log.d(TAG, "Killing Game");
          finish();
        }
      };
      AlertDialog.Builder adb = new AlertDialog.Builder(this);
      AlertDialog dialog = adb.create();
      dialog.setTitle(r.getString(r.getIdentifier("string/upgrade_title", null, pkgName)));
      dialog.setOnCancelListener(oclistener);
      // A cached message replaces the default force text.
      String message = prefs.getString(SHAREDPREF_CACHED_MSG_VER + versionName,
          prefs.getString(SHAREDPREF_CACHED_MSG_VER + versionCode,
              r.getString(r.getIdentifier("string/upgrade_force", null, pkgName))));
      dialog.setMessage(message);
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(r.getIdentifier(
          "string/upgrade_button_upgrade", null, pkgName)), listener);
      dialog
          .setButton(DialogInterface.BUTTON_NEGATIVE,
              r.getString(r.getIdentifier("string/upgrade_button_exit", null, pkgName)), listener);
      Helpers.Log.d(TAG, "Show Popup");
      dialog.show();
    } else {
      String buildType = Helpers.GetProperty(this, KEY_BUILD_TYPE);
      buildType = buildType == null ? "google" : buildType;

      // For example, package a.b and build type google give a path of
      // ForcedUpgrade/a.b-google/upgrade.xml; the debug flag adds -debug before .xml.
      String url = "https://assets.example/ForcedUpgrade/" + pkgName + "-" + buildType
          + "/upgrade" + (Helpers.TRUE_DEBUG ? "-debug" : "") + ".xml";
      if (DEBUG_UPGRADE_URL != null) {
        url = DEBUG_UPGRADE_URL;
      }
      Helpers.Log.d(TAG, "Using URL: " + url);
      AsyncTask<String, Object, Integer> task = new AsyncTask<String, Object, Integer>() {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
          ExecutorService executor = null;
          try {
            URL sourceUrl = new URL(params[0]);
            Helpers.Log.d(TAG, "Checking modified time");
            executor = Executors.newSingleThreadExecutor();
            Future<Long> requestFuture = executor.submit(getLastModifiedTimeTask(sourceUrl));
            long lastUpdate = requestFuture.get(5, TimeUnit.SECONDS);
            if (lastUpdate == 0) {
              Helpers.Log.d(TAG, "File not found");
              return new Integer(-1);
            } else {
              Helpers.Log.d(TAG, "Server File: " + lastUpdate + ": " + new Date(lastUpdate));
              Helpers.Log.d(TAG,
                  "Local File: " + prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1) + ": "
                      + new Date(prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)));
            }
            // On a changed or first-seen timestamp, the XML is parsed and the whole version cache
            // is rebuilt.
            if (lastUpdate != prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)) {
              Helpers.Log.d(TAG, "Downloading new upgrade file");
              SAXParserFactory spf = SAXParserFactory.newInstance();
              spf.setNamespaceAware(true);
              SAXParser sp = spf.newSAXParser();
              XMLReader xr = sp.getXMLReader();
              // do not resolve external entities where the parser supports it
              try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              } catch (SAXException ignored) {
              }
              // The handler appends to the activity's upgrade lists, which onPostExecute no longer
              // needs because everything is copied into prefs here.
              UpgradeXMLHandler uxmlh = new UpgradeXMLHandler();
              xr.setContentHandler(uxmlh);
              // The document is fetched with a separate GET and parsed as it streams.
              try (InputStream in = sourceUrl.openStream()) {
                xr.parse(new InputSource(in));
              }
              // Removals and writes share one editor. A key removed and then put again ends with
              // the new value, so versions still listed keep fresh entries, and dropped versions
              // lose theirs.
              SharedPreferences.Editor edit = prefs.edit();
              // cache clock
              if (lastUpdate > 0) {
                edit.putLong(SHAREDPREF_LAST_UPGR_CHECK, lastUpdate);
              }
              // remove cache entries
              for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                Helpers.Log.d(TAG, entry.getKey() + "/" + entry.getValue());
                if (entry.getKey().startsWith(SHAREDPREF_CACHED_VER)
                    || entry.getKey().startsWith(SHAREDPREF_CACHED_FREQUENCY_VER)
                    || entry.getKey().startsWith(SHAREDPREF_CACHED_URL_VER)
                    || entry.getKey().startsWith(SHAREDPREF_CACHED_MSG_VER)) {
                  edit.remove(entry.getKey());
                }
              }
              // update cache entries
              for (int i = 0; i < upgradeFrequency.size(); i++) {
                Helpers.Log.d(TAG, "Obsolete -"
                    + (upgradeVersionName.get(i) != null ? " VN:" + upgradeVersionName.get(i) : "")
                    + (upgradeVersionCode.get(i) != null ? " VC:" + upgradeVersionCode.get(i) : ""));
                if (upgradeVersionName.get(i) != null) {
                  edit.putBoolean(SHAREDPREF_CACHED_VER + upgradeVersionName.get(i), true);
                  edit.putString(SHAREDPREF_CACHED_FREQUENCY_VER + upgradeVersionName.get(i),
                      upgradeFrequency.get(i));
                  edit.putString(SHAREDPREF_CACHED_URL_VER + upgradeVersionName.get(i),
                      upgradeURL.get(i));
                  edit.putString(SHAREDPREF_CACHED_MSG_VER + upgradeVersionName.get(i),
                      upgradeMessage.get(i));
                }
                if (upgradeVersionCode.get(i) != null) {
                  edit.putBoolean(SHAREDPREF_CACHED_VER + upgradeVersionCode.get(i), true);
                  edit.putString(SHAREDPREF_CACHED_FREQUENCY_VER + upgradeVersionCode.get(i),
                      upgradeFrequency.get(i));
                  edit.putString(SHAREDPREF_CACHED_URL_VER + upgradeVersionCode.get(i),
                      upgradeURL.get(i));
                  edit.putString(SHAREDPREF_CACHED_MSG_VER + upgradeVersionCode.get(i),
                      upgradeMessage.get(i));
                }
              }
              edit.commit();
              // Returns 1 after a refresh, 0 when the timestamps match, and -1 for a missing
              // Last-Modified value or any exception, including timeouts and parse errors.
              return new Integer(1);
            }
            Helpers.Log.d(TAG, "Timestamps match, using cached copy");
            return new Integer(0);
          } catch (Exception ex) {
            if (Helpers.DEBUG) {
              ex.printStackTrace();
            }
          } finally {
            if (executor != null) {
              executor.shutdownNow();
            }
          }
          Helpers.Log.d(TAG, "Could Not Find Match");
          return new Integer(-1);
        }

        @Override
        protected void onPostExecute(Integer result) {
          // A nag is considered only when the check did not fail and the current version is
          // flagged obsolete. When the server is unreachable the game launches without one, apart
          // from the cached "enforce" case handled earlier.
          int resultCode = result != null ? result : -1;
          if (resultCode != -1
              && prefs.getBoolean(SHAREDPREF_CACHED_VER + versionName,
                  prefs.getBoolean(SHAREDPREF_CACHED_VER + versionCode, false))) {
            // A "once" nag is skipped only when the cache was unchanged (result 0) and it was
            // already shown. After a refresh (result 1) it is shown again even though the
            // once-shown mark remains.
            if (resultCode == 0
                && (prefs.getBoolean(SHAREDPREF_CACHED_VER + versionName,
                    prefs.getBoolean(SHAREDPREF_CACHED_VER + versionCode, false)))
                && (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                    prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))
                    .equals("once")) && prefs.getBoolean(SHAREDPREF_ONCE_SHOWN_VC + versionCode, false)) {
              Helpers.Log.d(TAG, "Already Displayed Nag For This Version");
              finishOnCreate();
            } else {
              Helpers.Log.d(TAG, "Version Is Obsolete - Display Popup");
              // For "wififorce", being on Wi-Fi makes the dialog behave like "force"; otherwise it
              // behaves like "always".
              boolean onWiFi = false;
              if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                  prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, "")).equals(
                  "wififorce")) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo niWIFI = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                onWiFi = niWIFI != null && niWIFI.isConnected();
              }
              // The once-shown mark is written before the dialog appears, so closing the app
              // during the dialog still counts as shown.
              if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                  prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, "")).equals("once")) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(SHAREDPREF_ONCE_SHOWN_VC + versionCode, true);
                edit.commit();
              }
              final boolean wiFiConnected = onWiFi;
              // Upgrade opens the cached URL and finishes. The other button finishes for "force",
              // "enforce" or "wififorce" on Wi-Fi, and otherwise dismisses the dialog and
              // continues startup through finishOnCreate.
              DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  if (which == AlertDialog.BUTTON_POSITIVE) {
                    Helpers.Log.d(TAG, "Launching URL: "
                        + prefs.getString(SHAREDPREF_CACHED_URL_VER + versionName, prefs.getString(
                            SHAREDPREF_CACHED_URL_VER + versionCode, "http://m.vendor.example")));
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString(
                        SHAREDPREF_CACHED_URL_VER + versionName,
                        prefs.getString(SHAREDPREF_CACHED_URL_VER + versionCode, "http://m.vendor.example"))));
                    startActivity(i);
                    Helpers.Log.d(TAG, "Killing Game");
                    finish();
                  } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                    if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                        prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))
                        .equals("force")
                        || (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                            prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))
                            .equals("enforce"))
                        || ((prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                            prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))
                            .equals("wififorce")) && wiFiConnected)) {
                      Helpers.Log.d(TAG, "Killing Game");
                      finish();
                    } else {
                      dialog.dismiss();
                      Helpers.Log.d(TAG, "Launch Game");
                      finishOnCreate();
                    }
                  }
                }
              };
              // Dismissing the dialog by back follows the same rule as the negative button, so a
              // blocking nag cannot be skipped by cancelling.
              DialogInterface.OnCancelListener oclistener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                  if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                      prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, "")).equals(
                      "force")
                      || (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                          prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))
                          .equals("enforce"))
                      || ((prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                          prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))
                          .equals("wififorce")) && wiFiConnected)) {
                    Helpers.Log.d(TAG, "Killing Game");
                    finish();
                  } else {
                    dialog.dismiss();
                    Helpers.Log.d(TAG, "Launch Game");
                    finishOnCreate();
                  }
                }
              };
              // The message and buttons depend on the frequency. A value matching none of the
              // branches sets no buttons here, leaving only a cached message and the cancel path.
              AlertDialog.Builder adb = new AlertDialog.Builder(DownloaderActivity.this);
              AlertDialog dialog = adb.create();
              dialog.setOnCancelListener(oclistener);
              dialog.setTitle(r.getString(r.getIdentifier("string/upgrade_title", null, pkgName)));
              if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                  prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, "")).equals(
                  "once")) {
                dialog.setMessage(r.getString(r
                    .getIdentifier("string/upgrade_once", null, pkgName)));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    r.getString(r.getIdentifier("string/upgrade_button_upgrade", null, pkgName)),
                    listener);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    r.getString(r.getIdentifier("string/upgrade_button_launch", null, pkgName)),
                    listener);
              } else if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                  prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, "")).equals(
                  "always")
                  || ((prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                      prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))
                      .equals("wififorce")) && onWiFi == false)) {
                dialog.setMessage(r.getString(r.getIdentifier("string/upgrade_always", null, pkgName)));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    r.getString(r.getIdentifier("string/upgrade_button_upgrade", null, pkgName)),
                    listener);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    r.getString(r.getIdentifier("string/upgrade_button_launch", null, pkgName)),
                    listener);
              } else if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                  prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, "")).equals(
                  "force")
                  || (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                      prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))
                      .equals("enforce"))
                  || (((prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName,
                      prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))
                      .equals("wififorce")) && onWiFi))) {
                dialog.setMessage(r.getString(r.getIdentifier("string/upgrade_force", null, pkgName)));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    r.getString(r.getIdentifier("string/upgrade_button_upgrade", null, pkgName)),
                    listener);
                dialog
                    .setButton(DialogInterface.BUTTON_NEGATIVE,
                        r.getString(r.getIdentifier("string/upgrade_button_exit", null, pkgName)),
                        listener);
              }
              // A non-empty cached message replaces the default text chosen above.
              if (!prefs.getString(SHAREDPREF_CACHED_MSG_VER + versionName,
                  prefs.getString(SHAREDPREF_CACHED_MSG_VER + versionCode, "")).equals("")) {
                dialog.setMessage(prefs.getString(SHAREDPREF_CACHED_MSG_VER + versionName,
                    prefs.getString(SHAREDPREF_CACHED_MSG_VER + versionCode, "")));
              }
              Helpers.Log.d(TAG, "Show Popup");
              dialog.show();
            }
          } else {
            // Covers a failed check, a missing file, and a version that is not listed as obsolete.
            Helpers.Log.d(TAG, "Check Failed or Version Is Not Obsolete");
            finishOnCreate();
          }
        }

      };
      task.execute(url);
    }
  }

  /**
   * Starts the game activity and finishes this one.
   */
  private void startGameAndFinish() {
    // Finishing after the start keeps Back from returning to this screen.
    startGame();
    Helpers.Log.d(TAG, "Starting Game...");
    finish();
  }

  private void startUnpackingListeners() {
  }

  private void startGame() {
    startActivity(new Intent(getApplicationContext(), DinerDashX.class));
  }

  /**
   * For example, "upgrade_title" becomes "string/upgrade_title". getIdentifier returns 0 when no
   * such resource exists.
   */
  private int getStringID(String name) {
    Resources r = getResources();
    String pkgName = getPackageName();
    String fullName = String.format("string/%s", name);
    return r.getIdentifier(fullName, null, pkgName);
  }

  /**
   * A centered spinner laid over the current content while the remote checks run. start and stop
   * both post their view changes to the UI thread.
   */
  private class IndeterminateProgress {

    private ProgressBar pb;

    public IndeterminateProgress() {
      pb = new ProgressBar(DownloaderActivity.this);
      pb.setIndeterminate(true);
    }

    public void start() {
      final LinearLayout ll = new LinearLayout(DownloaderActivity.this);
      ll.setGravity(Gravity.CENTER);
      ll.addView(pb);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // addContentView adds the layout on top of the existing content instead of replacing it,
          // using the window attributes as its layout parameters.
          getWindow().addContentView(ll, getWindow().getAttributes());
        }
      });
    }

    public void stop() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Removes only the spinner from its wrapper layout, then drops the reference, so a
          // second stop finds nothing to remove.
          ViewGroup vg = (ViewGroup) pb.getParent();
          if (vg != null) {
            vg.removeView(pb);
          }
          pb = null;
        }
      });
    }

  }

  /**
   * Relies on localName, which is filled because the parser is namespace-aware. Every obsolete
   * element appends one item to each list. Missing attributes append null, and "frequency" falls
   * back to a "nag" attribute.
   */
  public class UpgradeXMLHandler extends DefaultHandler {

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      if (localName.equals("obsolete")) {
        upgradeVersionCode.add(attributes.getValue("versionCode"));
        upgradeVersionName.add(attributes.getValue("versionName"));
        upgradeURL.add(attributes.getValue("upgradeURL"));
        String tempString = attributes.getValue("frequency");
        if (tempString == null) {
          tempString = attributes.getValue("nag");
        }
        upgradeFrequency.add(tempString);
        upgradeMessage.add(attributes.getValue("message"));
      }
    }
  }

  /**
   * Sends a HEAD request with 2-second connect and read timeouts and returns the Last-Modified
   * time in milliseconds, or 0 when the header is absent. An IOException surfaces through
   * Future.get, where the callers' catch-all handles it.
   */
  private Callable<Long> getLastModifiedTimeTask(final URL url) {
    return new Callable<Long>() {

      @Override
      public Long call() throws IOException {
        HttpURLConnection huc = (HttpURLConnection) url.openConnection();
        huc.setRequestMethod("HEAD");
        huc.setConnectTimeout(2000);
        huc.setReadTimeout(2000);
        huc.connect();
        long timestamp = huc.getLastModified();
        huc.disconnect();
        return timestamp;
      }

    };
  }

}
