/*
 * Answers a realm prompt without showing a window: it marks proxy authentication as passed and
 * writes the realm name stored in ConnectData. When that name is blank, it works out a default
 * from the prompt text and stores it back. getDefaultRealmName relies on RealmSelectDisplay to
 * parse the menu and choose the default.
 */
package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.RealmSelectDisplay;
import com.renrivio.xg.ui.log.Logger;

import java.io.PrintStream;
import java.util.List;

public class RealmHandler implements IHandler
{

    private static final Logger logger = Logger.getInstance ();

    public void handle () throws Exception
    {
        logger.log(Logger.DEBUG, className, "Entered handle()");

        HandlerParams hParams = HandlerParams.getInstance ();

        PrintStream ps = hParams.getPrintStream ();
        ConnectData connectData = hParams.getConnectData ();
        String readLines = hParams.getReadLines ();

        if ( ps == null ||
             connectData == null ||
             readLines == null )
        {
            logger.log(Logger.ERROR, className, "One or more params to the handler is null");
            throw new Exception("_InternalError: One or more params to the handler is null");
        }

        connectData.setProxyAuthStatus (true);

        String rname = connectData.getRealmName ();

        // The stored name is sent before the blank check, so the default does not change the
        // reply; it only updates ConnectData for later use.
        ps.println (rname);
        ps.flush ();

        if( rname == null || rname.trim().length() == 0 )
        {
            rname = getDefaultRealmName( readLines );

            logger.log(Logger.DEBUG, className,
                       "Setting default realm name <"+rname+">");

            connectData.setRealmName( rname );
        }

        logger.log(Logger.DEBUG, className, "Done handle()");
    }

    private String getDefaultRealmName( String readLines )
    {
        logger.log(Logger.DEBUG, className, "In getDefaultRealmName()");

        String defrealm = null;

        // Any failure while parsing the menu is logged and turns into a null result, so a bad menu
        // never aborts handle.
        try
        {
            List lrealms = RealmSelectDisplay.extractRealms (readLines);
            defrealm = RealmSelectDisplay.getDefaultRealm (readLines, lrealms);

            if( defrealm != null )
                defrealm = defrealm.trim();

            logger.log(Logger.DEBUG, className, "Done getDefaultRealmName()");
        }
        catch ( Exception ex)
        {
            logger.log(Logger.ERROR, ex);
            defrealm = null;
        }

        return defrealm;
    }

    private static final String className = RealmHandler.class.getName();
}
