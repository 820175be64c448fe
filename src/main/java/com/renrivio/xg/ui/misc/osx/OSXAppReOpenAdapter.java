package com.renrivio.xg.ui.misc.osx;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.awt.Window;

/**
 * This class handles Application Events of the OS X Application adapter
 * interface. Currently only the 'Re-open Event' is implemented, in order to
 * handle Dock Icon re-activation by showing the target window.
 *
 */
public class OSXAppReOpenAdapter extends ApplicationAdapter
{
    private Window window = null;
    
    /**
     * Eagerly created singleton. OSXWrapper reaches it by reflection through getInstance.
     */
    private static final OSXAppReOpenAdapter instance;
    static
    {
        instance = new OSXAppReOpenAdapter();
    }
    
    private OSXAppReOpenAdapter() {}
    
    public static OSXAppReOpenAdapter getInstance()
    {
        return instance;
    }
    
    /**
     * Passing null clears the target, and unload does exactly that.
     */
    public void setTargetWindow(Window window)
    {
        this.window = window;
    }
    
    /**
     * Called when the Dock icon re-opens the application. It shows the target window if one is
     * set.
     */
    public void handleReOpenApplication(ApplicationEvent ae) {
        if (window != null)
        {
            window.setVisible(true);
        }
    }
}
