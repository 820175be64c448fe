package com.renrivio.xg.proxy;

import com.renrivio.xg.ui.Util;
import com.renrivio.xg.ui.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

public class ProxyDetector
{
   private static final Logger logger = Logger.getInstance();
   private static final String className = ProxyDetector.class.getName();
   
   private static final String PAC_FUNC = "FindProxyForURL";
   private static final String PAC_MIDDLE_FUNC = "PassThroughFunc";

   private static final String DIRECT_PAC = "function FindProxyForURL(url, host){\n\t\treturn \"DIRECT\";\n}\n";
   
   public static final String PROXY_CONF_FILE = Util.getProxyCfgPath();
   public static final String PROXY_GLOBAL_CONF_FILE = Util.getProxyGlobalCfgPath();
   public static final String PROXY_PAC_FILE = Util.getAvProxyPacPath();
   public static final String USER_PAC_FILE = Util.getUserProxyPacPath();

   public static final String PROXY_CONF_HDR = "Renrivio Connect Proxy Configuration";
   
   public static final String KEY_HTTP_PROXY = "HTTPProxy";
   public static final String KEY_HTTP_PORT = "HTTPPort";
   public static final String KEY_HTTPS_PROXY = "HTTPSProxy"; 
   public static final String KEY_HTTPS_PORT = "HTTPSPort"; 
   public static final String KEY_FTP_PROXY = "FTPProxy"; 
   public static final String KEY_FTP_PORT = "FTPPort"; 
   public static final String KEY_SOCKS_PROXY = "SOCKSProxy";
   public static final String KEY_SOCKS_PORT = "SOCKSPort";
   public static final String KEY_GOPHER_PROXY = "GopherProxy"; 
   public static final String KEY_GOPHER_PORT = "GopherPort";
   public static final String KEY_RTSP_PROXY = "RTSPProxy"; 
   public static final String KEY_RTSP_PORT = "RTSPPort";
   
   public static final String KEY_NO_PROXY = "ExceptionsList";
   public static final String KEY_AUTO_PROXY = "ProxyAutoConfigURLString";
   
   public static final String KEY_PROXY_MODE = "ProxyConfigurationSelected";
   public static final String KEY_SAME_PROXY = "UseSameProxy";
   public static final String KEY_PROXY_ESH = "ExcludeSimpleHostnames";
   public static final String KEY_PROXY_PACE = "ProxyAutoConfigEnable";
   public static final String KEY_PROXY_PADE = "ProxyAutoDiscoveryEnable";
   public static final String KEY_PROXY_PANEL = "ProxyPanelType";
   public static final String KEY_PROXY_HTTPSE = "HTTPSEnable";
   
   public static final String PAC_DIRECT = "DIRECT";

   public static final String KEY_OSX_PROXY_MODE = "AppleProxyConfigurationSelected";
   
   public static final String KEY_AV_PROXY_CFG = "AV_PAC_PROXY";
   public static final String KEY_AV_VPN_SRV = "AV_VPN_SRV";

   public static final String WPAD_URL = "http://wpad/wpad.dat";
   
   public static final int MODE_MANUAL = 1;
   public static final int MODE_AUTO = 2;
   public static final int MODE_DIRECT = 3;
   public static final int MODE_AUTO_DISCOVER = 4;
   
   public static final int OSX_MODE_AUTO = 1;
   public static final int OSX_MODE_MANUAL = 2;
   
   public static final int PROXY_PANEL_MORE = 1;
   public static final int PROXY_PANEL_LESS = 2;
   
   private static final File userPacFile = new File(USER_PAC_FILE);
   private static final File pacFile = new File(PROXY_PAC_FILE);
   private static final File pcfgFile = new File(PROXY_CONF_FILE);
   private static final File pglobalcfgFile = new File(PROXY_GLOBAL_CONF_FILE);
   
   private static final int PARSE_FAILED = -1;   

