/*
 * Translates lookup codes to their display meanings and display meanings back to codes by querying
 * two view objects, and caches each answer in its own concurrent map. On the first lookup, the
 * expiration in hours and the app id are copied from the definition, and the expiration is
 * converted to milliseconds. A cache entry is reused until it is older than that duration. A miss
 * or a stale entry triggers a query, and only non-null results are stored.
 */
package oracle.jbo.server.lov;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import oracle.jbo.Row;
import oracle.jbo.Session;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewObject;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.ViewObjectImpl;

public class LOVAppModuleImpl extends ApplicationModuleImpl 
{
	/**
	 * Non-static inner class, so the freshness check reads the module's current expiration;
	 * changing the duration therefore also affects entries that are already cached.
	 */
	class LookupValue
	{
		private String 		mValue;
		private String 		mHashKey;
		private Date			mLastUpdate;

		private void initFields()
		{
			mValue= null;
			mHashKey= null;
			mLastUpdate= null;
		}

		LookupValue(String lookupType, String key)
		{
			initFields();	
			// The timestamp is taken when the entry is built, just before its database query, so
			// age is measured from the lookup.
			mLastUpdate= new Date();
			generateKey(lookupType, key);
		}

		private void setValue(String value)
		{
			mValue= value;
		}
		
		private String getValue()
		{
			return mValue;
		}

		private boolean IsUpdateNeeded()
		{
			if (mExpirationDuration > 0)
			{
				// Age in milliseconds; with a 2-hour setting, an entry goes stale once this
				// exceeds 7,200,000.
				long nDuration= (new Date()).getTime() - mLastUpdate.getTime();
				if (nDuration > mExpirationDuration)
				{
					return true;
				}
			}
			return false;
		}

		private void generateKey(String type, String key)
		{
			// Type "YES_NO" and code "Y" give the key "YES_NO+++Y".
			mHashKey= type + KEY_SEPARATOR + key;
		}

		private String getKey()
		{
			return mHashKey;
		}

	}
 
	private boolean  mbInit;
	/**
	 * Stays at the definition's value (-1 by default) when that is non-positive, which means
	 * entries never expire.
	 */
	private long  mExpirationDuration;	// in miliseconds
	private int   mAppID;
	private ConcurrentHashMap<String, LookupValue> mMapValue;
	private ConcurrentHashMap<String, LookupValue> mMapName;
	private static long MINI_SECONDS_PER_HOUR= 3600000;
	private static String KEY_SEPARATOR= "+++";


	
	/**
	 * Only the init flag is reset here; the maps are created in the constructor.
	 */
	private void initFields()
	{
		mbInit= false;
	}
	/**
     * This is the default constructor.
     */
	public LOVAppModuleImpl()
	{
		initFields();
		mMapValue= new ConcurrentHashMap<>(LOVAppModuleDefImpl.DEFAULT_HASH_MAP_SIZE);
		mMapName=  new ConcurrentHashMap<>(LOVAppModuleDefImpl.DEFAULT_HASH_MAP_SIZE);
	}

	private String getSessionLangCode()
	{
		Session ses= getSession();
		String  langCode= LOVAppModuleDefImpl.DEFAULT_LANGUAGE_CODE;
		if(ses != null)
		{
			Locale loc= ses.getLocale();
			if(loc != null)
			{
				// Three-letter ISO language code, for example "eng" for an English locale; "US" is
				// used when there is no session or locale.
				String lang= loc.getISO3Language();
				if(lang != null)
				{
					langCode= lang;
				}
			}
		}
		return langCode;

	}

	/**
	 * Synchronized and rechecking the flag, so concurrent first lookups read the definition and
	 * scale the duration only once.
	 */
	private synchronized void Init()
	{
		if(false == mbInit)
		{
			mExpirationDuration= ((LOVAppModuleDefImpl)getApplicationModuleDef()).getExpiration();
			mAppID= ((LOVAppModuleDefImpl)getApplicationModuleDef()).getViewAppId();
			if (mExpirationDuration > 0)
			{
				// For example, 24 hours becomes 86,400,000 ms.
				mExpirationDuration *= MINI_SECONDS_PER_HOUR;		// Convert the duraton to miliseconds
			}
			mbInit= true;
		}
	}

	/**
	 * Takes hours; zero or negative input is ignored, so this cannot switch expiry off once it is
	 * on.
	 */
	public synchronized void changeExpirationDuration(long newTime)
	{	
		if(newTime > 0)
		{
			mExpirationDuration= newTime * MINI_SECONDS_PER_HOUR;
		}
	}

	private String valueLookup(String type, String code, String langcode)
	{
		Object returnedValue= null;
		ViewObject vo= findViewObject(LOVAppModuleDefImpl.FND_VALUE_LOOKUP_VIEW_OBJECT);
		// The app id bind parameter is set before the criteria are applied, so every query is
		// limited to the configured application.
		vo.setNamedWhereClauseParam(LOVAppModuleDefImpl.FND_VARIABLE_APP_ID, mAppID);
		ViewCriteria vc= ((ViewObjectImpl)vo).getViewCriteria(LOVAppModuleDefImpl.FND_VALUE_LOOKUP_VC);
		if( vc != null)
		{
			VariableValueManager varMgr= vc.ensureVariableManager();
			varMgr.setVariableValue(LOVAppModuleDefImpl.FND_VARIABLE_LOOKUP_CODE, code);
			varMgr.setVariableValue(LOVAppModuleDefImpl.FND_VARIABLE_LOOKUP_TYPE, type);
			((ViewObjectImpl)vo).setApplyViewCriteriaName(LOVAppModuleDefImpl.FND_VALUE_LOOKUP_VC);
			vo.executeQuery();
			// Only the first matching row is used; no criteria, no row, or a null attribute all
			// give null.
			if(vo.hasNext())
			{
				Row curRow = vo.next();
				returnedValue = curRow.getAttribute(LOVAppModuleDefImpl.FND_VIEW_ATTRIBUTE_MEANING);
			}
		}
		if (returnedValue != null)
		{
			return returnedValue.toString();
		}
		return null;
	}
  
