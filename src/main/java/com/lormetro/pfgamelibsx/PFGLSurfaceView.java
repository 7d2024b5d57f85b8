/*
 * Wraps GLSurfaceView with a PFEGLConfigChooser, whose stencil requirement comes from the
 * constructor. Each time a surface is created, the chooser receives the surface holder before the
 * base view's handling runs.
 */
package com.lormetro.pfgamelibsx;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

public class PFGLSurfaceView extends GLSurfaceView {
	PFEGLConfigChooser mEglConfigChooser;
	
    // ===========================================================
    // Constructors
    // ===========================================================

    public PFGLSurfaceView(PFGameActivity activity, boolean appRequiresStencilBuffer) {
        super(activity);
        
		mEglConfigChooser = new PFEGLConfigChooser(appRequiresStencilBuffer);
		this.setEGLConfigChooser(mEglConfigChooser);
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The holder is handed over before super.surfaceCreated, so the chooser already has it
		// when the base view continues setting up the surface.
		mEglConfigChooser.setNativeSurfaceHolder(holder);
		super.surfaceCreated(holder);
	}
}
