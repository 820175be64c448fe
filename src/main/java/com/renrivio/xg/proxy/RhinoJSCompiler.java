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