   private static int getPropertyInt(Properties props, String prop)
   {
      int rv = PARSE_FAILED;
      
      try
      {
         rv = Integer.parseInt(props.getProperty(prop));
      }
      catch (Exception ex)
      {
      }

      return rv;
   }

   private static String getProperty(Properties props, String prop)
   {
      String rv = props.getProperty(prop);
      
      return ((rv != null) ? rv : "");
   }
   
   private static String detectLinuxProxy(String host)
   {
      logger.log(Logger.DEBUG, className, "detectLinuxProxy() host<"+host+">");
      
      try
      {
         File input = pcfgFile;
         // prefer non-global settings instead.  copy global file over.
         if (!input.exists() && pglobalcfgFile.exists())
            input = pglobalcfgFile;
         FileInputStream fin = new FileInputStream(input);      
         Properties proxyProps = new Properties();
         proxyProps.load(fin);         
         fin.close();
         if (input == pglobalcfgFile) // copy down, so non-global prefs depend on global settings
         {
            FileOutputStream fos = null;
            try
            {
               fos = new FileOutputStream(pcfgFile);
               proxyProps.store(fos, "#Renrivio Connect Generated, DO NOT EDIT!");
            }            
            catch (IOException e)
            {
               logger.log(Logger.WARNING, e);               
            }
            finally
            {
               if (fos != null) try { fos.close(); } catch (IOException ignored) { }
            }
         }

         int mode = getPropertyInt(proxyProps, KEY_PROXY_MODE);
         if (mode == PARSE_FAILED)
            mode = MODE_DIRECT;
         
         logger.log(Logger.DEBUG, className, "detectLinuxProxy() mode<"+mode+">");
         
         if (mode == MODE_AUTO_DISCOVER)
         {
            String pacUrl = WPAD_URL;
            
            logger.log(Logger.DEBUG, className, "detectLinuxProxy() MODE_AUTO_DISCOVER pacUrl<"+pacUrl+">");
            
            String pacRv = processPacFile(pacUrl, host);
            
            logger.log(Logger.DEBUG, className, "detectLinuxProxy() pacRv<"+pacRv+">");
            
            return pacRv; 
         }
         else if (mode == MODE_AUTO)
         {
            String pacUrl = getProperty(proxyProps, KEY_AUTO_PROXY);
            
            logger.log(Logger.DEBUG, className, "detectLinuxProxy() MODE_AUTO pacUrl<"+pacUrl+">");
            
            String pacRv = processPacFile(pacUrl, host);
            
            logger.log(Logger.DEBUG, className, "detectLinuxProxy() pacRv<"+pacRv+">");
            
            return pacRv;
         }
         else if (mode == MODE_MANUAL)
         {
            String httpsProxy = proxyProps.getProperty(KEY_HTTPS_PROXY);
            String httpsPort = proxyProps.getProperty(KEY_HTTPS_PORT);
            
            logger.log(Logger.DEBUG, className, "detectLinuxProxy() MODE_MANUAL httpsProxy<"+httpsProxy+"> httpsPort<"+httpsPort+">");
            
            if (httpsProxy != null && httpsPort != null)
               return httpsProxy+":"+httpsPort;
         }         
      }      
      catch (Exception ex)
      {
         logger.log(Logger.WARNING, ex);
      }
      
      return null;
   }

