/*
 * Shows a screen with up to two offer-wall buttons and one watch-video button, builds their
 * uppercase HTML labels with a highlight color and an inline currency icon, and forwards presses
 * to the static VideoAds helpers. onCreate reads icon names from the intent and builds the image
 * getters. initUI then fills the layout, after which an inner listener is registered with the
 * shared video manager and the "videoads" placement is preloaded. The listener turns failures,
 * finished videos and rewards into toasts and preloads again. A timer blocks repeated presses
 * until a callback or onResume cancels it.
 */
package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.util.KitchenTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class VideoAdsActivity extends Activity {

	public static final String ARGUMENT_CURRENCY_ICON_MEDIUM = "ARGUMENT_CURRENCY_ICON_MEDIUM";

	public static final String ARGUMENT_CURRENCY_ICON_SMALL = "ARGUMENT_CURRENCY_ICON_SMALL";

	public static final String ARGUMENT_OFFERWALL_ICONS = "ARGUMENT_OFFERWALL_ICONS";


	/**
	 * Length passed to buttonsTimer.start after a press; presses that arrive while the timer
	 * reports running are dropped.
	 */
	private static final long BUTTONS_TIMEOUT = 3000;

	private static final String HIGHLIGHT_END = "</font>";

	/**
	 * Opening tag format; highlightStart fills %x with the RGB part of a color resource.
	 */
	private static final String HIGHLIGHT_START = "<font color=#%x>";

	private static final String VIDEO_AD_PLACEMENT = "videoads";


	private VideoAdsManager.Callbacks mCallbacks;

	private Html.ImageGetter mHtmlImageGetter;

	private Html.ImageGetter mHtmlImageGetterSmall;

	private final XLogger log = XLoggerFactory.getXLogger(getClass());

	/**
	 * Starts false, so a failure during the preload begun in onCreate shows no toast; a press, a
	 * failure or a finished video sets it to true.
	 */
	private boolean mShowNoMoreVideosToast;

	private KitchenTimer buttonsTimer;

	private int offerWall0ButtonID;

	private int offerWall1ButtonID;

	private int watchVideoButtonID;


	/**
	 * Resolves the icon once, and the returned getter yields a drawable only for an img whose
	 * source is "currency". It returns null when no icon name was given or getIdentifier found no
	 * resource (id 0). Bounds are set to the intrinsic size because Html needs them to lay the
	 * image out.
	 */
	private Html.ImageGetter createImageGetter(final String iconName) {
		final int resId = iconName != null ? getResourceId(iconName, "drawable") : 0;
		return new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(final String id) {
				Drawable res = null;
				if ((id != null) && (resId != 0) && id.equals("currency")) {
					res = getResources().getDrawable(resId);
					res.setBounds(0, 0, res.getIntrinsicWidth(), res.getIntrinsicHeight());
				}
				return res;
			}

		};
	}

	private final VideoAds.Callbacks getCallbacks() {
		return VideoAds.getCallbacks();
	}

	private int getResourceId(final String name, final String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	private String getResourceString(final String name) {
		return getResources().getString(getResourceId(name, "string"));
	}

	private String highlightStart() {
		int id = getResourceId("video_ads_font_highlighted", "color");
		// Masking with 0xffffff drops the alpha byte, so an opaque color 0xFFFF8800 becomes "<font
		// color=#ff8800>".
		return String.format(HIGHLIGHT_START, getResources().getColor(id) & 0xffffff);
	}

	/**
	 * Each label template takes the highlight start and end tags as its two format arguments.
	 * Offer-wall buttons are paired with icons by index: with one icon the second button is
	 * hidden, and icons past the second are ignored. Must run after setContentView so findViewById
	 * finds the buttons.
	 */
	private void initUI(List<Integer> offerWallIconIDs) {
		List<Integer> offerWallButtonsIDs = new ArrayList<Integer>();
		offerWall0ButtonID = getResourceId("video_ads_button_offerwall_0", "id");
		offerWall1ButtonID = getResourceId("video_ads_button_offerwall_1", "id");
		watchVideoButtonID = getResourceId("video_ads_button_watch_video", "id");
		offerWallButtonsIDs.add(offerWall0ButtonID);
		offerWallButtonsIDs.add(offerWall1ButtonID);
		for (int i = 0; i < offerWallButtonsIDs.size(); i++) {
			final Button button = (Button) findViewById(offerWallButtonsIDs.get(i));
			if (i < offerWallIconIDs.size()) {
				String textTemplate = getResourceString("video_ads_tapjoy_offer_wall");
				Spanned text = prepareButtonText(String.format(textTemplate, highlightStart(),
					HIGHLIGHT_END), mHtmlImageGetter);
				button.setText(text);
				setButtonIcon(button, offerWallIconIDs.get(i));
			} else {
				button.setVisibility(View.GONE);
			}
		}
		final Button button = (Button) findViewById(watchVideoButtonID);
		String textTemplate = getResourceString("video_ads_watch_video_ad_for_award");
		Spanned text = prepareButtonText(String.format(textTemplate, highlightStart(),
			HIGHLIGHT_END), mHtmlImageGetter);
		button.setText(text);
		setButtonIcon(button, getResourceId("video_ads_tv", "drawable"));
		// Without a manager no video can be played, so the button is hidden.
		if (VideoAds.getVideoAdsManager() == null) {
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * The plain text is uppercased and the spans of the parsed HTML are copied back at the same
	 * offsets, so the font color and the currency image survive the case change.
	 */
	private static Spanned prepareButtonText(String text, Html.ImageGetter imageGetter) {
		Spanned spanned = prepareText(text, imageGetter);
		SpannableString str = new SpannableString(spanned.toString().toUpperCase(Locale.getDefault()));
		TextUtils.copySpansFrom(spanned, 0, spanned.length(), null, str, 0);
		return str;
	}

	private static Spanned prepareText(String text, Html.ImageGetter imageGetter) {
		return Html.fromHtml(text, imageGetter, null);
	}

	private void setButtonIcon(Button button, int iconID) {
		Drawable d = getResources().getDrawable(iconID);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		button.setCompoundDrawables(d, null, null, null);
	}


	/**
	 * Click handler shared by the three buttons, matched by view id. Starting the timer before
	 * launching keeps a quick second tap from opening two offer walls or two videos.
	 */
	public void onButtonPressed(final View view) {

		log.entry(view);

		if (buttonsTimer.isRunning()) {

			log.debug("Ignore button");

		} else {

			int id = view.getId();
			if (id == offerWall0ButtonID) {
				buttonsTimer.start(BUTTONS_TIMEOUT);
				VideoAds.launchOfferWall(0);
			} else if (id == offerWall1ButtonID) {
				buttonsTimer.start(BUTTONS_TIMEOUT);
				VideoAds.launchOfferWall(1);
			} else if (id == watchVideoButtonID) {
				buttonsTimer.start(BUTTONS_TIMEOUT);
				// Arms the "no videos" toast so a failure of this show request is reported to the
				// user.
				mShowNoMoreVideosToast = true;
				VideoAds.getVideoAdsManager().show(VIDEO_AD_PLACEMENT);
			}
		}
	}

	@Override
	public void onCreate(final Bundle state) {

		super.onCreate(state);

		if (getCallbacks() == null) {

			// The app was destroyed while the activity was active

			log.warn("No callbacks found. App has probably been killed - exit");
			// Returning here leaves mCallbacks null, which onDestroy checks before unregistering.
			finish();
			return;
		}

		setContentView(getResourceId("activity_video_ads", "layout"));

		// onResume and the listener both cancel this timer, so it must exist before either runs.
		buttonsTimer = new KitchenTimer();

		Intent intent = getIntent();
		String currencyIconMedium = intent.getStringExtra(ARGUMENT_CURRENCY_ICON_MEDIUM);
		String currencyIconSmall = intent.getStringExtra(ARGUMENT_CURRENCY_ICON_SMALL);
		List<String> offerWallIconNames = intent.getStringArrayListExtra(ARGUMENT_OFFERWALL_ICONS);
		List<Integer> offerWallIconIDs = new ArrayList<Integer>();
		// The extra may be absent; the list then stays empty and initUI hides both offer-wall
		// buttons.
		if (offerWallIconNames != null) {
			for (String iconName : offerWallIconNames) {
				offerWallIconIDs.add(getResourceId(iconName, "drawable"));
			}
		}
		// The medium icon is used in button labels, the small one in the reward toast.
		mHtmlImageGetter = createImageGetter(currencyIconMedium);
		mHtmlImageGetterSmall = createImageGetter(currencyIconSmall);

		initUI(offerWallIconIDs);

		if (VideoAds.getVideoAdsManager() != null) {

			// Registered before preload so that a preloaded or failed event raised while
			// preloading reaches this activity.
			mCallbacks = new VideoAdsManagerCallbacks();
			VideoAds.getVideoAdsManager().addCallbacks(mCallbacks);
			VideoAds.getVideoAdsManager().preload(VIDEO_AD_PLACEMENT);

		}
	}

	@Override
	public void onDestroy() {

		log.entry();

		super.onDestroy();

		// Unregistering stops the manager from calling into a destroyed activity; afterwards the
		// app's callbacks learn that the screen closed.
		if ((VideoAds.getVideoAdsManager() != null) && (mCallbacks != null)) {
			VideoAds.getVideoAdsManager().removeCallbacks(mCallbacks);
		}

		if (getCallbacks() != null) {
			getCallbacks().onCloseVideoAds();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (VideoAds.getVideoAdsManager() != null) {
			VideoAds.getVideoAdsManager().pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (VideoAds.getVideoAdsManager() != null) {
			VideoAds.getVideoAdsManager().resume();
		}
		// Coming back from an offer wall or a video re-enables the buttons at once instead of
		// waiting out the timeout.
		buttonsTimer.cancel();
	}

	private class VideoAdsManagerCallbacks implements VideoAdsManager.Callbacks {

		@Override
		public void onVideoClicked(final String source, final String placement) {
			// ignore
		}

		@Override
		public void onVideoFailed(final String source, final String placement,
			final Throwable failure) {
			// The toast appears only once the flag is armed. Later failures are always reported,
			// and the buttons are unblocked so the user can retry.
			if (mShowNoMoreVideosToast) {
				String toastText = getResourceString("video_ads_no_videos_available");
				Toast toast = Toast.makeText(VideoAdsActivity.this, toastText, Toast.LENGTH_LONG);
				toast.show();
			}
			mShowNoMoreVideosToast = true;
			buttonsTimer.cancel();
		}

		@Override
		public void onVideoFinished(final String source, final String placement,
			final boolean watched) {
			mShowNoMoreVideosToast = true;
			buttonsTimer.cancel();
			// Preloads again so the next press can play a video without waiting for loading.
			VideoAds.getVideoAdsManager().preload(VIDEO_AD_PLACEMENT);
		}

		@Override
		public void onVideoPreloaded(final String source, final String placement) {
			// ignore
		}

		@Override
		public void onVideoRewardReceived(final Reward reward) {
			// Negative amounts get no toast. The string's format receives the amount, and its img
			// tag is drawn with the small currency icon.
			if (reward.getAmount() >= 0) {
				String text = String.format(getResourceString("video_ads_award_received"), reward.getAmount());
				Spanned toastText = prepareText(text, mHtmlImageGetterSmall);
				Toast toast = Toast.makeText(VideoAdsActivity.this, toastText, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		@Override
		public void onVideoStarted(final String source, final String placement) {
			// ignore
		}

	}

}
