/*
 * Wraps AppLovin incentivized interstitials behind the placement, mapper and reward interfaces.
 * preload waits for the first SDK emission, creates an interstitial, pairs it with a copy of the
 * reward that Common.get picks from the placement mapping and the default, and emits that pair
 * once the ad has loaded. The caller hands the emitted pair back to show, which displays the ad,
 * emits 10 on display and 30 on click, and completes when the ad is hidden. A fully watched video
 * pushes the paired reward into the one subject that getRewards returns for all placements.
 */
package com.nordanix.plugins.aads.applovin;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.aads.IRewardManager;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.Common;

import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * <p>
 * Ads manager for AppLovin.
 */
public class AppLovinVideos implements
		IPlacementManager, IPlacementMapper, IRewardManager {

	/**
	 * The object that preload emits and show expects back, tying a loaded ad to the reward to emit
	 * when its video is fully watched.
	 */
	private static class AppLovinPlacement {
		public final AppLovinIncentivizedInterstitial ad;
		public final Reward reward;

		public AppLovinPlacement(final AppLovinIncentivizedInterstitial ad, final Reward reward) {
			this.ad = ad;
			this.reward = reward;
		}
	}

	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

	private final Context mContext;
	private final AAdsPlatformEnvironment mPlatformEnvironment;
	/**
	 * Holds only the first SDK emission, so preload and show each wait until the SDK is ready and
	 * then run once; if the source completes without emitting, first() fails them with
	 * NoSuchElementException.
	 */
	private final Observable<AppLovinSdk> mSdk;

	/**
	 * A PublishSubject, so a subscriber sees only rewards emitted after it subscribed, whichever
	 * placement produced them.
	 */
	private final Subject<Reward, Reward> mRewards;
	private final Reward mDefaultReward;
	private final Map<String, Reward> mPlacementToReward;

	/**
	 * Constructor.
	 *
	 * @param sdk Event for SDK initialization completion.
	 * @param defaultReward Default reward to assign when user completed ad
	 *            and no mapping rules.
	 * @param placementToReward Mapping between placement and reward.
	 */
	public AppLovinVideos(
			final AAdsPlatformEnvironment platformEnvironment,
			final Observable<AppLovinSdk> sdk,
			final Reward defaultReward,
			final Map<String, Reward> placementToReward) {
		mPlatformEnvironment = platformEnvironment;
		mContext = mPlatformEnvironment.getCurrentActivity().getApplicationContext();
		mSdk = sdk.first();
		mRewards = PublishSubject.create();
		mDefaultReward = defaultReward;
		// The entries are copied, so later changes to the caller's map do not change which reward
		// a placement gets.
		mPlacementToReward = new ArrayMap<>();
		mPlacementToReward.putAll(placementToReward);
	}

	/**
	 * Rewards are pushed straight to mRewards when playback ends, so there is no confirmation step
	 * here.
	 */
	@Override
	public void confirmReward(final Reward reward) {
		// Ignore
	}

	@Override
	public Observable<Reward> getRewards() {
		return mRewards;
	}

	@Override
	public Object mapPlacement(final String placement) {
		// Placement agnostic filter
		return "there-is-just-one";
	}

	@Override
	public Observable<Object> preload(final String placement) {
		// Defers the load until the SDK has initialized; the emitted SDK instance itself is not
		// used.
		return mSdk.flatMap(new Func1<AppLovinSdk, Observable<Object>>() {
			@Override
			public Observable<Object> call(final AppLovinSdk sdk) {
				return doPreload(placement);
			}
		});
	}

	private Observable<Object> doPreload(final String placement) {
		return Observable.create(new Observable.OnSubscribe<Object>() {
			@Override
			public void call(final Subscriber<? super Object> subscriber) {
				// Each subscription creates and loads a fresh interstitial; nothing is cached
				// between preload calls.
				final AppLovinIncentivizedInterstitial interstitial = AppLovinIncentivizedInterstitial.create(mContext);
				final Reward reward = Common.get(mPlacementToReward, placement, mDefaultReward);
				// A new SimpleReward per preload keeps the emitted reward separate from the shared
				// mapping instance; null means no reward will be emitted for this ad.
				final Reward newReward = reward != null
						? new SimpleReward(reward.getSource(), reward.getAmount(), reward.getItem())
						: null;
				final AppLovinPlacement appLovinPlacement = new AppLovinPlacement(interstitial, newReward);
				interstitial.preload(new AppLovinAdLoadListener() {
					@Override
					public void adReceived(final AppLovinAd appLovinAd) {
						// If the subscriber has gone, the loaded ad is simply dropped.
						if (!subscriber.isUnsubscribed()) {
							subscriber.onNext(appLovinPlacement);
							subscriber.onCompleted();
						}
					}

					@Override
					public void failedToReceiveAd(final int errorCode) {
						if (!subscriber.isUnsubscribed()) {
							subscriber.onError(new Exception("Error=" + errorCode));
						}
					}
				});
			}
		});
	}

	@Override
	public Observable<Integer> show(final Object placement) {
		return mSdk.flatMap(new Func1<AppLovinSdk, Observable<Integer>>() {
			@Override
			public Observable<Integer> call(final AppLovinSdk sdk) {
				return doShow(placement);
			}
		});
	}

	private Observable<Integer> doShow(final Object placement) {
		return Observable.create(new Observable.OnSubscribe<Integer>() {
			@Override
			public void call(final Subscriber<? super Integer> subscriber) {
				// The placement must be the object emitted by preload; anything else fails here
				// with a ClassCastException.
				final AppLovinPlacement appLovinPlacement = (AppLovinPlacement) placement;
				// An ad that has not finished loading fails at once with "Not ready" instead of
				// waiting.
				if (appLovinPlacement.ad.isAdReadyToDisplay()) {
					appLovinPlacement.ad.show(
							mPlatformEnvironment.getCurrentActivity(),
							new AppLovinAdRewardListener() {
								@Override
								public void userOverQuota(final AppLovinAd ad, final Map response) {
									// Ignore
								}

								@Override
								public void userDeclinedToViewAd(final AppLovinAd ad) {
									// Ignore
								}

								@Override
								public void userRewardRejected(final AppLovinAd ad, final Map response) {
									// Ignore
								}

								@Override
								public void userRewardVerified(final AppLovinAd ad, final Map response) {
									// Ignore
								}

								@Override
								public void validationRequestFailed(final AppLovinAd ad, final int responseCode) {
									// Ignore
								}
							},
							new AppLovinAdVideoPlaybackListener() {
								@Override
								public void videoPlaybackBegan(final AppLovinAd ad) {
									// Ignore
								}

								@Override
								public void videoPlaybackEnded(final AppLovinAd ad, final double percentViewed, final boolean fullyWatched) {
									mLog.entry(ad, percentViewed, fullyWatched);
									final AppLovinPlacement appLovinPlacement = (AppLovinPlacement) placement;
									// Partial views and placements without a reward emit nothing;
									// each fully watched view emits the same reward object again.
									if (fullyWatched && appLovinPlacement.reward != null) {
										mRewards.onNext(appLovinPlacement.reward);
									}
								}
							},
							new AppLovinAdDisplayListener() {
								@Override
								public void adDisplayed(final AppLovinAd appLovinAd) {
									if (!subscriber.isUnsubscribed()) {
										// Uses the same event codes as the Facebook manager: 10
										// when displayed, 30 when clicked.
										subscriber.onNext(10);
									}
								}

								@Override
								public void adHidden(final AppLovinAd appLovinAd) {
									if (!subscriber.isUnsubscribed()) {
										// Hiding the ad is the only way this stream completes.
										subscriber.onCompleted();
									}
								}
							},
							new AppLovinAdClickListener() {
								@Override
								public void adClicked(final AppLovinAd appLovinAd) {
									if (!subscriber.isUnsubscribed()) {
										subscriber.onNext(30);
									}
								}
							});
				} else {
					subscriber.onError(new IllegalStateException("Not ready"));
				}
			}
		});
	}
}
