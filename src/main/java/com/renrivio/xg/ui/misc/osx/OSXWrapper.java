package com.renrivio.xg.ui.misc.osx;

import java.awt.Window;
import java.lang.reflect.Method;

/**
 * The role of this class is to wrap access to OS X specific methods. The
 * adapter and handler classes are accessed by reflection only, which allows
 * compilation of the display classes on other platforms while retaining an
 * OS X specific extension point.
 *
 */
public class OSXWrapper
{
    /**
     * Returns false on any failure, such as the com.apple classes being absent on other platforms.
     */
    public static boolean load(String adapterName, Window window)
    {
        boolean success = false;
        try
        {
            doRegister(adapterName, window);
            success = true;
        }
        catch (Exception e)
        {
            // expected when not running on an OS X machine
            success = false;
        }      
        return success;
    }

    /**
     * Runs the same registration path with a null window, which clears the adapter's target.
     */
    public static boolean unload(String adapterName)
    {
        boolean success = false;
        try
        {
            doRegister(adapterName, null);
            success = true;
        }
        catch (Exception e)
        {
            // expected when not running on an OS X machine
            success = false;
        }
        return success;
    }
    
    private static void doRegister(String adapterName, Window window) throws Exception
    {
        // Look up the adapter singleton, hand it the target window and register
        // it with the Application through OSXHandler
        Class osxAdapterClass = Class.forName(adapterName);
        // A null parameter array selects the no-argument method. It is invoked with a null
        // receiver because getInstance is static.
        Method getInstMethod = osxAdapterClass.getMethod("getInstance", null);
        Object osxAdapterObj = getInstMethod.invoke(null , null);
        
        Class[] classParams = new Class[] {Window.class};
        Object[] objParams = new Object[] {window};
        
        osxAdapterClass.getMethod("setTargetWindow", classParams).invoke(osxAdapterObj, objParams);
        
        // Looked up by name so that this class has no compile-time link to com.apple.eawt.
        Class osxHandlerClass = Class.forName("com.renrivio.xg.ui.misc.osx.OSXHandler");
        classParams = new Class[] {Object.class};
        objParams = new Object[] {osxAdapterObj};
        // Constructing the handler performs the registration. The instance itself is not kept.
        osxHandlerClass.getConstructor(classParams).newInstance(objParams);
    }
}