   private static String processPacFile(String pacUrl, String host)
   {
      logger.log(Logger.DEBUG, className, "processPacFile pacUrl<"+pacUrl+"> host<"+host+">");
      
      try
      {
         BufferedInputStream in = null;
         String pacHost = null;

         if (pacUrl.indexOf("http:") == -1 && pacUrl.indexOf("https:") == -1 && pacUrl.indexOf("file:") == -1)
            in = new BufferedInputStream(new FileInputStream(pacUrl));
         else
         {
            URL scriptURL = new URL(pacUrl);
            
            logger.log(Logger.DEBUG, className, "processPacFile scriptURL<"+scriptURL+">");
            
            pacHost = scriptURL.getHost();
            in = new BufferedInputStream(scriptURL.openStream());            
         }

         ByteArrayOutputStream bout = new ByteArrayOutputStream(1048);
         byte[] buff = new byte[1048];
         int len = 0; 
         while((len=in.read(buff)) != -1)
            bout.write(buff, 0, len);
         in.close();
         bout.close();
         
         RhinoJSCompiler jsc = new RhinoJSCompiler();
         Object[] functionArguments = new Object[] {"https://"+host, host}; // arguments mapped to the parameters of the function passed to setFunction()
         jsc.setFunction(PAC_FUNC, functionArguments);
         
         Object retValue = jsc.getValue(bout.toByteArray());
         
         logger.log(Logger.DEBUG, className, "processPacFile retValue<"+retValue+">");
         
         if (retValue != null)
         {  
            try
            {
               String userPacStr = new String(bout.toByteArray());
               int pacFuncIdx = userPacStr.indexOf(PAC_FUNC);
               
               logger.log(Logger.DEBUG, className, "processPacFile userPacStr<"+userPacStr+"> pacFuncIdx<"+pacFuncIdx+">");
               
               if (pacFuncIdx != -1)
               {
                  int bIndex = userPacStr.indexOf("{", pacFuncIdx);

                  logger.log(Logger.DEBUG, className, "processPacFile bIndex<"+bIndex+"> pacHost<"+pacHost+">");
                  
                  // make the pac host itself always go DIRECT
                  if (pacHost != null && bIndex != -1)
                  {               
                     String part1 = userPacStr.substring(0, bIndex+1);               
                     String part2 = userPacStr.substring(bIndex+1, userPacStr.length());                  
                     StringBuilder userPac = new StringBuilder(); 
                     userPac.append(part1);
                     userPac.append("\n\tif(host == \"");
                     userPac.append(pacHost);
                     userPac.append("\"){\n");
                     userPac.append("\t\treturn \"");
                     userPac.append(PAC_DIRECT);
                     userPac.append("\";\n\t}\n");                  
                     userPac.append(part2);
                     
                     userPacStr = userPac.toString();
                     
                     logger.log(Logger.DEBUG, className, "processPacFile after injection userPacStr<"+userPacStr+">");
                  }
               }
               
               logger.log(Logger.DEBUG, className, "processPacFile pacFile<"+pacFile+"> userPacFile<"+userPacFile+">");
               FileOutputStream userOut = new FileOutputStream(userPacFile);
               userOut.write(userPacStr.getBytes());
               userOut.close();
               
               FileOutputStream out = new FileOutputStream(pacFile);
               
               logger.log(Logger.DEBUG, className, "processPacFile orig pac<"+userPacStr+">");
               
               out.write(userPacStr.getBytes());
               out.close();
               
               return retValue.toString();

            }
            catch (Exception ex)
            {
               logger.log(Logger.WARNING, ex);               
               
               userPacFile.deleteOnExit();
               pacFile.deleteOnExit();
            }
         }
      }
      catch(Exception ex)
      {
         logger.log(Logger.WARNING, ex);         
      }      
      
      try
      {
         logger.log(Logger.DEBUG, className, "processPacFile using fallback pac<"+DIRECT_PAC+">");
         
         // if the script fails, write a DIRECT pac instead
         FileOutputStream userOut = new FileOutputStream(userPacFile);
         userOut.write(DIRECT_PAC.getBytes());
         userOut.close();
         
         FileOutputStream out = new FileOutputStream(pacFile);
         out.write(DIRECT_PAC.getBytes());
         out.close();
         
         return PAC_DIRECT;
      }
      catch (Exception ex)
      {
         logger.log(Logger.WARNING, ex);         

         userPacFile.deleteOnExit();
         pacFile.deleteOnExit();
      }
      
      return null; 
   }
   
   private static boolean isNumber(String s)
   {
      char[] numbers = s.toCharArray();
      for (int x=0; x<numbers.length; x++)
      {
         char c = numbers[x];
         if (!Character.isDigit(c)) return false;
      }
      return true;
   }
   
