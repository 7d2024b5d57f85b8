/*
 * Uses the P3N fragment's UI without fragment transactions. The constructor keeps the activity,
 * init inflates the view by calling onCreateView directly with no container and no saved state,
 * and getView returns that view, which is null until init has run.
 */
package com.lormetro.pfgamelibsx.p3n;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The P3N web view shown straight in the activity's window rather than through a fragment
 * transaction: the fragment's view, built on demand by init().
 */
public class PFP3NView extends PFP3NFragment
{
    public interface P3NActionListener extends PFP3NFragment.P3NActionListener
    {
    }

    public PFP3NView(Activity activity)
    {
        mActivity = activity;
    }

    public void init()
    {
        mView = onCreateView(LayoutInflater.from(mActivity), null, null);
    }

    @Override
    public View getView()
    {
        return mView;
    }

    private final Activity mActivity;
    private View mView;
}
