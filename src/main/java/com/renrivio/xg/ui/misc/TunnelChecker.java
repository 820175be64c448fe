/*
 * Reports whether a tunnel is open by running the install directory's ctpid.sh under /bin/sh and
 * checking whether it printed anything. An OutputGrabber thread drains the process's standard
 * output into the static pidStr, which checkTunnelState clears first and reads only after waiting
 * for the process and joining that thread. Non-empty output means open, anything else means
 * closed, and any exception leaves the status unknown.
 */
package com.renrivio.xg.ui.misc;

import com.renrivio.xg.ui.DisplayUtil;

import java.io.InputStreamReader;
import java.io.Reader;

public class TunnelChecker
{
	public static final int TUNNEL_OPEN = 0;
	public static final int TUNNEL_CLOSED = 1;
	public static final int TUNNEL_STATUS_UNKNOWN = 2;

    private static String pidStr = null;

	public static int checkTunnelState()
	{
	    // ctpid.sh script
	    String [] cmd = { "/bin/sh", DisplayUtil.getXGInstallDir() + "ctpid.sh" };
            Process ps = null;
	    int returnValue = TUNNEL_STATUS_UNKNOWN;
	    // Reset so that output from an earlier check cannot make this one report open.
	    pidStr = null;
	    try
	    {
	        Runtime runtime = Runtime.getRuntime();
		ps = runtime.exec(cmd);
		Thread ograbber = new Thread( new OutputGrabber(ps));
		ograbber.start();
		ps.waitFor();
		// The output is read only once the thread has stored all of it.
		ograbber.join();
				
		// process pidStr
		if (! DisplayUtil.isEmptyString(pidStr))
		{ 
		    returnValue = TUNNEL_OPEN;
		}
		else {
		    returnValue = TUNNEL_CLOSED;
		}
	    }
	    catch(Exception e) { /* eat */ }
	    finally {
		if (ps != null)
		{
		    ps.destroy();
		}
	    }
	    return returnValue;
	}

    private static class OutputGrabber implements Runnable
    {
	private Process process = null;

	public OutputGrabber(Process process)
	{
	    this.process = process;
	}

	public void run()
	{
	    Reader reader = null;
	    try 
	    {
		reader = new InputStreamReader(process.getInputStream());
		int charsRead = 0;
		char[] charArr = new char[128];	
		StringBuffer buf = new StringBuffer();
		while ( (charsRead = reader.read(charArr, 0, charArr.length)) != -1)
		{
		    buf.append(charArr, 0, charsRead);
		}
		TunnelChecker.pidStr = buf.toString();
	    }
	    catch (Exception e) { /* eat */ }
	    finally {
		if (reader != null) { 
		    try { reader.close(); }
		    catch (Exception e) { /* eat */  }
		}
	    }
	}
    }
}
