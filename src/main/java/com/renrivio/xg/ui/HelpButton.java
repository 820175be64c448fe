/*
 * A button that opens help for its stored context and parent dialog whenever it is clicked.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.help.Help;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class HelpButton extends JButton {
    private String context = null;
    private Dialog parent = null;

    /**
     * The context is set after the listener is registered, which is harmless because showHelp
     * reads the field at click time; the two-argument constructor leaves it null.
     */
    public HelpButton(String text, String context, Dialog parent) {
        this(text, parent);
        this.context = context;
    }

    public HelpButton(String text, Dialog parent) {
        super(text);
        this.parent = parent;
        addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        showHelp();
                    }
                }
        );
    }

    public void showHelp() {
        Help.showHelp(context, parent);
    }
}
