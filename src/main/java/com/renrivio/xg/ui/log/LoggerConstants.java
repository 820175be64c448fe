package com.renrivio.xg.ui.log;

/**
 * This interface contains constants that will represent 
 * the property values that can be used to classify the messages
 * logged by the logger.
 */
public interface LoggerConstants {
	//These error levels are can be used by a log to categorize the importance
	//of the error message.	
	public static final int FATAL 		= 0;
	/**
	 * These values index levelNames, so the two must stay in the same order. MAX_LEVEL must equal
	 * the highest level.
	 */
	public static final int ERROR 		= 1;	
	public static final int WARNING 	= 2;
	public static final int INFORMATION = 3;
	public static final int DEBUG 		= 4;
	public static final int MAX_LEVEL 	= 4; 	
	
	//These are the string values for the error levels.  
	public static final String[] levelNames = new String[] {"FATAL","ERROR","WARNING","INFORMATION","DEBUG"};
	
}
