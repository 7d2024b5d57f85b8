/*
 * Picks an EGL configuration for an Android GLSurfaceView that can render OpenGL ES 2 into a
 * window. chooseConfig fetches every config the display reports and drops those that fail the hard
 * requirements in filterAllowedConfigs. It then repeatedly finds the best remaining config with
 * the pairwise ranking in isConfig1Better. Each winner is checked by creating and destroying a
 * throwaway window surface on the holder given to setNativeSurfaceHolder; a config that fails is
 * removed and the search runs again. setNativeSurfaceHolder therefore has to be called before
 * chooseConfig runs, and the stencil requirement is fixed at construction.
 */
package com.lormetro.pfgamelibsx;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Implements GLSurfaceView.EGLConfigChooser so the view can call chooseConfig with its EGL
 * instance and display; the result is null when no config survives both the filtering and the
 * surface test.
 */
public class PFEGLConfigChooser implements GLSurfaceView.EGLConfigChooser
{
    /**
     * When true, filterAllowedConfigs rejects every config whose EGL_STENCIL_SIZE is 0 or less;
     * when false, stencil size only matters later as a tie-breaker, where the bigger size wins.
     */
    private boolean mRequiresStencilBuffer;
    
    // Surface holder used to test whether a chosen config can create a window surface
    private SurfaceHolder mNativeSurfaceHolder; 
    
    /**
     * Capacity of the array passed to eglGetConfigs, so one query can return at most this many
     * configs. The array is allocated anew on each chooseConfig call.
     */
    private static final int kMaxChoosableEGLConfigs = 65536;
 
    //*******************
    //Public Functions
    //*******************
    
    PFEGLConfigChooser(boolean requiresStencilBuffer)
    {
        // Stored once here; only filterAllowedConfigs reads it.
        mRequiresStencilBuffer = requiresStencilBuffer;
    }
    
    /**
     * Holds EGL constant values used next to those from EGL10, both as attribute names for
     * eglGetConfigAttrib and as bitmasks. They are compile-time constants, which is why they are
     * allowed as static members of this inner class.
     */
    public class EGL2Defines
    {
        public static final int EGL_CONTEXT_CLIENT_VERSION = 12440;
        /**
         * A bit flag: filterAllowedConfigs tests it with a bitwise AND against both the
         * EGL_CONFORMANT mask and the EGL_RENDERABLE_TYPE mask.
         */
        public static final int EGL_OPENGL_ES2_BIT = 4;
        
