/*
 * Writes the connection preferences from a ConnectData into the properties file named by
 * DisplayUtil.getPrefsFileName(true), replacing its contents. A null ConnectData writes nothing.
 * Any failure while opening or writing the file is swallowed after closing the stream, so callers
 * get no sign of success.
 */
package com.renrivio.xg.ui.misc;

import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.DisplayUtil;

import java.io.FileOutputStream;
import java.util.Properties;

public class PreferencesSaver 
{
	public static void save(ConnectData connectData)
	{
		saveConnectionPreferences(connectData);
	}
	
	private static void saveConnectionPreferences(ConnectData connectData)
	{
		if (connectData == null)
			return;

		Properties connectProps = getConnectProperties(connectData);
		if (connectProps == null)
			return;
		
		FileOutputStream fout = null;
		try
		{
			fout = new FileOutputStream(DisplayUtil.getPrefsFileName(true));
			connectProps.store(fout, "Renrivio Connect connection preferences");
			fout.close();
		}
		catch (Exception e)
		{
			// ignore
			try{ if (fout != null) fout.close(); }catch (Exception exi){}
		}
	}
	
	private static Properties getConnectProperties(ConnectData data)
	{
		Properties connectProps = new Properties();
		// Properties rejects null values, so a null from any of these getters throws here, outside
		// the try, and the exception escapes save.
		connectProps.setProperty("user.name", data.getUserName());
		connectProps.setProperty("vpn.server", data.getVpnServer());
		connectProps.setProperty("realm.name", data.getRealmName());
		connectProps.setProperty("proxy.user.name", data.getProxyUserName());
		// The field count is stored as decimal text.
		connectProps.setProperty("num.password.fields", data.getInitialPasswordFields() + "");
		connectProps.setProperty("ncr.option", data.getNcrOption());
		return connectProps;
	}
}
