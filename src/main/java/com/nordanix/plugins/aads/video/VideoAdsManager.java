/*
 * Tracks a state machine for each placement name while video ads load and play, and passes each
 * event on to registered listeners. Subclasses supply preloadCore and showCore and report progress
 * through the protected onVideo* methods. A placement goes from INITIAL to PRELOADING when loading
 * starts, to PRELOADED when the subclass reports it, and to SHOWING when played. It is removed
 * from the map on failure or finish, so the next request starts again from INITIAL. A show flag
 * remembers a show request made before loading ended, and onVideoPreloaded then plays the video as
 * soon as it is ready.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.slf4j.ext.XLogger;

public abstract class VideoAdsManager {

	private enum State {

		INITIAL,

		PRELOADING,

		PRELOADED,

		SHOWING

	}


	public static interface Callbacks {

		public void onVideoClicked(final String source, final String placement);

		public void onVideoFailed(final String source, final String placement, final Throwable error);

		public void onVideoFinished(final String source, final String placement,
			final boolean watched);

		public void onVideoPreloaded(final String source, final String placement);

		public void onVideoRewardReceived(final Reward reward);

		public void onVideoStarted(final String source, final String placement);

	}


	/**
	 * Immutable snapshot of one placement: each with-style method returns this when the value is
	 * unchanged and a copy otherwise, and a change only counts once passed to updateState.
	 */
	private static class PlacementState {

		public static PlacementState initial(final String placement) {
			// The source stays the empty string until onVideoPreloaded records one.
			return new PlacementState(placement, State.INITIAL, "", false);
		}


		public final String placement;

		public final State state;

		public final String source;

		public final boolean show;


		private PlacementState(final String placement, final State state,
			final String source, final boolean show) {
			this.placement = placement;
			this.state = state;
			this.source = source;
			this.show = show;
		}

		public PlacementState show(final boolean show) {
			return ((show != this.show) ? new PlacementState(placement, state, source, show) : this);
		}

		public PlacementState source(final String source) {
			// Null-aware comparison: a null source against a non-null stored one, or two differing
			// strings, produce a copy.
			return ((source == null) ? (this.source != null) : (!source.equals(this.source))) ? new PlacementState(
				placement, state, source, show) : this;
		}

		public PlacementState state(final State state) {
			return ((state != this.state) ? new PlacementState(placement, state, source, show) : this);
		}

		@Override
		public String toString() {
			return String.format("PlacementState[%s, %s, %s, %s]", placement, state, source, show);
		}

	}


	private final Collection<Callbacks> mCallbacks;

	private final XLogger mLog;

	private final Map<String, PlacementState> mStates;


	protected VideoAdsManager(final XLogger log) {
		mLog = log;
		mStates = new HashMap<String, PlacementState>();
		// A HashSet keeps each listener once, so adding the same object twice does not double its
		// events; notification order is unspecified.
		mCallbacks = new HashSet<Callbacks>();
	}


	/**
	 * An absent placement is created as INITIAL and stored, so every caller finds an entry
	 * afterwards.
	 */
	private PlacementState getState(final String placement) {
		PlacementState res = mStates.get(placement);
		if (res == null) {
			res = updateState(PlacementState.initial(placement));
		}
		return res;
	}

	private void preloadImpl(final PlacementState state) {
		// PRELOADING is stored before preloadCore runs, so an onVideoPreloaded or onVideoFailed
		// reported from inside preloadCore sees it. A thrown exception resets the placement
		// through onVideoFailed.
		updateState(state.state(State.PRELOADING));
		try {
			preloadCore(state.placement);
		} catch (final Exception error) {
			mLog.error("Failed to preload", error);
			onVideoFailed(state.source, state.placement, error);
		}
	}

	private void resetState(final String placement) {
		mStates.remove(placement);
	}

	private void showImpl(final PlacementState state) {
		// Same ordering as preloadImpl: SHOWING is stored first so events raised from inside
		// showCore are accepted.
		updateState(state.state(State.SHOWING));
		try {
			showCore(state.placement);
		} catch (final Exception error) {
			mLog.error("Failed to show", error);
			onVideoFailed(state.source, state.placement, error);
		}
	}

	private PlacementState updateState(final PlacementState state) {
		mStates.put(state.placement, state);
		return state;
	}


	public void addCallbacks(final Callbacks callbacks) {
		if (callbacks != null) {
			mCallbacks.add(callbacks);
		}
	}

	public final void destroy() {
		destroyCore();
		mCallbacks.clear();
	}

	protected void destroyCore() {
	}

	public final void init() {
		initCore();
	}

	protected void initCore() {
	}

	protected boolean isShowing(final String placement) {
		return getState(placement).state == State.SHOWING;
	}

	/**
	 * Clicks are forwarded only while showing; getState also creates an INITIAL entry for a
	 * placement not seen before.
	 */
	protected void onVideoClicked(final String source, final String placement) {
		PlacementState state = getState(placement);
		if (state.state == State.SHOWING) {
			for (Callbacks callbacks : mCallbacks) {
				callbacks.onVideoClicked(source, placement);
			}
		}
	}

	protected void onVideoFailed(final String source, final String placement,
		final Throwable error) {
		resetState(placement);
		for (Callbacks callbacks : mCallbacks) {
			callbacks.onVideoFailed(source, placement, error);
		}
	}

	protected void onVideoFinished(final String source, final String placement,
		final boolean watched) {
		// The state is read before the reset, so listeners hear of the finish only if the video
		// was showing, while the placement is reset in every case; a finish for a PRELOADED
		// placement discards it silently.
		PlacementState state = getState(placement);
		resetState(placement);
		if (state.state == State.SHOWING) {
			for (Callbacks callbacks : mCallbacks) {
				callbacks.onVideoFinished(source, placement, watched);
			}
		}
	}

	protected void onVideoPreloaded(final String source, final String placement) {
		PlacementState state = getState(placement);
		// A late preload report during playback is ignored so it cannot overwrite SHOWING.
		if (state.state != State.SHOWING) {
			updateState(state.state(State.PRELOADED).source(source));
			for (Callbacks callbacks : mCallbacks) {
				callbacks.onVideoPreloaded(source, placement);
			}
			// Listeners may call show or preload while being notified, so the state is read again.
			// For example, a show() from a listener already moved the placement to SHOWING, and
			// the video must not be played a second time.
			state = getState(placement);
			if ((state.show) && (state.state == State.PRELOADED)) {
				showImpl(state);
			}
		}
	}

	protected void onVideoRewardReceived(final Reward reward) {
		for (Callbacks callbacks : mCallbacks) {
			callbacks.onVideoRewardReceived(reward);
		}
	}

	protected void onVideoStarted(final String source, final String placement) {
		for (Callbacks callbacks : mCallbacks) {
			callbacks.onVideoStarted(source, placement);
		}
	}

	public final void pause() {
		pauseCore();
	}

	protected void pauseCore() {
	}

	public final void preload(final String placement) {

		mLog.entry(placement);

		// A null placement is reported as a failure with an empty source instead of being tracked.
		if (placement == null) {

			onVideoFailed("", placement, new IllegalAccessException("placement == null"));

		} else {

			PlacementState state = getState(placement);
			switch (state.state) {
				case INITIAL:
					preloadImpl(state);
				break;
				case PRELOADING:
					mLog.debug("Already preloading - ignore");
				break;
				// Already loaded: the preloaded event is raised again with the stored source,
				// which also plays the video if the show flag is set.
				case PRELOADED:
					onVideoPreloaded(state.source, placement);
				break;
				case SHOWING:
					mLog.debug("Already showing - ignore");
				break;
				default:
					mLog.warn("Unknown state {}", state.state);
					resetState(placement);
				break;
			}
		}
	}

	protected abstract void preloadCore(final String placement);

	public void removeCallbacks(final Callbacks callbacks) {
		if (callbacks != null) {
			mCallbacks.remove(callbacks);
		}
	}

	public final void resume() {
		resumeCore();
	}

	protected void resumeCore() {
	}

	public final void show(final String placement) {

		mLog.entry(placement);

		if (placement == null) {

			onVideoFailed("", placement, new IllegalAccessException("placement == null"));

		} else {

			PlacementState state = getState(placement);
			// The flag is stored before the switch, so a placement that is still INITIAL or
			// PRELOADING is played by onVideoPreloaded once loading ends.
			state = updateState(state.show(true));
			switch (state.state) {
				case INITIAL:
					preloadImpl(state);
				break;
				case PRELOADING:
					// ignore
				break;
				case PRELOADED:
					showImpl(state);
				break;
				case SHOWING:
					mLog.debug("Already showing - ignore");
				break;
				default:
					mLog.warn("Unknown state {}", state.state);
					resetState(placement);
				break;
			}
		}
	}

	protected abstract void showCore(final String placement);

}
