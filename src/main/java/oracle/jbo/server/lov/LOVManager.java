/*
 * Static entry point that locates the nested lookup module registered under a fixed usage name
 * relative to a caller's module, then delegates value lookups, name lookups and cache clearing to
 * it.
 */
package oracle.jbo.server.lov;

import oracle.jbo.ApplicationModule;
import oracle.jbo.JboException;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.MetaObjectManager;

public class LOVManager {
	private static String AM_USAGE = "LOVAppModule";

	private static ApplicationModule getAMInstance(ApplicationModuleImpl am){
		// A null result is turned into a JboException instead of being returned to callers.
		ApplicationModule lovAM= MetaObjectManager.findApplicationModule(AM_USAGE, am);
		if (lovAM == null)
			throw new JboException("Unable to find the Application Module Usage: "+AM_USAGE+".");
		return lovAM;
	}
	private LOVManager() {}

	public static String lookupValue(ApplicationModuleImpl am, String type, String code) throws JboException{
		// The cast needs the found module to be a LOVAppModuleImpl; any other type raises
		// ClassCastException.
		return ((LOVAppModuleImpl)getAMInstance(am)).lookupValues(type, code);
	}
	public static String lookupName(ApplicationModuleImpl am, String type, String displayValue) throws JboException{
		return ((LOVAppModuleImpl)getAMInstance(am)).lookupNames(type, displayValue);
	}

	public static void clearCache(ApplicationModuleImpl am) throws JboException{
		((LOVAppModuleImpl)getAMInstance(am)).clearMaps();
	}

}
