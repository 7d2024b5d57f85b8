package com.nordanix.plugins.aads.trialpay;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.OfferWall;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.util.Common;
import com.trialpay.android.base.TrialpayManager;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TrialPay extends TrialpayManager.EventListener implements OfferWall 
{
	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
	private final AAdsPlatformEnvironment mPlatformEnvironment;
	private final Callbacks mCallbacks;
	private final String mTouchpointName;
	private final String mVic;
	
	/**
	 * Constructor.
	 * 
	 * @param platformEnvironment
	 * @param callbacks 
	 * @param touchpointName TrialPay touchpoint.
	 * @param vic TrialPay secret VIC.
	 */
	public TrialPay(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, String touchpointName, String vic)
	{
		// All four arguments are required; a null one is rejected here through Common.require.
		Common.require(platformEnvironment != null, "platformEnvironment == null");
		Common.require(callbacks != null, "callbacks == null");
		Common.require(touchpointName != null, "touchpointName == null");
		Common.require(vic != null, "vic == null");
		
		mPlatformEnvironment = platformEnvironment;
		mCallbacks = callbacks;
		mTouchpointName = touchpointName;
		mVic = vic;
	}
	
	public void init()
	{
		mLog.entry();
		
		TrialpayManager tpm = getTrialPayManager();
		// The VIC must be registered for the touchpoint before balance checks begin.
		tpm.registerVic(mTouchpointName, mVic);
		
		tpm.initiateBalanceChecks();
		
		// Receive balance updates through this listener
		tpm.addEventListener(this);
		
		mLog.debug("TrialPay user ID: {}", tpm.getSid());
	}
	
	/**
	 * Removes this listener, so no balance update arrives after destroy.
	 */
	public void destroy()
	{
		mLog.entry();
		getTrialPayManager().removeEventListener(this);
	}
	
	@Override
	public void launchOfferWall()
	{
		mLog.entry();
		getTrialPayManager().open(mTouchpointName);
	}
	
	public void onBalanceUpdate(String touchpointName)
	{
		mLog.entry(touchpointName);
		
		// One reward is reported per balance update, for whichever touchpoint the event names,
		// which may differ from mTouchpointName.
		Reward reward = new TrialPayReward(getTrialPayManager(), touchpointName);
		mCallbacks.onRewardReceived(reward);
	}

	private TrialpayManager getTrialPayManager()
	{
		// Looked up on every call with the activity current at that moment, so nothing is cached;
		// calls made before any activity exists depend on how getInstance treats a null activity.
		return TrialpayManager.getInstance(mPlatformEnvironment.getCurrentActivity());
	}
	
	
	/**
	 * Encapsulates the callbacks used by TrialPay.
	 * 
	 */
	public static interface Callbacks
	{
		/**
		 * Invoked when the user has received their reward.
		 * 
		 * @param reward TrialPay reward.
		 */
		public void onRewardReceived(Reward reward);
	}
}