        public static final int EGL_CONFORMANT = 0x3042;
    }
    
    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) 
    {   
        // Both lists are LinkedLists built fresh for this call, so removing failed configs below
        // changes nothing outside this method.
        List<EGLConfig> allConfigs = getAvailableConfigs(egl, display);
        List<EGLConfig> filteredConfigs = filterAllowedConfigs(egl, display, allConfigs);
        // Stays null if the filtered list is empty or every candidate fails the surface test, and
        // that null is what gets returned.
        EGLConfig chosenConfig = null;
        
        // Each pass either accepts a config or removes exactly one from the list, so the loop ends
        // after at most as many passes as there were filtered configs; every pass rescans all
        // remaining configs.
        while (filteredConfigs.size() > 0)
        {
            // The running best starts at the head of the list. isConfig1Better returns false on a
            // full tie, so an earlier config keeps its place over an equal later one, and the
            // order from eglGetConfigs breaks ties.
            EGLConfig currentFilteredConfig = filteredConfigs.get(0);
            for (EGLConfig cycledConfig : filteredConfigs)
            {
                // Identity comparison is enough because the list holds the same EGLConfig objects
                // that eglGetConfigs returned.
                if (cycledConfig == currentFilteredConfig) 	// Skip current config.
                {
                    continue;
                }
                
                // The current pick is replaced whenever a later config ranks higher. For example,
                // with all earlier criteria equal, a current buffer size of 16 against a cycled
                // size of 32 makes the 32-bit config current.
                if (isConfig1Better(egl, display, cycledConfig, currentFilteredConfig))
                {
                    currentFilteredConfig = cycledConfig;
                }
            }        
                    
            // Logged before the test, so a config that then fails still appears in the log,
            // followed by the failure message.
            Log.i("PLAYFIRST","** Chosen EGL config for display: \n" + describeConfig(egl, display, currentFilteredConfig));

            //Now we see if we can safely make a surface with it
            EGLSurface testingWindowSurface = null;
            boolean hasEGLErrors = false;
            
            //Create a dummy window surface to test the config.
            try
            {
                // The test surface is built on the holder from setNativeSurfaceHolder with no
                // attribute list; a null return, EGL_NO_SURFACE or any Throwable counts as
                // failure.
                testingWindowSurface = egl.eglCreateWindowSurface(display, currentFilteredConfig, mNativeSurfaceHolder, null);
                hasEGLErrors = (testingWindowSurface == null) || (testingWindowSurface == EGL10.EGL_NO_SURFACE);
            }
            catch (Throwable t)
            {
                // Catching Throwable keeps an error from one config from aborting the whole
                // choice; that config is just dropped.
                hasEGLErrors = true;
            }
                                
            //If we were not able to create it, drop this config and try the next best one
            if (hasEGLErrors)
            {
                // Removing the config is what lets the next pass move on to the next best one, and
                // nulling it stops the check below from accepting it.
                filteredConfigs.remove(currentFilteredConfig);
                currentFilteredConfig = null;
                Log.i("PLAYFIRST","Failed to create OpenGL context with chosen config! Trying another configuration instead... \n");
            }
            
            //Destroy the test surface if one was created
            if (testingWindowSurface != null && (testingWindowSurface != EGL10.EGL_NO_SURFACE))
            {
                // Only a surface that was really created reaches here; it is released at once so
                // the test leaves no surface on the holder.
                egl.eglDestroySurface(display, testingWindowSurface);
                testingWindowSurface = null; 
            }
            
            //The config passed the test, use it
            if (currentFilteredConfig != null)
            {
                // Only a config whose test surface was created is returned.
                chosenConfig = currentFilteredConfig;
                break;
            }
        }
        
        return chosenConfig;
    }

    public void setNativeSurfaceHolder(SurfaceHolder nativeSurfaceHolder)
    {
        mNativeSurfaceHolder = nativeSurfaceHolder;
    }
    
    //*******************
    //Helper Functions
    //*******************

    private String describeConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
    {
        // Values are logged as raw integers, so enumerated attributes such as caveat, color buffer
        // type and transparent type show as numeric EGL codes, and bitmasks show as decimal sums
        // of their bits. Each line costs one eglGetConfigAttrib call.
        String description = "Config id: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_CONFIG_ID) +"\n" + 
                             "Color bits: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_BUFFER_SIZE) +"\n" + 
                             "Red bits: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_RED_SIZE) +"\n" + 
                             "Green bits: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_GREEN_SIZE) +"\n" + 
                             "Blue bits: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_BLUE_SIZE) +"\n" + 
                             "Alpha bits: " +getIntEglConfigAttribute(egl, display, config, EGL10.EGL_ALPHA_SIZE) +"\n" + 
                             "Alpha mask size: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_ALPHA_MASK_SIZE) +"\n" + 
                             "Depth bits: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_DEPTH_SIZE) +"\n" + 
                             "Stencil bits: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_STENCIL_SIZE) +"\n" + 
                             "Num sample buffers: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_SAMPLE_BUFFERS) +"\n" + 
                             "Num samples: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_SAMPLES) +"\n" + 
                             "Color buffer type: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_COLOR_BUFFER_TYPE) +"\n" + 
                             "Renderable type: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_RENDERABLE_TYPE) +"\n" + 
                             "Surface type: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_SURFACE_TYPE) +"\n" + 
                             "Transparent type: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_TRANSPARENT_TYPE) +"\n" + 
                             "EGL config caveat: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_CONFIG_CAVEAT) +"\n" + 
                             "EGL conformant flags: " + getIntEglConfigAttribute(egl, display, config, EGL2Defines.EGL_CONFORMANT) +"\n" + 
                             "EGL native renderable: " + getIntEglConfigAttribute(egl, display, config, EGL10.EGL_NATIVE_RENDERABLE) +"\n";
        return description;
    }

    private List<EGLConfig> getAvailableConfigs(EGL10 egl, EGLDisplay display)
    {
        EGLConfig[] configs = new EGLConfig[kMaxChoosableEGLConfigs];
        int[] numConfigs = new int[1];
        // The boolean result of the call is not checked. Only the first numConfigs[0] slots are
        // copied into the list; if nothing is written, that count stays 0 and chooseConfig ends up
        // returning null.
        egl.eglGetConfigs(display, configs, kMaxChoosableEGLConfigs, numConfigs);
        
        LinkedList<EGLConfig> returnConfigs = new LinkedList<EGLConfig>();

        for (int i=0; i<numConfigs[0]; i++)
        {
            returnConfigs.add(configs[i]);
        }
        
        return returnConfigs;
    }

    private int getIntEglConfigAttribute(EGL10 egl, EGLDisplay display, EGLConfig config, int eglAttribute) 
    {
        int[] value = new int[1];
        
        // The call's result is ignored, so if the query writes nothing, value[0] keeps Java's
        // default of 0. Callers then see the attribute as 0, which the filters treat as a zero
        // size or an empty bitmask.
        egl.eglGetConfigAttrib(display, config, eglAttribute, value);
        
        return value[0];
    }
    
    /**
     * Returns, in input order, only the configs that meet every hard requirement. A config is
     * skipped at its first failed check, so its later attributes are never queried.
     */
    private List<EGLConfig> filterAllowedConfigs(EGL10 egl, EGLDisplay display, List<EGLConfig> eglConfigs)
    {
        LinkedList<EGLConfig> returnConfigs = new LinkedList<EGLConfig>();
        
        for (EGLConfig config : eglConfigs)
        {
            //If we need a stencil buffer, reject any config that does NOT have one
            if (mRequiresStencilBuffer)
            {
                int stencilSize = getIntEglConfigAttribute(egl, display, config, EGL10.EGL_STENCIL_SIZE);
                if (stencilSize <= 0)
                {
                    continue; 	// Config rejected!
                }
            }
            
            // Reject the config unless it has an RGB color buffer with non-empty red, green and blue channels
            int colorBufferType = getIntEglConfigAttribute(egl, display, config, EGL10.EGL_COLOR_BUFFER_TYPE);

            int eglRedSize= getIntEglConfigAttribute(egl, display, config, EGL10.EGL_RED_SIZE);
            int eglGreenSize = getIntEglConfigAttribute(egl, display, config, EGL10.EGL_GREEN_SIZE);
            int eglBlueSize = getIntEglConfigAttribute(egl, display, config, EGL10.EGL_BLUE_SIZE);
            int eglBufferSize = getIntEglConfigAttribute(egl, display, config, EGL10.EGL_BUFFER_SIZE);

            // Rejects non-RGB buffers and any config that reports a zero or negative channel or
            // total size; for example, red 5, green 6, blue 5 with buffer size 16 passes.
            if (colorBufferType != EGL10.EGL_RGB_BUFFER || eglRedSize <= 0 || eglGreenSize <= 0 || eglBlueSize <= 0 || eglBufferSize <= 0)
            {
                continue;
            }
            
            // Only accept configs with EGL_WINDOW_BIT and EGL_OPENGL_ES2_BIT capabilities
            int surfaceType = getIntEglConfigAttribute(egl, display, config, EGL10.EGL_SURFACE_TYPE);
            // Only the window bit is tested; other surface type bits neither help nor hurt a
            // config.
            if ((surfaceType & EGL10.EGL_WINDOW_BIT) == 0)
            {
                continue;
            }
           
            int eglConformant = getIntEglConfigAttribute(egl, display, config, EGL2Defines.EGL_CONFORMANT);
            // Both EGL_CONFORMANT and EGL_RENDERABLE_TYPE must contain the ES2 bit, so a config
            // that can render ES2 but is not flagged as conformant for it is rejected here.
            if ((eglConformant & EGL2Defines.EGL_OPENGL_ES2_BIT) == 0)
            {
                continue;
            }
           
            int eglRenderable = getIntEglConfigAttribute(egl, display, config, EGL10.EGL_RENDERABLE_TYPE);
            
            if ((eglRenderable & EGL2Defines.EGL_OPENGL_ES2_BIT) == 0)
            {
                continue;
            }
            
            returnConfigs.add(config);
        }
        
        return returnConfigs;
    }
    
    /**
     * Compares attributes in a fixed order and stops at the first that differs: native renderable
     * (bigger wins), caveat, sample buffers (fewer), samples (fewer), total color buffer size
     * (bigger), stencil (bigger), depth (smaller), transparent type (opaque wins), alpha size
     * (smaller), alpha mask size (smaller). Returns false when everything ties, so it is a strict
     * better-than test.
     */
    private boolean isConfig1Better(EGL10 egl, EGLDisplay display, EGLConfig config1, EGLConfig config2)
    {
        boolean isConfig1Better = false;

        //Bigger is better
        int config1NativeRenderable = getIntEglConfigAttribute(egl, display, config1, EGL10.EGL_NATIVE_RENDERABLE);
        int config2NativeRenderable = getIntEglConfigAttribute(egl, display, config2, EGL10.EGL_NATIVE_RENDERABLE);
        // EGL_NATIVE_RENDERABLE is an EGL boolean, so a config that native rendering APIs can draw
        // to (EGL_TRUE) beats one they cannot.
        if (config1NativeRenderable > config2NativeRenderable) 
        {
            isConfig1Better = true;
        }
        else if (config1NativeRenderable < config2NativeRenderable) 
        {
            isConfig1Better = false;
        } 
        else 
        {
            // Caveat: none beats slow, slow beats non-conformant, any of these beats an unknown caveat.
            int config1Caveat = getIntEglConfigAttribute(egl, display, config1, EGL10.EGL_CONFIG_CAVEAT);
            int config2Caveat = getIntEglConfigAttribute(egl, display, config2, EGL10.EGL_CONFIG_CAVEAT);
            
            // Case by case: if config1 is slow, it beats config2 when config2 is non-conformant or
            // unknown, and loses when config2 has none. If config1 is non-conformant, it loses to
            // none or slow and beats unknown. If config1 has none, it beats any other caveat.
            // Equal caveats fall through to the sample checks, and so does every case where
            // config1's caveat is none of the three, whatever config2's is.
            if (config1Caveat == EGL10.EGL_SLOW_CONFIG) 
            {
                if (config2Caveat == EGL10.EGL_NON_CONFORMANT_CONFIG)
                {
                    return true;
                }
                if (config2Caveat == EGL10.EGL_NONE)
                {
                    return false;
                }
                if (config2Caveat != EGL10.EGL_SLOW_CONFIG)
                {
                    return true;
                }
            } 
            else if (config1Caveat == EGL10.EGL_NON_CONFORMANT_CONFIG) 
            {
                if (config2Caveat == EGL10.EGL_NONE || config2Caveat == EGL10.EGL_SLOW_CONFIG) 
                {
                    return false;
                }
                if (config2Caveat != EGL10.EGL_NON_CONFORMANT_CONFIG)
                {
                    return true;
                }
            } 
            else if (config1Caveat == EGL10.EGL_NONE) 
            {
                // Config 1 better unless 2 is also without caveat.
                if (config2Caveat == EGL10.EGL_SLOW_CONFIG || config2Caveat == EGL10.EGL_NON_CONFORMANT_CONFIG) 
                {
                    return true;
                } 
                if (config2Caveat != EGL10.EGL_NONE) 
                {
                    return true;
                }
            }

            // For example, sample buffers 0 against 1 makes config1 better without EGL_SAMPLES
            // being read at all.
            int config1Samples = getIntEglConfigAttribute(egl, display, config1, EGL10.EGL_SAMPLE_BUFFERS);
            int config2Samples = getIntEglConfigAttribute(egl, display, config2, EGL10.EGL_SAMPLE_BUFFERS);
            
            // Fewer sample buffers is better for performance.
            if (config1Samples < config2Samples) 
            {
                isConfig1Better = true;
            }
            else if (config1Samples > config2Samples)
            {
                isConfig1Better = false;
            }
            else 
            {
                // EGL_SAMPLE_BUFFERS is same for both configs - check EGL_SAMPLES, fewer is better.
                config1Samples = getIntEglConfigAttribute(egl, display, config1, EGL10.EGL_SAMPLES);
                config2Samples = getIntEglConfigAttribute(egl, display, config2, EGL10.EGL_SAMPLES);
                if (config1Samples < config2Samples) 
                {
                    isConfig1Better = true;
                }
                else if (config1Samples > config2Samples)
                {
                    isConfig1Better = false;
                }
                else
                {
                    // Color buffer size. Bigger is better.
                    // From here config1Buffer and config2Buffer are reused for each remaining
                    // attribute in turn.
                    int config1Buffer = getIntEglConfigAttribute(egl, display, config1, EGL10.EGL_BUFFER_SIZE);
                    int config2Buffer = getIntEglConfigAttribute(egl, display, config2, EGL10.EGL_BUFFER_SIZE);
                    
                    if (config1Buffer>config2Buffer)
                    {
                        isConfig1Better = true;
                    }
                    else if (config1Buffer<config2Buffer)
                    {
                        isConfig1Better = false;
                    }
                    else 
                    {
                        // Stencil size. Bigger is better.
                        config1Buffer = getIntEglConfigAttribute(egl, display, config1, EGL10.EGL_STENCIL_SIZE);
                        config2Buffer = getIntEglConfigAttribute(egl, display, config2, EGL10.EGL_STENCIL_SIZE);
                        
                        if (config1Buffer>config2Buffer)
                        {
                            isConfig1Better = true;
                        }
                        else if (config1Buffer<config2Buffer)
                        {
                            isConfig1Better = false;
                        }
                        else 
                        {
                            // Depth size. Smaller is better.
                            config1Buffer = getIntEglConfigAttribute(egl, display, config1, EGL10.EGL_DEPTH_SIZE);
                            config2Buffer = getIntEglConfigAttribute(egl, display, config2, EGL10.EGL_DEPTH_SIZE);
                            
                            if (config1Buffer<config2Buffer)
                            {
                                isConfig1Better = true;
                            }
                            else if (config1Buffer>config2Buffer)
                            {
                                isConfig1Better = false;
                            }

                            else 
                            {
                                // Opaque is better than transparent.
                                config1Buffer = getIntEglConfigAttribute(egl, display, config1, EGL10.EGL_TRANSPARENT_TYPE);
                                config2Buffer = getIntEglConfigAttribute(egl, display, config2, EGL10.EGL_TRANSPARENT_TYPE);

                                // Only the exact pairing of none against RGB is decided here;
                                // equal types or any other values fall through to the alpha
                                // comparison.
                                if (config1Buffer==EGL10.EGL_NONE && config2Buffer==EGL10.EGL_TRANSPARENT_RGB)
                                {
                                    isConfig1Better = true;
                                }
                                else if (config1Buffer==EGL10.EGL_TRANSPARENT_RGB && config2Buffer==EGL10.EGL_NONE)
                                {
                                    isConfig1Better = false;
                                }
                                else
                                {
                                    // Alpha size. Smaller is better.
                                    config1Buffer = getIntEglConfigAttribute(egl, display, config1, EGL10.EGL_ALPHA_SIZE);
                                    config2Buffer = getIntEglConfigAttribute(egl, display, config2, EGL10.EGL_ALPHA_SIZE);
                                    
                                    if (config1Buffer < config2Buffer)
                                    {
                                        isConfig1Better = true;
                                    }
                                    else if (config1Buffer > config2Buffer)
                                    {
                                        isConfig1Better = false;
                                    }
                                    else
                                    {
                                        // Alpha mask size. Smaller is better.
                                        config1Buffer = getIntEglConfigAttribute(egl, display, config1, EGL10.EGL_ALPHA_MASK_SIZE);
                                        config2Buffer = getIntEglConfigAttribute(egl, display, config2, EGL10.EGL_ALPHA_MASK_SIZE);

                                        // If the alpha mask size also ties, nothing is assigned,
                                        // and the false set at the top is returned, so neither
                                        // config displaces the other.
                                        if (config1Buffer<config2Buffer)
                                        {
                                            isConfig1Better = true;
                                        }
                                        else if (config1Buffer>config2Buffer)
                                        {
                                            isConfig1Better = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return isConfig1Better;
    }
}