	private String nameLookup(String type, String displayValue, String langcode)
	{
		Object returnedValue= null;
		ViewObject vo= findViewObject(LOVAppModuleDefImpl.FND_NAME_LOOKUP_VIEW_OBJECT);
		vo.setNamedWhereClauseParam(LOVAppModuleDefImpl.FND_VARIABLE_APP_ID, mAppID);
		ViewCriteria vc= ((ViewObjectImpl)vo).getViewCriteria(LOVAppModuleDefImpl.FND_NAME_LOOKUP_VC);
		if( vc != null)
		{
			VariableValueManager varMgr= vc.ensureVariableManager();
			varMgr.setVariableValue(LOVAppModuleDefImpl.FND_VARIABLE_DISPLAY_VALUE, displayValue);
			varMgr.setVariableValue(LOVAppModuleDefImpl.FND_VARIABLE_LOOKUP_TYPE, type);
			((ViewObjectImpl)vo).setApplyViewCriteriaName(LOVAppModuleDefImpl.FND_NAME_LOOKUP_VC);
			// Turns a display meaning back into its lookup code through the name view object,
			// mirroring valueLookup.
			vo.getQuery();
			vo.executeQuery();
			if(vo.hasNext())
			{
				Row curRow = vo.next();
				returnedValue= curRow.getAttribute(LOVAppModuleDefImpl.FND_VIEW_ATTRIBUTE_LOOKUP_CODE);
			}
		}
		if (returnedValue != null)
		{
			return returnedValue.toString();
		}
		return null;
	}



	public String lookupValues(String lookupType, String code)
	{
		if(false == mbInit)
		{
			Init();
		}

		String retVal= null;
		LookupValue newValue= new LookupValue(lookupType, code);
		String newKey= newValue.getKey();
		LookupValue mapValue= mMapValue.get(newKey);
		// Reuses a cached meaning only while it is fresh; a stale entry is requeried.
		if (mapValue != null && (! mapValue.IsUpdateNeeded()))
		{
			retVal= mapValue.getValue();
		}
		else
		{
			String dbValue= valueLookup(lookupType, code, getSessionLangCode());
			// Null results are not cached, so unknown codes hit the database on every call. A
			// stale entry whose requery returns null stays in the map, but its value is not
			// returned.
			if (dbValue != null)
			{
				newValue.setValue(dbValue);
				mapValue= null;
				mMapValue.put(newKey, newValue);
				retVal= dbValue;
			}
		}
		return retVal;
	}


	public String lookupNames(String lookupType, String displayValue)
	{
		if(false == mbInit)
		{
			Init();
		}

		String retVal= null;
		LookupValue newValue= new LookupValue(lookupType, displayValue);
		String newKey= newValue.getKey();
		// Names use their own map because keys are built the same way as in the value cache and
		// could otherwise collide.
		LookupValue mapValue= mMapName.get(newKey);
		if (mapValue != null && (! mapValue.IsUpdateNeeded()))
		{
			retVal= mapValue.getValue();
		}
		else
		{
			String dbValue= nameLookup(lookupType, displayValue, getSessionLangCode());
			if (dbValue != null)
			{
				newValue.setValue(dbValue);
				mapValue= null;
				mMapName.put(newKey, newValue);
				retVal= dbValue;
			}
		}
		return retVal;
	}


	/**
	 * Forces every later lookup to query again.
	 */
	public void clearMaps()
	{
		mMapValue.clear();
		mMapName.clear();
	}




	/**
     * Container's getter for FndValueLookupVO
     */
	public ViewObjectImpl getFndValueLookupVO()
	{
		return (ViewObjectImpl)findViewObject("FndValueLookupVO");
	}

	/**
     * Container's getter for FndNameLookupVO
     */
	public ViewObjectImpl getFndNameLookupVO()
	{
		return (ViewObjectImpl)findViewObject("FndNameLookupVO");
	}

	public void sampleMLOVAppModuleImplExportable()
	{
	}

	public void sampleMLOVAppModuleImplExportable2(String testParam1)
	{
	}

	/**
     * Container's getter for FndLookupValeVO
     */
	public ViewObjectImpl getFndLookupValeVO()
	{
		return (ViewObjectImpl)findViewObject("FndLookupValeVO");
	}

	public void sampleLOVAppModuleImplExportable()
	{
	}

	public void sampleLOVAppModuleImplExportable2(String testParam1)
	{
	}

	/**
     * Container's getter for FndLookupNameVO
     */
	public ViewObjectImpl getFndLookupNameVO()
	{
		return (ViewObjectImpl)findViewObject("FndLookupNameVO");
	}
}
