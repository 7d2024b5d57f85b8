/*
 * Runs the SponsorPay SDK as a Guava service over one or more offer walls, each with its own app
 * ID, security token and currency name, and passes earned points to a Callbacks object. init
 * starts the service: doStart registers a local broadcast receiver that opens the first wall, and
 * loads each wall's stored latest transaction ID from shared preferences. startSession is the only
 * place that sets the credential tokens later used to launch walls and to query rewards.
 * queryRewards takes one semaphore permit per wall, and each wall's listener gives its permit back
 * when the SDK answers, so a new query is ignored while any answer is outstanding. Each answer is
 * saved, and the whole set of IDs is written back as one JSON object keyed by app ID.
 */
package com.nordanix.plugins.aads.sponsorpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractService;
import com.google.common.util.concurrent.Service;
import com.sponsorpay.advertiser.SponsorPayAdvertiser;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SponsorPay extends AbstractService
{
	/**
	 * An intent with this action, sent to the receiver registered in doStart, opens the first
	 * offer wall.
	 */
	public static final String ACTION_LAUNCH_OFFER_WALL = "com.nordanix.plugins.aads.sponsorpay.LAUNCH_OFFER_WALL";
	/**
	 * Preference key holding a JSON object that maps app ID to latest transaction ID, with JSON
	 * null for a cleared wall.
	 */
	private static final String PROPERTY_LATEST_REWARDS_TRANSACTION_IDS = "com.nordanix.plugins.aads.sponsorpay.LATEST_REWARDS_TRANSACTION_IDS";
	/**
	 * Older key holding a single ID; doStart moves it to the first wall and deletes it.
	 */
	private static final String PROPERTY_LATEST_REWARDS_TRANSACTION_ID = "com.nordanix.plugins.aads.sponsorpay.LATEST_REWARDS_TRANSACTION_ID";

	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
	private final AAdsPlatformEnvironment mPlatformEnvironment;
	private final Callbacks mCallbacks;
	private final List<SponsorPayOfferWallData> mOfferWalls;
	/**
	 * Starts with one permit per wall; queryRewards takes all of them at once, and each listener
	 * callback returns one.
	 */
	private final Semaphore mQueryRewardsSemaphore;
	private final String mUserId;
	private final boolean mDebug;

	/**
	 * Handle for the receiver registered in doStart; doStop disposes it and sets it to null.
	 */
	private LocalBroadcastManagerUtil.Disposable mDisposer;

	public SponsorPay(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, List<String> offerWallIds, List<String> appIds,
			List<String> securityTokens, List<String> currencyNames, String userId, boolean debug)
	{
		mLog.entry(platformEnvironment, callbacks, offerWallIds, appIds, securityTokens, currencyNames, userId, debug);

		// The four lists are parallel, so index i of each describes the same wall; two wall IDs
		// need exactly two app IDs, two tokens and two currency names.
		Common.require(platformEnvironment != null, "platformEnvironment == null");
		Common.require(callbacks != null, "callbacks == null");
		Common.require(offerWallIds != null, "offerWallIds == null");
		Common.require(offerWallIds.size() > 0, "offerWallIds.size() == 0");

		Common.require(appIds != null, "appIds == null");
		Common.require(appIds.size() == offerWallIds.size(), "appIds.size() != offerWallIds.size()");
		Common.require(securityTokens != null, "securityTokens == null");
		Common.require(securityTokens.size() == offerWallIds.size(), "securityTokens.size() != offerWallIds.size()");
		Common.require(currencyNames != null, "currencyNames == null");
		Common.require(currencyNames.size() == offerWallIds.size(), "currencyNames.size() != offerWallIds.size()");

		mPlatformEnvironment = platformEnvironment;
		mCallbacks = callbacks;

		mOfferWalls = new ArrayList<SponsorPayOfferWallData>();
		for (int i = 0; i < offerWallIds.size(); ++i)
		{
			SponsorPayOfferWallData owd = new SponsorPayOfferWallData(offerWallIds.get(i), appIds.get(i), securityTokens.get(i), currencyNames.get(i));
			mOfferWalls.add(owd);
		}

		mQueryRewardsSemaphore = new Semaphore(mOfferWalls.size());

		mUserId = userId;
		mDebug = debug;
	}

	public void init()
	{
		mLog.entry();

		// Only a NEW service may start, so calling init again, even after destroy, fails with
		// IllegalStateException; awaitRunning blocks until doStart calls notifyStarted.
		Preconditions.checkState(state() == Service.State.NEW, "Can initialize only once");
		startAsync().awaitRunning();
	}

	public void destroy()
	{
		mLog.entry();

		// Blocks until doStop has disposed the receiver and called notifyStopped.
		stopAsync().awaitTerminated();
	}

	/**
	 * Report completion of an action
	 */
	public void reportActionCompletion(String actionId)
	{
		mLog.entry(actionId);

		// Throws IllegalStateException unless the service is RUNNING; the other public actions
		// check this the same way.
		assertRunning();

		SponsorPayAdvertiser.reportActionCompletion(actionId);
	}

	public void startSession()
	{
		mLog.entry();

		assertRunning();

		for (SponsorPayOfferWallData owd : mOfferWalls)
		{
			String token = com.sponsorpay.SponsorPay.start(owd.appId, mUserId, owd.securityToken, mPlatformEnvironment.getCurrentActivity());
			// The token returned for each wall is kept and passed to the SDK by
			// launchOfferWallImpl and queryRewards.
			owd.setCredentialToken(token);
		}
	}

	/**
	 * Shows the offer wall for the provided offer wall ID.
	 */
	public void launchOfferWall(String offerWallId)
	{
		mLog.entry(offerWallId);

		assertRunning();

		Common.require(offerWallId != null, "offerWallId == null");

		SponsorPayOfferWallData owd = getOfferWall(offerWallId);
		Common.require(owd != null, "No offerwall with ID: " + offerWallId);

		launchOfferWallImpl(owd);
	}

	/**
	 * Shows the first offer wall
	 */
	public void launchOfferWall()
	{
		mLog.entry();

		assertRunning();

		// The constructor requires at least one wall, so index 0 always exists.
		launchOfferWallImpl(mOfferWalls.get(0));
	}

	/**
	 * Trigger a query for all outstanding rewards (for all registered offer walls)
	 */
	public void queryRewards()
	{
		mLog.entry();

		assertRunning();

		int count = mOfferWalls.size();
		int sent = 0;
		// tryAcquire(count) succeeds only when every permit is free; with three walls and one
		// answer still pending, only two permits are free, so the call returns false and the
		// request is dropped.
		boolean alreadyRunning = !mQueryRewardsSemaphore.tryAcquire(count);
		if (alreadyRunning)
		{
			// A query is still in progress - ignore this new request instead of throwing
			mLog.info("Running queryRewards() - ignore");
			return;
		}

		try
		{
			// Turn off any toast message
			SPVirtualCurrencyConnector.shouldShowToastNotification(false);

			// Request new coins for each offer wall
			for (SponsorPayOfferWallData owd : mOfferWalls)
			{
				// The SDK's own latest ID is only logged by the listener; the ID sent to the
				// server comes from the wall's stored value.
				String usedTransactionId = SPVirtualCurrencyConnector.fetchLatestTransactionId(mPlatformEnvironment.getCurrentActivity(), owd.getCredentialToken());

				Optional<String> latestTransactionIdBeforeCall = owd.getLatestTransactionId();

				SPCurrencyServerListener listener = new QueryRewardsListener(owd, usedTransactionId);

				// A null Optional (never set) and an absent one (cleared) both send null as the
				// transaction ID.
				SponsorPayPublisher.requestNewCoins(owd.getCredentialToken(), mPlatformEnvironment.getCurrentActivity(), listener,
						latestTransactionIdBeforeCall != null ? latestTransactionIdBeforeCall.orNull() : null, null, owd.currencyName);
				++sent;
			}
		}
		catch (RuntimeException e)
		{
			// The walls already asked give their permits back through their listeners.
			mQueryRewardsSemaphore.release(count - sent);
			throw e;
		}
		catch (Error e)
		{
			// Errors are handled the same way as runtime exceptions, then rethrown.
			mQueryRewardsSemaphore.release(count - sent);
			throw e;
		}
	}

	@Override
	protected void doStart()
	{
		LocalBroadcastManagerUtil lbm = LocalBroadcastManagerUtil.getInstance(getClass());
		lbm.unregisterAll();
		mDisposer = lbm.registerReceiver(mPlatformEnvironment.getCurrentActivity(), new SponsorPayBroadcastReceiver(),
				new IntentFilter(ACTION_LAUNCH_OFFER_WALL));

		if (mDebug)
		{
			SponsorPayLogger.enableLogging(true);
		}

		boolean hasNewIds = false;
		SharedPreferences preferences = getSharedPreferences();

		// hasNewIds becomes true whenever the key exists, even if its JSON fails to parse, and
		// that blocks the migration below.
		if (preferences.contains(PROPERTY_LATEST_REWARDS_TRANSACTION_IDS))
		{
			hasNewIds = true;

			String value = preferences.getString(PROPERTY_LATEST_REWARDS_TRANSACTION_IDS, null);
			mLog.debug("Loaded latest transaction IDs: {}", value);

			if (value != null)
			{
				try
				{
					JSONObject json = new JSONObject(value);
					Iterator<?> it = json.keys();
					while (it.hasNext())
					{
						String appId = (String) it.next();
						// A wall cleared after an invalid-ID error was saved as JSON null.
						String transactionId = json.isNull(appId) ? null : json.getString(appId);

						SponsorPayOfferWallData owd = findOfferWallByAppId(appId);
						// IDs for app IDs that are not configured are skipped; the next save
						// writes only configured walls, so they drop out of storage.
						if (owd != null)
						{
							owd.setLatestTransactionId(transactionId);
						}
						else
						{
							mLog.warn("Could not find offer wall with app ID '{}' when loading latest transaction IDS - ignoring", appId);
						}
					}
				}
				catch (JSONException e)
				{
					String m = String.format("Failed to parse latest transactions from '%s'", value);
					mLog.error(m, e);
				}
			}
		}

		// A single stored transaction ID belongs to the first offer wall
		// Migrate it if no new transaction IDs are stored
		if (preferences.contains(PROPERTY_LATEST_REWARDS_TRANSACTION_ID))
		{
			if (!hasNewIds)
			{
				String transactionId = preferences.getString(PROPERTY_LATEST_REWARDS_TRANSACTION_ID, null);
				mLog.debug("Found single transaction ID: {} - migrating", transactionId);
				// This also writes the JSON key, so the next start reads that key instead.
				setLatestRewardsTransactionId(mOfferWalls.get(0), transactionId);
			}

			// The old key is removed whether or not it was migrated.
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.remove(PROPERTY_LATEST_REWARDS_TRANSACTION_ID);
			editor.commit();
		}

		// Moves the service to RUNNING, after which the public actions pass assertRunning.
		notifyStarted();
	}

	@Override
	protected void doStop()
	{
		if (mDisposer != null)
		{
			mDisposer.dispose();
			mDisposer = null;
		}

		notifyStopped();
	}

	private void assertRunning()
	{
		Preconditions.checkState(isRunning(), "Not running");
	}

	/**
	 * Updates one wall and rewrites the JSON for all walls. A wall whose Optional is null is
	 * omitted; an absent one is written as JSON null. With wall A at "t1" and wall B cleared, the
	 * result is {"A":"t1","B":null}. If building the JSON throws, "{}" is stored instead.
	 */
	private void setLatestRewardsTransactionId(SponsorPayOfferWallData owd, String transactionId)
	{
		owd.setLatestTransactionId(transactionId);

		String value = "{}";
		try
		{
			JSONStringer json = new JSONStringer().object();
			for (SponsorPayOfferWallData owd2 : mOfferWalls)
			{
				if (owd2.getLatestTransactionId() != null)
				{
					json.key(owd2.appId).value(owd2.getLatestTransactionId().orNull());
				}
			}

			json.endObject();
			value = json.toString();
		}
		catch (JSONException e)
		{
			mLog.error("Failed to convert latest transaction IDs to JSON", e);
		}

		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(PROPERTY_LATEST_REWARDS_TRANSACTION_IDS, value);

		editor.commit();
	}

	private SharedPreferences getSharedPreferences()
	{
		// Private preferences file "aads" of the current activity, used both to load and to save
		// the IDs.
		return mPlatformEnvironment.getCurrentActivity().getSharedPreferences("aads", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the first wall whose ID matches, or null if none does.
	 */
	private SponsorPayOfferWallData getOfferWall(String id)
	{
		SponsorPayOfferWallData rv = null;
		for (SponsorPayOfferWallData data : mOfferWalls)
		{
			if (id.equals(data.id))
			{
				rv = data;
				break;
			}
		}

		return rv;
	}

	/**
	 * Returns the first wall whose app ID matches, or null; used while loading stored IDs.
	 */
	private SponsorPayOfferWallData findOfferWallByAppId(String appId)
	{
		SponsorPayOfferWallData rv = null;
		for (SponsorPayOfferWallData data : mOfferWalls)
		{
			if (appId.equals(data.appId))
			{
				rv = data;
				break;
			}
		}
		return rv;
	}

	private void launchOfferWallImpl(SponsorPayOfferWallData owd)
	{
		Intent offerWallIntent = SponsorPayPublisher.getIntentForOfferWallActivity(owd.getCredentialToken(), mPlatformEnvironment.getCurrentActivity(),
				true, owd.currencyName, null);
		// Uses the wall's credential token, which startSession sets.
		mPlatformEnvironment.getCurrentActivity().startActivity(offerWallIntent);
	}

	public interface Callbacks
	{
		/**
		 * Called whenever the Rewards API is called and returns 1 or more points. This means the user successfully completed at least one offer.
		 */
		void onSponsorPayRewardReceived(Reward reward);
	}

	private class SponsorPayBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (TextUtils.equals(intent.getAction(), ACTION_LAUNCH_OFFER_WALL))
			{
				// Opens the first wall, which fails with IllegalStateException if the service is
				// no longer running.
				SponsorPay.this.launchOfferWall();
			}
		}
	}

	/**
	 * One listener per wall per query. Each callback releases exactly one permit in finally, so a
	 * failure while handling the answer cannot block later queries.
	 */
	private class QueryRewardsListener implements SPCurrencyServerListener
	{
		private final SponsorPayOfferWallData mOwd;
		private final String mUsedTransactionId;

		public QueryRewardsListener(SponsorPayOfferWallData owd, String usedTransactionId)
		{
			mOwd = owd;
			mUsedTransactionId = usedTransactionId;
		}

		@Override
		public void onSPCurrencyServerError(SPCurrencyServerErrorResponse errorResponse)
		{
			try
			{
				mLog.error("Response or Request Error code={}, message={}", errorResponse.getErrorCode(), errorResponse.getErrorMessage());

				// An invalid-ID error clears the wall's ID to absent and saves it, so the next
				// request sends null.
				if (errorResponse.getErrorCode() != null && errorResponse.getErrorCode().equals("ERROR_INVALID_LTID"))
				{
					setLatestRewardsTransactionId(mOwd, null);
				}
			}
			catch (RuntimeException e)
			{
				mLog.error("Failed to process SponsorPay reward's error", e);
			}
			finally
			{
				mQueryRewardsSemaphore.release();
			}
		}

		@Override
		public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse returnObject)
		{
			try
			{
				mLog.debug("onSPCurrencyDeltaReceived(), id={}, coins={}, transactions: {}(sponsorpay={}) -> {}", mOwd.id,
						returnObject.getDeltaOfCoins(), mOwd.getLatestTransactionId(), mUsedTransactionId, returnObject.getLatestTransactionId());

				String latestTransactionId = returnObject.getLatestTransactionId();

				// False only while the Optional is null, meaning no ID was ever loaded or set; a
				// cleared (absent) ID counts as present.
				boolean hadTransactionId = mOwd.getLatestTransactionId() != null;
				// Make sure our latest transaction ID is updated BEFORE notifying our callback
				setLatestRewardsTransactionId(mOwd, latestTransactionId);

				double pointCount = returnObject.getDeltaOfCoins();

				// The first answer for a wall with no prior ID only sets the ID, and its points
				// are not reported.
				if (hadTransactionId)
				{
					if (pointCount > 0.0)
					{
						// The cast drops the fraction, so 2.7 coins become a 2-point reward.
						Reward reward = new SimpleReward("sponsorpay", (int) pointCount, mOwd.id);
						mCallbacks.onSponsorPayRewardReceived(reward);
					}
				}
				else
				{
					// No previous transaction ID - the credits are not handed out
					if (pointCount > 0.0)
					{
						mLog.debug("Ignore transaction. User hasn't received {} credits", pointCount);
					}
				}
			}
			catch (RuntimeException e)
			{
				mLog.error("Failed to process SponsorPay reward", e);
			}
			finally
			{
				mQueryRewardsSemaphore.release();
			}
		}
	}

	/**
	 * Holds one wall's fixed configuration and its mutable session state; currencyName may be
	 * null, the other three fields may not.
	 */
	private static class SponsorPayOfferWallData
	{
		public final String id;
		public final String appId;
		public final String securityToken;
		public final String currencyName;

		/**
		 * Three states: null (never set), absent (cleared or stored as JSON null), or present with
		 * an ID.
		 */
		private Optional<String> mLatestTransactionId;
		/**
		 * Null until startSession stores the token the SDK returns.
		 */
		private String mCredentialToken;

		public SponsorPayOfferWallData(String id, String appId, String securityToken, String currencyName)
		{
			Common.require(id != null);
			Common.require(appId != null);
			Common.require(securityToken != null);

			this.id = id;
			this.appId = appId;
			this.securityToken = securityToken;
			this.currencyName = currencyName;
		}

		public Optional<String> getLatestTransactionId()
		{
			return mLatestTransactionId;
		}

		public void setLatestTransactionId(String transactionId)
		{
			mLatestTransactionId = Optional.fromNullable(transactionId);
		}

		public String getCredentialToken()
		{
			return mCredentialToken;
		}

		public void setCredentialToken(String credentialToken)
		{
			mCredentialToken = credentialToken;
		}

	}
}
