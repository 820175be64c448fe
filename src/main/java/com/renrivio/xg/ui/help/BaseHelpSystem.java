package com.renrivio.xg.ui.help;

import com.renrivio.xg.ui.DisplayUtil;
import com.renrivio.xg.ui.log.Logger;

import java.awt.Dialog;
import java.io.File;
import java.net.URL;
import java.util.Locale;

/**
 * Responsible for locating 'global'/static help file.
 */
public abstract class BaseHelpSystem implements IHelpSystem {

	/**
	 * Stays null when no help file is found; subclasses check it before showing help.
	 */
	protected String helpfileurl;

	protected File helpfile;

	private static final String HELP_FILE = "connect_tunnel_help.html";

	/**
	 * Lookup order: help/xx_connect_tunnel_help.html, help/connect_tunnel_help.html, then under
	 * ../Resources/help the global file before the localized one. If ../Resources/help is not a
	 * directory, helpfile is left at the missing global file.
	 */
	public BaseHelpSystem() {
		String instdir = DisplayUtil.getXGInstallDir();
		File help = new File(instdir, "help");
		String lCode = Locale.getDefault().getLanguage();
		Logger.getInstance().log(Logger.DEBUG, this.getClass().getName(),
				"Looking for help <" + help + " > lCode <" + lCode + ">");
		// Try the localized file xx_connect_tunnel_help.html
		String lHelpFile = lCode + "_" + HELP_FILE;
		helpfile = new File(help, lHelpFile);
		if (!helpfile.exists()) {

			// Not found, go to the global file connect_tunnel_help.html
			lHelpFile = HELP_FILE;
			helpfile = new File(help, lHelpFile);
			if (!helpfile.exists()) {

				// Relative to the install directory; used by the Mac layout.
				help = new File(instdir, "../Resources/help");

				// Look for help directory on Mac.
				if (help.isDirectory()) {
					helpfile = new File(help, lHelpFile);
					if (!helpfile.exists()) {
						// Try the localized file xx_connect_tunnel_help.html
						lHelpFile = lCode + "_" + HELP_FILE;
						helpfile = new File(help, lHelpFile);
					}
				}
			}
		}
		Logger.getInstance().log(Logger.DEBUG, this.getClass().getName(),
				"helpfile <" + helpfile + " >");
		if (helpfile != null && helpfile.exists()) {
			try {
				helpfileurl = escapeURL(helpfile.toURL());
			} catch (Exception e) {
				Logger.getInstance().log(Logger.ERROR, e);
			}

		} else {
			Logger.getInstance().log(Logger.ERROR, this.getClass().getName(),
					"Can't find help file " + lHelpFile);
		}
	}

	/**
	 * File.toURL leaves spaces unescaped, so "/opt/My App/help" becomes "/opt/My%20App/help". Only
	 * spaces are replaced.
	 */
	protected String escapeURL(URL url) {
		/*
		 * We escape literal spaces in the file URL, which may appear in the
		 * path.
		 */
		return url.toString().replaceAll(" ", "%20");
	}

	/**
	 * Shows help in the platform specific way.
	 * 
	 * @param context
	 * @param parent
	 */
	public abstract void showHelp(String context, Dialog parent);
}
