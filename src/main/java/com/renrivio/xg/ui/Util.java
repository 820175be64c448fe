/*
 * Resolves per-platform directories and file paths for user, log and global configuration, picking
 * Mac OS X locations when os.name contains "mac os x" and Unix-style ones otherwise. The user-side
 * directory getters create their directory under user.home before returning it, so the file-path
 * helpers built on getNGCfgDirectory create it too. It also reads the preferences file into a new
 * ConnectData, which is returned as constructed if the file is missing or unreadable.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

/**
 * This class contains all generic utility functions.
 * 
 */
public class Util {

	private static final String className = Util.class.getName();
	private static final Logger logger = Logger.getInstance();

	// Utility Functions
    public static boolean isOSX() {
        String osname = System.getProperty("os.name");
        // os.name may be unset; lowercasing makes the match case-insensitive, so "Mac OS X"
        // matches.
        if (osname != null) {
            osname = osname.toLowerCase();
            if (osname.indexOf("mac os x") != -1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Relative path, resolved against user.home by the directory getters below.
     */
    public static String getNGUserPath() {
        return isOSX() ?
            "Library/Application Support/Renrivio" : ".renrivio";
    }


    public static String getNGLogPath() {
        return isOSX() ?
            "Library/Logs/Renrivio Connect" : ".renrivio/logs";
    }

    /**
     * Absolute system-wide locations, not placed under the user's home.
     */
    public static String getNGGlobalPrefsDirectory() {
    	return isOSX() ? 
    			"/Library/Application Support/Renrivio" : "/usr/local/Renrivio";
    }

    public static String getNGUserDirectory() {
        File dir = new File(System.getProperty("user.home"), getNGUserPath());
        // The directory is created if needed, and the path is returned whether or not it already
        // existed.
        dir.mkdirs();
        return dir.toString();
    }

    public static String getNGLogDirectory() {
        File dir = new File(System.getProperty("user.home"), getNGLogPath());
        dir.mkdirs();
        return dir.toString();
    }

    public static String getNGGlobalCfgDirectory() { return getNGGlobalPrefsDirectory(); }
    /**
     * Resolves to the same directory as getNGUserDirectory.
     */
    public static String getNGCfgDirectory() { 
    	File dir = new File(System.getProperty("user.home"), getNGUserPath());
        dir.mkdirs();
        return dir.toString();
     }

    public static String getProxyCfgPath() {
        // With home /home/u on Linux this yields /home/u/.renrivio/.AvConnect.pcfg.
        return getNGCfgDirectory() + File.separator + ".AvConnect.pcfg";
    }

    public static String getProxyGlobalCfgPath() {
        return getNGGlobalCfgDirectory() + File.separator + ".AvConnect.pcfg";
    }

    public static String getAvProxyPacPath() {
        return getNGCfgDirectory() + File.separator + ".AvConnect.pac";
    }

    public static String getUserProxyPacPath() {
        return getNGCfgDirectory() + File.separator + ".User.pac";
    }
    /**
     * Returns a ConnectData object with all values intialized from
     * initial values store in the Prefs file.
     */
    public static ConnectData getConnectDataFromPrefsFile() {
	    Properties props = new Properties();
	    ConnectData data = new ConnectData();
	    FileInputStream fin = null;
	
	    try {
	    	fin = new FileInputStream(DisplayUtil.getPrefsFileName());
	    	props.load(fin);
	    	fin.close();
	    	
	    	// An absent key passes null to the setter, since getProperty returns null for missing
	    	// keys.
	    	data.setUserName(props.getProperty("user.name"));
	    	data.setVpnServer(props.getProperty("vpn.server"));
	    	data.setRealmName(props.getProperty("realm.name"));
	    	data.setNcrOption(props.getProperty("ncr.option"));
	    	
	        String fieldCountStr = props.getProperty("num.password.fields");
	        // Defaults to one field; parseInt throws NumberFormatException on a missing or
	        // non-numeric value, so "abc" keeps 1.
	        int fieldCount = 1;
	    	try {
	    		fieldCount = Integer.parseInt(fieldCountStr);
	    	} catch (NumberFormatException nfe) {
	    		// Use default:
	    	}
	    	data.setInitialPasswordFields(fieldCount);
	    } catch (FileNotFoundException ioex) {
	    	// Not any worries if prefs file doesn't exist.
	    	// We'll initialize defaults ourselves.
	    } catch (Exception ex) {
	    	// Not very concerned here.
	    	// We'll initialize defaults ourselves.
	    	try{ if (fin != null) fin.close(); }catch (Exception exi){}
	    }
	
	    return data;
    }

}
