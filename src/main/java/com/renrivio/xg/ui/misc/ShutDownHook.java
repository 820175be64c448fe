/*
 * Thread whose run stops the tunnels, passing true to DisplayUtil.stopTunnels.
 */
package com.renrivio.xg.ui.misc;

import com.renrivio.xg.ui.DisplayUtil;

public class ShutDownHook extends Thread
{
    public void run()
    {
        DisplayUtil.stopTunnels(true);
    }
}
