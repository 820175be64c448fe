package com.renrivio.xg.proxy;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Runs a proxy auto-config script with Rhino: the script is evaluated, then the function named
 * by setFunction is called with the arguments given there.
 */
public class RhinoJSCompiler
{
   // The standard PAC host, DNS and pattern functions, evaluated before the script. A name that
   // does not resolve gives null from dnsResolve and false from isResolvable and isInNet.
   private static final String PAC_FUNCTIONS =
      "function isPlainHostName(host) { return host.indexOf('.') < 0; }\n"
      + "function dnsDomainIs(host, domain) { return host.length >= domain.length"
      + " && host.substring(host.length - domain.length) == domain; }\n"
      + "function localHostOrDomainIs(host, hostdom) { return host == hostdom"
      + " || hostdom.indexOf(host + '.') == 0; }\n"
      + "function dnsResolve(host) { try {"
      + " return String(java.net.InetAddress.getByName(host).getHostAddress()); }"
      + " catch (e) { return null; } }\n"
      + "function isResolvable(host) { return dnsResolve(host) != null; }\n"
      + "function myIpAddress() { try {"
      + " return String(java.net.InetAddress.getLocalHost().getHostAddress()); }"
      + " catch (e) { return '127.0.0.1'; } }\n"
      + "function dnsDomainLevels(host) { return host.split('.').length - 1; }\n"
      + "function shExpMatch(str, shexp) { return new RegExp('^' + shexp"
      + ".replace(/[.+^${}()|[\\]\\\\]/g, '\\\\$&').replace(/\\*/g, '.*').replace(/\\?/g, '.')"
      + " + '$').test(str); }\n"
      + "function isInNet(host, pattern, mask) {"
      + " var ip = /^\\d+\\.\\d+\\.\\d+\\.\\d+$/.test(host) ? host : dnsResolve(host);"
      + " if (ip == null) return false;"
      + " var a = ip.split('.'), p = pattern.split('.'), m = mask.split('.');"
      + " for (var i = 0; i < 4; i++) if ((a[i] & m[i]) != (p[i] & m[i])) return false;"
      + " return true; }\n";

   private String functionName = null;
   private Object[] functionArguments = new Object[0];

   public void setFunction(String name, Object[] args)
   {
      functionName = name;
      functionArguments = args;
   }

   /**
    * Returns the function's result as a string, or null when the script does not define the
    * function or it returns nothing. A script error is thrown to the caller.
    */
   public Object getValue(byte[] script) throws Exception
   {
      Context cx = Context.enter();
      try
      {
         Scriptable scope = cx.initStandardObjects();
         cx.evaluateString(scope, PAC_FUNCTIONS, "pac-functions", 1, null);
         cx.evaluateString(scope, new String(script, "UTF-8"), "pac", 1, null);
         Object function = scope.get(functionName, scope);
         if (!(function instanceof Function))
            return null;
         Object result = ((Function) function).call(cx, scope, scope, functionArguments);
         if (result == null || result instanceof Undefined)
            return null;
         return Context.toString(result);
      }
      finally
      {
         Context.exit();
      }
   }
}
