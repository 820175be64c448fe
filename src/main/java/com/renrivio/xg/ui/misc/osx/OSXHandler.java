package com.renrivio.xg.ui.misc.osx;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;

/**
 * This class is responsible solely for handling the registration of the
 * specified adapter with the Application dispatch mechanism.  
 *
 */
public class OSXHandler extends Application
{
    /**
     * The adapter is typed as Object so it can be passed by reflection. Anything that is not an
     * ApplicationAdapter is silently ignored.
     */
    public OSXHandler(Object adapter)
    {
        if (adapter instanceof ApplicationAdapter)
            addApplicationListener((ApplicationAdapter) adapter);
    }
}
