package com.renrivio.xg.ui.log;

import com.renrivio.xg.ui.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 *  This is class is intended as a central repository to log information about connect tunnel.
 */

public class Logger implements LoggerConstants {

    //The logger is defined to be a singleton there should be never a need
    //for more then one logger.
    private static final Logger instance = new Logger();
	private ArrayList logList;
    /**
     * Lower numbers are more severe. A message is kept when its level is at most this value.
     */
    private int maxLogLevel = DEBUG;
    /**
     * Falls back to 100 when av.max.log.lines is missing or not an integer.
     */
    private int maxLines = 100;
    private Date logTime = new Date();
    private PrintStream logStream = null;
    /**
     * log() shares logTime and this formatter across calls. SimpleDateFormat is not thread-safe,
     * which is why both log methods are synchronized.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");

    private Logger() {
        try {
            maxLines = Integer.parseInt(System.getProperty("av.max.log.lines").trim());
        } catch(Exception ex) {           
        }       
        logList = new ArrayList(maxLines);
        try
        {
            File logfile = new File( getLogPath(), "AvConnectUI.log" );
            // Opens without append, so each run truncates the previous log. Autoflush writes each
            // line right away. If the file cannot be opened, output goes to System.err instead.
            logStream = new PrintStream(new FileOutputStream(logfile), true);
        } catch (Exception e) {
            logStream = System.err;
            e.printStackTrace();
        }
    }
    
	private static final String getLogPath()
	{
		File dir = new File( Util.getNGLogDirectory() );
		dir.mkdirs();
		return dir.toString();
	}

    /**
     * Public method to get the current logger.
     * @return
     */
    public static Logger getInstance() {
        return instance;
    }

    /**
     * This method will set the logging level to level. Anything not this level
     * of or below this level will be ignored.
     * @param isDebug
     */
    public void setMaxLogLevel(boolean isDebug) {
    	// false keeps FATAL, ERROR and WARNING only.
    	maxLogLevel = (isDebug ? DEBUG : WARNING);
    }

    /**
     * Allows the redirection of the log information to an alternate stream.
     * @param newLogStream
     */
    public void setLogStream(PrintStream newLogStream) {
        try{
        	if( logStream != System.out && logStream != System.err )
        		logStream.close();
        }catch(Throwable ex) {}
        logStream = newLogStream;
    }

    /**
     * Returns a collection which represents the current records in the log. The total quantity of records
     * in this collection is determined by the maximum log lines allowed. This value can be manipulated by
     * system property av.max.log.lines.  If this value is not set then it will default to 100 records.
     * @return
     */
    public Collection getLogList() {
    	// This is the same list log() appends to and trims, not a snapshot.
    	return (Collection)logList;
    }

    /**
     * This method will log the message and the level
     * of the message so long as the level is equal to or lower then the max level.
     *
     * The method is purposefully made synchronized. Don't remove it.
     *
     * @param level
     * @param className
     * @param msg
     */
    public synchronized void log(int level, String className, String msg) {
        if (level <= maxLogLevel) {


            logTime.setTime( System.currentTimeMillis() );

            StringBuffer buf = new StringBuffer( 256 );


            // levelNames is indexed by level, so level must be in 0..MAX_LEVEL.
            buf.append( levelNames[level] ).append("  ")                 //Level Name
               .append( formatter.format( logTime ) ).append( " " )      //Timestamp
               .append( Thread.currentThread().getName() ).append(" - " )  //Current Thread Name
               .append( className ).append( " - " )                     //Class Name
               .append( msg );                                          //Message

            String logLine = buf.toString();

            logList.add(logLine);

			// Keeps only the newest maxLines entries; the oldest is dropped first.
			if(logList.size() > maxLines)
            {
            	logList.remove(0);
            }

            logStream.println(logLine);

        }
    }

    /**
     * This method will log a throwable object if its log level is equal to or lower then the max log level.
     * The stack trace is printed to the log stream.
     *
     *
     * @param level
     * @param ex
     */
    public synchronized void log(int level, Throwable ex) {
        if (level <= maxLogLevel) {
            ex.printStackTrace(logStream);
        }
    }
}
