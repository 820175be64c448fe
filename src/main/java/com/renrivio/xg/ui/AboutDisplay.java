package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;

import javax.swing.JDialog;

/**
 * The About box opened from the macOS application menu. It shows the same panel as the About tab
 * of the connection properties; closing the window disposes it.
 */
public class AboutDisplay extends JDialog {

    public AboutDisplay() {
        super(ConnectUI.ctParent, Messages.getString("General.APPNAME.TEXT"));
    }

    public void createAndDisplayComponents() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        getContentPane().add(DisplayUtil.getAboutPanel());
        pack();
        DisplayUtil.centerWindow(this);
        setVisible(true);
    }
}
