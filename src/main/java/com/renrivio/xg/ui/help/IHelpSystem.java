/*
 * One method that each platform help system implements to display help.
 */
package com.renrivio.xg.ui.help;

import java.awt.Dialog;

public interface IHelpSystem {

	public void showHelp(String context, Dialog parent);
}
