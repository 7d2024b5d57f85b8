/*
 * Loads and shows Facebook interstitials, turning logical placements into Facebook ad ids through
 * an injected mapper. preload builds an InterstitialAd whose listener, once loaded, emits an
 * InterstitialData holding the ad and its event stream. show takes that object back, displays the
 * ad and returns the event stream, destroying the ad when the stream ends or is unsubscribed. init
 * registers a receiver on the local broadcast bus so that broadcastShow triggers a timer-gated
 * preload followed by show, and it also resets the test device; destroy removes that registration.
 */
package com.nordanix.plugins.aads.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.IDestroyable;
import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerEventBus;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * <p>
 * Ads manager for Facebook interstitials.
 */
public class FacebookAds implements IDestroyable, IPlacementManager, IPlacementMapper {

	/**
	 * Turns local SHOW broadcasts into a preload of the placement extra, shown once it has loaded.
	 */
	private static class FacebookAdsBroadcastReceiver implements com.nordanix.plugins.aads.util.Subscriber {

		/**
		 * Action on which init registers the receiver; broadcasts sent before init, or after
		 * destroy, reach no receiver.
		 */
		public static final String ACTION = "com.nordanix.plugins.aads.facebook.SHOW";
		private static final String KEY_PLACEMENT = "placement";

		public static void sendShow(final Context context, final String placement) {
			LocalBroadcastManagerEventBus.getInstance(context).publish(new Intent(ACTION)
					.putExtra(KEY_PLACEMENT, placement));
		}

		private final FacebookAds mAds;

		private FacebookAdsBroadcastReceiver(final FacebookAds ads) {
			mAds = ads;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String placement = intent.getStringExtra(KEY_PLACEMENT);
			// AdTimer decides per placement whether enough time has passed since the last recorded
			// show.
			if (!mAds.mAdTimer.canShow(placement)) {
				mAds.mLog.debug("Interstitial timeout - ignore");
				return;
			}
			// The interval counts from the show of a loaded ad, as PlayHaven2x counts it.
			mAds.preload(placement).flatMap(ad -> {
				mAds.mAdTimer.onShown(placement);
				return mAds.show(ad);
			}).subscribe(event -> { }, error -> mAds.mLog.debug("Not shown: {}", error.toString()));
		}
	}

	private static class InterstitialAdListenerImpl implements InterstitialAdListener {

		/**
		 * A PublishSubject, so only events emitted after show subscribes reach the caller.
		 */
		private final Subject<Integer, Integer> events;
		private final Subscriber<? super Object> loadedSubscriber;

		private InterstitialAdListenerImpl(final Subscriber<? super Object> loadedSubscriber) {
			this.loadedSubscriber = loadedSubscriber;
			events = PublishSubject.create();
		}

		@Override
		public void onAdClicked(final Ad ad) {
			events.onNext(30);
		}

		@Override
		public void onAdLoaded(final Ad ad) {
			// The load stream emits exactly one InterstitialData and completes, which ends
			// preload.
			loadedSubscriber.onNext(new InterstitialData((InterstitialAd) ad, events));
			loadedSubscriber.onCompleted();
		}

		@Override
		public void onError(final Ad ad, final AdError error) {
			// The same exception goes to both streams, so a failure reaches whichever one is being
			// listened to: the load before show, the events after.
			final Exception exception = new Exception("Error=" + error);
			events.onError(exception);
			loadedSubscriber.onError(exception);
		}

		@Override
		public void onInterstitialDismissed(final Ad ad) {
			// Completing the events ends the using chain in show, which then destroys the ad.
			events.onCompleted();
		}

		@Override
		public void onInterstitialDisplayed(final Ad ad) {
			events.onNext(10);
		}
	}

	/**
	 * Carries a loaded ad together with its event stream from preload to show.
	 */
	private static class InterstitialData {
		public final InterstitialAd ad;
		public final Observable<Integer> events;

		private InterstitialData(final InterstitialAd ad, final Observable<Integer> events) {
			this.ad = ad;
			this.events = events;
		}
	}

