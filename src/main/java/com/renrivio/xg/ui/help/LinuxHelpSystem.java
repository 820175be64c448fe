package com.renrivio.xg.ui.help;

import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * Responsibe for launching a browser to handle the display of HTML help.
 */
public class LinuxHelpSystem extends BaseHelpSystem {

	private BasicHelpDialog helpd = null;

	/**
	 * @see com.renrivio.xg.ui.help.IHelpSystem#showHelp(java.lang.String,
	 *      java.awt.Dialog)
	 */
	@Override
	public void showHelp(String context, Dialog parent) {

		// A null URL means the constructor already logged the missing file.
		if (helpfileurl == null) {
			// Error is already displayed
			return;
		}
		/*
		 * If a browser can be found we will open the help doc in that, if not
		 * we'll fall back to a simple help dialog that does not provide nearly
		 * as much functionality as a browser would.
		 */
		try {
			openBrowser(helpfileurl, parent);
		} catch (UnfoundBrowserException e) {
			showSimpleHelp(helpfile);
		}
	}

	/**
	 * Tries to open a web browser window and pass the defined html file to the
	 * browser via the URL string.
	 */
	public void openBrowser(String url, Dialog parent)
			throws UnfoundBrowserException {
		// Tried in this order; the first name that `which` finds, with exit code 0, is used.
		String[] browsers = { "firefox", "opera", "konqueror", "epiphany",
				"mozilla", "netscape" };
		String browser = null;
		try {
			for (int count = 0; count < browsers.length && browser == null; count++) {
				if (Runtime.getRuntime().exec(
						new String[] { "which", browsers[count] }).waitFor() == 0) {
					browser = browsers[count];
				}
			}
		} catch (InterruptedException e) {
			Logger.getInstance().log(Logger.ERROR, e);
		} catch (IOException e) {
			Logger.getInstance().log(Logger.ERROR, e);
		}
		if (browser == null) {
			throw new UnfoundBrowserException("Could not find web browser");
		} else {
			try {
				Logger.getInstance().log(
						Logger.DEBUG,
						this.getClass().getName(),
						"Launching " + browser + " for help text");
				// Launched without waiting. A failed launch is only logged and does not fall back
				// to the dialog.
				Runtime.getRuntime().exec(new String[] { browser, url });
			} catch (IOException e) {
				Logger.getInstance().log(Logger.ERROR, e);
			}
		}
	}

	/**
	 * Displays a window with the HTML help inside.
	 */
	private void showSimpleHelp(File helpfile) {
		// One dialog is kept and reused. The file is read only when the dialog is first built, so
		// later edits to it are not shown.
		if (helpd == null) {
			helpd = new BasicHelpDialog(helpfile);
			helpd.setVisible(true);
		} else {
			if (!helpd.isVisible()) {
				helpd.setVisible(true);
			} else {
				helpd.toFront();
			}
		}
	}

	/**
	 * Simple dialog for displaying the HTML help file without the use of a
	 * browser.
	 */
	private static class BasicHelpDialog extends JFrame {
		public BasicHelpDialog(File helpfile) {
			super(Messages.getString("HelpDialog.TITLE"));
			JEditorPane edit = new JEditorPane("text/html",
					getHelpText(helpfile));
			edit.setEditable(false);
			JScrollPane scroll = new JScrollPane(edit);
			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(scroll);
			this.pack();
			// Called after pack, so this fixed size replaces the packed size.
			this.setSize(650, 500);
		}

		/**
		 * Returns the localized "unavailable" text if the file cannot be opened or read.
		 */
		private String getHelpText(File html) {
			try {
				BufferedInputStream is = new BufferedInputStream(
						new FileInputStream(html));
				try {
					final byte[] buffer = new byte[4000];
					int read = 0;
					// Decoded once at the end, so no character is split between two reads.
					ByteArrayOutputStream textbuf = new ByteArrayOutputStream();
					while ((read = is.read(buffer)) > 0) {
						textbuf.write(buffer, 0, read);
					}
					return textbuf.toString("UTF-8");
				} finally {
					if (is != null) {
						is.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return Messages.getString("HelpDialog.HELP_UNAVAILABLE");
		}
	}

	/**
	 * Exception to indicate that no browser could be found to display the help
	 * text in.
	 */
	private static class UnfoundBrowserException extends Exception {
		public UnfoundBrowserException(String message) {
			super(message);
		}
	}
}
