/*
 * Shows help through a platform help system created on first use and cached: on Mac it loads
 * MacHelpSystem by name, otherwise LinuxHelpSystem, then passes it the context and parent dialog.
 * Any failure, whether loading the class or showing help, is logged and not rethrown.
 */
package com.renrivio.xg.ui.help;

import com.renrivio.xg.ui.DisplayUtil;
import com.renrivio.xg.ui.log.Logger;

import java.awt.Dialog;

/**
 * Allows us to access help-functions in a platform independent manner.
 */
public class Help {

	private static IHelpSystem helpsys;

	public static void showHelp(String context, Dialog parent) {
		try {
			getHelpSystem().showHelp(context, parent);
		} catch (Exception e) {
			Logger.getInstance().log(Logger.ERROR, "Help",
					"Failed to instantiate help system");
			Logger.getInstance().log(Logger.ERROR, e);
		}
	}

	private static IHelpSystem getHelpSystem() throws ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		// Later calls reuse the cached instance, so the help file search in its constructor runs
		// only once.
		if (helpsys != null) {
			return helpsys;
		}
		String helpsysname = "com.renrivio.xg.ui.help."
				+ (DisplayUtil.isMac() ? "MacHelpSystem" : "LinuxHelpSystem");
		helpsys = (IHelpSystem) Class.forName(helpsysname).newInstance();
		return helpsys;
	}
}
