/*
 * Standalone entry point that shows a fatal error dialog with localized unsupported-OS title and
 * message text.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;

public class UnsupportedOSWarning {
    public static void main(String[] args) {
	FatalErrorDialog.showError(
	    Messages.getString("UnsupportedOSWarning.ERROR.TITLE.TEXT"),
	    Messages.getString("UnsupportedOSWarning.ERROR.MSG.TEXT")
	);
    }
}
