package com.renrivio.xg.ui.help;

import com.apple.eio.FileManager;
import com.renrivio.xg.ui.log.Logger;

import java.awt.Dialog;
import java.io.IOException;

/**
 * Responsible for opening HTML help documentation.
 */
public class MacHelpSystem extends BaseHelpSystem {

	/**
	 * @see com.renrivio.xg.ui.help.IHelpSystem#showHelp(java.lang.String,
	 *      java.awt.Dialog)
	 */
	@Override
	public void showHelp(String context, Dialog parent) {
		// A null URL means the constructor already logged the missing file.
		if (helpfileurl == null) {
			// The error is already reported
			return;
		}
		try {
			// Open failures are only logged; nothing else is shown to the user.
			FileManager.openURL(helpfileurl);
		} catch (IOException e) {
			Logger.getInstance().log(Logger.ERROR, e);
		}
	}
}
