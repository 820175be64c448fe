/*
 * Entry point that shows only a fatal error dialog, with a localized title and message about a
 * mounted volume.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;

public class MountedVolumeWarning
{
	
    public static void main(String[] args)
    {
        FatalErrorDialog.showError(
                    Messages.getString("MountedVolumeWarning.ERROR.TITLE.TEXT"), 
                        Messages.getString("MountedVolumeWarning.ERROR.MSG.TEXT"));
    }    
    
}