   private static String detectOSXProxy(String host)
   {
      logger.log(Logger.DEBUG, className, "detectOSXProxy() host<"+host+">");
      
      String cmd[] = new String[]
      {
            "/bin/bash",
            "-c",
            "/usr/sbin/scutil --proxy"
      };
      // parse the scutil output as UTF-8
      String charsetName = "UTF-8";
      
      try
      {
         Process process = Runtime.getRuntime().exec(cmd);
         BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), charsetName));
         Hashtable proxyProps = new Hashtable();
         String pacEnable = null;
         String pacUrl = null;
         String line = null;

         boolean hasExList = false;
         boolean exListEnd = false;
         StringBuffer exList = null;
         while((line = reader.readLine()) != null)
         {
            logger.log(Logger.DEBUG, className, "detectOSXProxy line<"+line+">");
            
            if (line.indexOf(":") == -1)
               continue;

            // exceptions list entries:
            // {
            //      0: *.local
            // }
            if (line.indexOf(KEY_NO_PROXY) != -1) // do multi-map entries
            {
               hasExList = true;
               exList = new StringBuffer();
               boolean first = true;
               while((line = reader.readLine()) != null)
               {
                  if (line.indexOf("}") != -1)
                     break;
                  
                  logger.log(Logger.DEBUG, className, "detectOSXProxy KEY_NO_PROXY line<"+line+">");
                  
                  if (line.indexOf(":") == -1)
                     continue;
                  
                  String prop[] = line.split(":");
                  if (first)
                  {              
                     first = false;
                     exList.append(prop[1].trim());
                  }
                  else
                     exList.append("," + prop[1].trim());
               }
               proxyProps.put(KEY_NO_PROXY, exList.toString());
               
               logger.log(Logger.DEBUG, className, "detectOSXProxy KEY_NO_PROXY prop<"+exList+">");
       
               continue;
            }
            else if (line.indexOf(KEY_AUTO_PROXY) != -1) // check to see if url contains colon that we need to preserve
            {
               String prop[] = line.split(":");
               if (prop.length > 2)
               {
                  String pacVal = "";
                  for (int i=1; i<prop.length; i++)
                  {
                     pacVal += prop[i];
                     if (i<prop.length-1)
                        pacVal += ":";
                  }
                  proxyProps.put(KEY_AUTO_PROXY, pacVal);
               }
               else            
                  proxyProps.put(KEY_AUTO_PROXY, prop[1]);
               
               logger.log(Logger.DEBUG, className, "detectOSXProxy KEY_AUTO_PROXY prop<"+proxyProps.get(KEY_AUTO_PROXY)+">");
               
               continue;
            }

            String prop[] = line.split(":");
            prop[1] = prop[1].trim();
            if(isNumber(prop[1])) {
               proxyProps.put(prop[0].trim(), new Integer(prop[1]));
            } else {
               proxyProps.put(prop[0].trim(), prop[1]);
            }
            logger.log(Logger.DEBUG, className, "detectOSXProxy prop<"+prop[0]+"> value<"+prop[1]+">");
         }

         reader.close();
         process.destroy();
         
         logger.log(Logger.DEBUG, className, "detectOSXProxy() pacEnable<"+pacEnable+"> pacUrl<"+pacUrl+">");

         Properties proxycfg = new Properties();
         
         boolean modeManual = false;         
         Object value = proxyProps.get(KEY_OSX_PROXY_MODE);
         
         logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_OSX_PROXY_MODE value<"+value+">");
         
         if (value != null) 
         {
            int osxMode = ((Integer)value).intValue();
            modeManual = osxMode == OSX_MODE_MANUAL;          
            proxycfg.setProperty(KEY_PROXY_MODE, osxMode == OSX_MODE_MANUAL ? Integer.toString(MODE_MANUAL) : Integer.toString(MODE_AUTO));
         }
         else // no explicit mode, fall back to the HTTPS enable flag
         {
            value = proxyProps.get(KEY_PROXY_HTTPSE);
            if (value != null && ((Integer)value).intValue() == 1)
            {
               modeManual = true;
               proxycfg.setProperty(KEY_PROXY_MODE, Integer.toString(MODE_MANUAL));
            }
            proxycfg.setProperty(KEY_PROXY_HTTPSE, value != null ? value.toString() : "");

            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_PROXY_HTTPSE value<"+value+">");
         }
         
         value = proxyProps.get(KEY_PROXY_ESH);
         proxycfg.setProperty(KEY_PROXY_ESH, value != null ? value.toString() : "");

         logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_PROXY_ESH value<"+value+">");
         
         value = proxyProps.get(KEY_PROXY_PACE);
         proxycfg.setProperty(KEY_PROXY_PACE, value != null ? value.toString() : "");
         
         logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_PROXY_PACE value<"+value+">");
         
         value = proxyProps.get(KEY_AUTO_PROXY);
         proxycfg.setProperty(KEY_AUTO_PROXY, value != null ? value.toString() : "");

         logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_AUTO_PROXY value<"+value+">");
         
         value = proxyProps.get(KEY_PROXY_PADE);
         proxycfg.setProperty(KEY_PROXY_PADE, value != null ? value.toString() : "");
         
         logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_PROXY_PADE value<"+value+">");
         
         value = proxyProps.get(KEY_NO_PROXY);
         proxycfg.setProperty(KEY_NO_PROXY, value != null ? value.toString() : "");
         
         logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_NO_PROXY value<"+value+">");
                  
         if (modeManual)
         {
            value = proxyProps.get(KEY_HTTP_PROXY);
            proxycfg.setProperty(KEY_HTTP_PROXY, value != null ? value.toString() : "");

            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_HTTP_PROXY value<"+value+">");
            
            value = proxyProps.get(KEY_HTTP_PORT);
            proxycfg.setProperty(KEY_HTTP_PORT, value != null ? value.toString() : "");

            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_HTTP_PORT value<"+value+">");
            
            value = proxyProps.get(KEY_HTTPS_PROXY);
            proxycfg.setProperty(KEY_HTTPS_PROXY, value != null ? value.toString() : "");

            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_HTTPS_PROXY value<"+value+">");
            
            value = proxyProps.get(KEY_HTTPS_PORT);
            proxycfg.setProperty(KEY_HTTPS_PORT, value != null ? value.toString() : "");
            
            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_HTTPS_PORT value<"+value+">");
            
            value = proxyProps.get(KEY_FTP_PROXY);
            proxycfg.setProperty(KEY_FTP_PROXY, value != null ? value.toString() : "");

            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_FTP_PROXY value<"+value+">");
            
            value = proxyProps.get(KEY_FTP_PORT);
            proxycfg.setProperty(KEY_FTP_PORT, value != null ? value.toString() : "");
            
            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_FTP_PORT value<"+value+">");
            
            value = proxyProps.get(KEY_RTSP_PROXY);
            proxycfg.setProperty(KEY_RTSP_PROXY, value != null ? value.toString() : "");

            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_RTSP_PROXY value<"+value+">");
            
            value = proxyProps.get(KEY_RTSP_PORT);
            proxycfg.setProperty(KEY_RTSP_PORT, value != null ? value.toString() : "");

            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_RTSP_PORT value<"+value+">");
            
            value = proxyProps.get(KEY_SOCKS_PROXY);
            proxycfg.setProperty(KEY_SOCKS_PROXY, value != null ? value.toString() : "");

            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_SOCKS_PROXY value<"+value+">");
            
            value = proxyProps.get(KEY_SOCKS_PORT);
            proxycfg.setProperty(KEY_SOCKS_PORT, value != null ? value.toString() : "");

            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_SOCKS_PORT value<"+value+">");
            
            value = proxyProps.get(KEY_GOPHER_PROXY);
            proxycfg.setProperty(KEY_GOPHER_PROXY, value != null ? value.toString() : "");

            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_GOPHER_PROXY value<"+value+">");
            
            value = proxyProps.get(KEY_GOPHER_PORT);
            proxycfg.setProperty(KEY_GOPHER_PORT, value != null ? value.toString() : "");

            logger.log(Logger.DEBUG, className, "detectOSXProxy() KEY_GOPHER_PORT value<"+value+">");
         }

         try
         {
            FileOutputStream out = new FileOutputStream(pcfgFile);
            
            logger.log(Logger.DEBUG, className, "detectOSXProxy pcfgFile<"+pcfgFile+">");
            
            proxycfg.store(out, "#Renrivio Connect Generated, DO NOT EDIT!"); 
            out.close();      
         }
         catch (Exception ex)
         {
            logger.log(Logger.WARNING, ex);
            pcfgFile.deleteOnExit();
         }
         
         if (modeManual)
         {
            value = proxycfg.getProperty(KEY_HTTPS_PROXY);
            Object value1 = proxycfg.getProperty(KEY_HTTPS_PORT);

            logger.log(Logger.DEBUG, className, "detectOSXProxy() MODE_MANUAL httpsProxy<"+value+"> httpsPort<"+value1+">");
            
            if (value != null && value.toString().trim().length() > 0 &&
                value1 != null && value1.toString().trim().length() > 0)
               return value+":"+value1;
            else
               return null;
         }
         else
         {
            Integer pace = (Integer)proxyProps.get(KEY_PROXY_PACE);

            if (pace != null && pace.intValue() == 1)
            {
               logger.log(Logger.DEBUG, className, "detectOSXProxy() pacEnabled ");

               value = proxyProps.get(KEY_AUTO_PROXY);

               if (value == null)
                  return null;
               
               String pacRv = processPacFile(value.toString(), host);
               
               logger.log(Logger.DEBUG, className, "detectOSXProxy() pacRv<"+pacRv+">");
               
               return pacRv;
            }
            else
               return null;
         }
      }
      catch (Exception ex)
      {
         logger.log(Logger.WARNING, ex);
      }
      
      return null;
   }

   public static String detectProxy(String host)
   {
      logger.log(Logger.DEBUG, className, "detectProxy host<"+host+">");
      
      String proxy = (Util.isOSX() ? detectOSXProxy(host) : detectLinuxProxy(host));
      
      logger.log(Logger.DEBUG, className, "detectProxy in proxy<"+proxy+">");

      if (proxy != null)
      {
         if (proxy.indexOf("PROXY") != -1 && proxy.indexOf(" ") != -1) // parse out proxy setting
         {
            String prop[] = proxy.split("[ ;]+"); // "PROXY a:1; DIRECT" gives a:1
            proxy = "--pac-proxy=" + prop[1].trim();
         }
         else if (proxy.indexOf(PAC_DIRECT) != -1)
            proxy = "--pac-proxy=DIRECT";
         else // anything else, use the proxy settings as they are
            proxy = "--use-proxy";
      }
      
      logger.log(Logger.DEBUG, className, "detectProxy out proxy<"+proxy+">");

      return proxy;
   }

   public static void detectProxyUI()
   {
      String host = System.getProperty(KEY_AV_VPN_SRV);
      
      logger.log(Logger.DEBUG, className, "detectProxyUI() host<"+host+">");
      
      String proxy = (host != null ? detectProxy(host) : null);

      logger.log(Logger.DEBUG, className, "detectProxyUI proxy<"+proxy+">");

      System.setProperty(KEY_AV_PROXY_CFG, (proxy != null ? proxy : ""));
   }
   
   public static void main(String args[])
   {
      boolean ENABLE_DEBUG = (new File(System.getProperty("user.home"), "ngj.debug")).exists();
      
      logger.setMaxLogLevel(ENABLE_DEBUG);
      
      if (args.length > 0)
         System.out.println(detectProxy(args[0]));
   }
}
