/*
 * Turns a numbered realm menu in the prompt text into choices in a realm combo box and readies the
 * realm selection window. handle takes its inputs from the shared HandlerParams instance and fails
 * before touching anything if any of them is null. It then marks proxy authentication as passed,
 * fills the combo and enables the window under a localized title. extractRealms cuts the menu out
 * of the text, addRealms loads it into the combo, and handleRealms ties the two together and
 * preselects the default realm.
 */
package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.DisplayUtil;
import com.renrivio.xg.ui.RealmSelectDisplay;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;

/**
 * This class parses the realm list from the input and builds
 * a list from it and sets it in the display object.
 */
public class ParseRealmHandler implements IHandler
{

    private static final Logger logger = Logger.getInstance ();

    public void handle () throws Exception
    {
        logger.log(Logger.DEBUG, className, "Entered handle()");

        HandlerParams hParams = HandlerParams.getInstance ();

        PrintStream ps = hParams.getPrintStream ();
        ConnectData connectData = hParams.getConnectData ();
        String readLines = hParams.getReadLines ();
        JComboBox realmCombo = hParams.getRealmCombo ();
        RealmSelectDisplay realmDisplay = hParams.getRealmDisplay ();

        if ( ps == null ||
             connectData == null ||
             readLines == null ||
             realmCombo == null ||
             realmDisplay == null )
        {
            logger.log(Logger.ERROR, className, "One or more params to the handler is null");
            throw new Exception("_InternalError: One or more params to the handler is null");
        }

        // Proxy status is set before parsing, so it stays true even if the menu text is malformed
        // and handleRealms throws.
        connectData.setProxyAuthStatus (true);
        handleRealms (readLines, ps, realmCombo);
        // The window is enabled and retitled only after the combo holds the new list; a parse
        // failure leaves it as it was.
        realmDisplay.setUIComponentStatus (true);
        realmDisplay.setTitle (Messages.getString ("RealmSelectDisplay.WINDOW.TITLE.TEXT"));

        logger.log(Logger.DEBUG, className, "Done handle()");
    }

    private static void handleRealms (String readLines,
                               PrintStream ps,
                               JComboBox realmCombo)
        throws IOException
    {
        logger.log(Logger.DEBUG, className, "Entered handle realms");

        List realms = extractRealms (readLines);

        if (realms != null)
            addRealms (realms, realmCombo);

        // sets the default realm
        String defRealm = HandlerUtil.getDefaultRealm (readLines, realms);

        // With no default found, the combo keeps its current selection.
        if( defRealm != null )
            realmCombo.setSelectedItem(defRealm);
    }

    private static void addRealms (List realmList, JComboBox realmCombo)
    {
        logger.log(Logger.DEBUG, className, "Entered addRealms()");

        // Clearing first means a second menu replaces the previous entries rather than adding to
        // them.
        realmCombo.removeAllItems ();

        Iterator iter = realmList.iterator ();
        while (iter.hasNext ())
        {
            // Only the last entry is dropped when it mentions To Cancel; the same text earlier in
            // the list is kept as a realm.
            String realm = (String) iter.next ();
            // a trailing "To Cancel" entry is not a realm
            if( realm.indexOf("To Cancel") != -1 && !iter.hasNext() )
                continue;

            realmCombo.addItem (realm);
        }

        logger.log(Logger.DEBUG, className,
                   "addRealms() - realmCombo.size() <"+realmCombo.getItemCount()+">");
        logger.log(Logger.DEBUG, className, "Done addRealms()");
    }

    private static List extractRealms (String readLines)
        throws IOException
    {
        logger.log(Logger.DEBUG, className, "Entered extractRealms()");

        List realmList = new ArrayList ();

        // The menu starts at the first "1."; without it the text holds no realm list, and an
        // IOException with the NO_REALMS message is thrown.
        final int index1 = readLines.indexOf("1.");
        if( index1 < 0 )
        {
            throw new IOException (Messages.getString (
                                         "Error.NO_REALMS"));
        }

        final String strMarker2 = "Enter Your Choice";
        // Searching from index1 ignores any prompt text before the menu; a missing prompt after it
        // means the format is wrong.
        final int index2 = readLines.indexOf (strMarker2, index1);
        if( index2 < 0 )
        {
            throw new IOException (Messages.getString (
                                         "Error.REALM_FORMAT_INCORRECT"));
        }

        String str = readLines.substring (index1, index2);
        str = str.trim();

        // Splitting on each number-and-dot turns "1. Corp 2. Lab" into an empty leading piece, "
        // Corp " and " Lab"; pieces that DisplayUtil.isEmptyString rejects are skipped and the
        // rest are trimmed, giving Corp and Lab.
        String[] realmArr = str.split("[0-9]+[.]");

        for( int i = 0; i<realmArr.length; i++)
        {
            if( DisplayUtil.isEmptyString(realmArr[i]) )
                continue;

            String realmToAdd = realmArr[i].trim();
            logger.log(Logger.DEBUG, className,
                       "extractRealms() - Extracted realm <"+realmToAdd+">");
            realmList.add (realmToAdd);
        }

        logger.log(Logger.DEBUG, className, "Done extractRealms()");
        return realmList;
    }

    /**
     * Static fields are set when the class loads, so className is ready for every method even
     * though it is declared last.
     */
    private static final String className = ParseRealmHandler.class.getName();
}