	/**
	 * <p>
	 * Send <b>show instruction</b> to ad manager.
	 *
	 * @param context Some context on which the local broadcast manager is
	 *            applied.
	 */
	public static void broadcastShow(final Context context,
			final String placement) {
		FacebookAdsBroadcastReceiver.sendShow(context, placement);
	}

	private final XLogger mLog = XLoggerFactory.getXLogger(FacebookAds.class);

	private final Context mContext;
	private final IPlacementMapper mMapper;
	private final AAdsPlatformEnvironment mPlatformEnvironment;
	private final String mTestDeviceId;
	private final AdTimer mAdTimer;

	/**
	 * Constructor.
	 *
	 * @param testDeviceId Test device identifier.
	 * @param placementMapper Mapping of placement from logical to
	 *            Facebook-defined ones.
	 * @param adTimer When a placement may be shown again.
	 */
	public FacebookAds(
			final AAdsPlatformEnvironment platformEnvironment,
			final String testDeviceId,
			final IPlacementMapper placementMapper,
			final AdTimer adTimer) {
		mLog.entry(platformEnvironment, testDeviceId, placementMapper, adTimer);
		Common.require(platformEnvironment != null, "platformEnvironment == null");
		Common.require(placementMapper != null, "placementMapper == null");
		mPlatformEnvironment = platformEnvironment;
		// The application context keys the broadcast bus so the registration does not depend on
		// one activity, while ads themselves are built on the current activity.
		mContext = mPlatformEnvironment.getCurrentActivity().getApplicationContext();
		mMapper = placementMapper;
		mTestDeviceId = testDeviceId;
		mAdTimer = adTimer;
	}

	@Override
	public synchronized void destroy() {
		mLog.entry();
		// Removes the registration that init added under this same key.
		LocalBroadcastManagerEventBus.getInstance(mContext).unsubscribe(this);
	}

	public synchronized void init() {
		mLog.entry();
		LocalBroadcastManagerEventBus
				.getInstance(mContext)
				.subscribe(
						this,
						new FacebookAdsBroadcastReceiver(this),
						new IntentFilter(FacebookAdsBroadcastReceiver.ACTION));
		// Clearing first means at most the configured id stays registered; a null or empty id
		// leaves no test device.
		AdSettings.clearTestDevices();
		if (!TextUtils.isEmpty(mTestDeviceId)) {
			AdSettings.addTestDevice(mTestDeviceId);
		}
	}

	@Override
	public Object mapPlacement(final String placement) {
		return mMapper.mapPlacement(placement);
	}

	@Override
	public Observable<Object> preload(final String placement) {
		// The mapper must return a String ad id or null; any other type fails this cast.
		final String adId = (String) mapPlacement(placement);
		// A placement with no mapping fails immediately and no ad is created.
		return adId != null
				? Observable.create(new Observable.OnSubscribe<Object>() {
					@Override
					public void call(final Subscriber<? super Object> subscriber) {
						// Each subscription creates and loads a new ad, so subscribing twice loads
						// twice.
						final InterstitialAd ad = new InterstitialAd(mPlatformEnvironment.getCurrentActivity(), adId);
						ad.setAdListener(new InterstitialAdListenerImpl(subscriber));
						ad.loadAd();
					}
				})
				: Observable.<Object> error(new IllegalArgumentException("No mapping for " + placement));
	}

	@Override
	public Observable<Integer> show(final Object placement) {
		// The disposal step runs on completion, error or unsubscription, including the not-ready
		// path, so an InterstitialData can be shown at most once.
		return Observable.using(
				new Func0<InterstitialData>() {
					@Override
					public InterstitialData call() {
						return (InterstitialData) placement;
					}
				},
				new Func1<InterstitialData, Observable<? extends Integer>>() {
					@Override
					public Observable<? extends Integer> call(final InterstitialData data) {
						final Observable<Integer> result;
						// An ad that is not loaded yet is reported as "Not ready" rather than
						// awaited.
						if (data.ad.isAdLoaded()) {
							data.ad.show();
							result = data.events;
						} else {
							result = Observable.error(new Exception("Not ready"));
						}
						return result;
					}
				},
				new Action1<InterstitialData>() {
					@Override
					public void call(final InterstitialData data) {
						data.ad.destroy();
					}
				});
	}
}
