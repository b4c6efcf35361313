/*
 * Holds the names that the lookup module uses for its view objects, view criteria, bind variables
 * and attributes, plus two settings read from the module definition's properties. The expiration
 * (hours) and the view application id are parsed lazily, on the first call to either getter, by
 * one scan of the property list. Until then, and for any property that is absent, the fields keep
 * their defaults: an expiration of -1 and an app id of 0.
 */
package oracle.jbo.server.lov;

import oracle.jbo.server.ApplicationModuleDefImpl;

public class LOVAppModuleDefImpl extends ApplicationModuleDefImpl
{
	public static String FND_LOOKUPS_TABLE_NAME = "FND_LOOKUPS";

	public static String FND_NAME_LOOKUP_VIEW_OBJECT = "FndNameLookupVO";
	public static String FND_VALUE_LOOKUP_VIEW_OBJECT = "FndValueLookupVO";
	public static String FND_VALUE_LOOKUP_VC = "FndLookupValueVC";
	public static String FND_NAME_LOOKUP_VC = "FndLookupNameVC";

	public static String FND_VARIABLE_APP_ID = "vAppID";
	public static String FND_VARIABLE_DISPLAY_VALUE = "vDispValue";
	public static String FND_VARIABLE_LANG_CODE = "vLangCode";
	public static String FND_VARIABLE_LOOKUP_CODE = "vLookupCode";
	public static String FND_VARIABLE_LOOKUP_TYPE = "vType";

	public static String FND_VIEW_ATTRIBUTE_LOOKUP_TYPE = "LookupType";
	public static String FND_VIEW_ATTRIBUTE_LOOKUP_CODE = "LookupCode";
	public static String FND_VIEW_ATTRIBUTE_MEANING = "Meaning";
	public static String FND_VIEW_ATTRIBUTE_LANGUAGE = "Language";

	private static String PROP_EXPIRATION_DURATION = "Expiration(HOURS)";
	private static String PROP_VIEW_APPLICATION_ID = "ViewApplicationID";
	/**
	 * A non-positive duration turns expiry off, because the module implementation only converts
	 * and applies durations above zero.
	 */
	private static int DEFAULT_EXPIRATON_DURATION = -1;		// in hours
	public static String DEFAULT_LANGUAGE_CODE  = "US";
	/**
	 * Used as the initial capacity of both lookup caches in the module implementation.
	 */
	public static int DEFAULT_HASH_MAP_SIZE = 100;
	
	/**
	 * Set after the first Init so that the property scan runs once per definition.
	 */
	private boolean  mInit;
	private long  mExpirationDuration;	// in hours
	private int   mAppID;
  

	private void initFields()
	{
		mInit = false;
		mExpirationDuration = DEFAULT_EXPIRATON_DURATION;
		mAppID = 0;
	}
  
    
    /**This is the default constructor.
     */
    public LOVAppModuleDefImpl() 
    {
		initFields();
  	}

	// Reads the expiration duration and the view application id from the definition's name/value properties
	private void Init()
	{
		// Tracking both finds lets the loop stop as soon as both settings have been read.
		boolean bFoundExp= false;
		boolean bFoundAppID= false;
		// The array is walked as flat name/value pairs, so a matched name is followed by its value
		// in the next slot.
		String[] props = getPropertiesAsStrings();
		if(props != null)
		{
			for(int i=0; i<props.length; i++)
			{
				if (props[i].equals(PROP_EXPIRATION_DURATION))
				{
					// Steps onto the value slot; for
					// {"Expiration(HOURS)","24","ViewApplicationID","200"} this reads 24, then the
					// app id 200 on the next pass, and then breaks.
					i ++;
					String expirationDuration = props[i];
					if (expirationDuration != null)
					{
						// A value that is not an integer makes this throw a NumberFormatException
						// out of the getter.
						Integer nTmp= new Integer(expirationDuration);
						mExpirationDuration= nTmp.intValue();
						bFoundExp= true;
						if (bFoundAppID)
						{
							break;
						}
					}
				}
				if(PROP_VIEW_APPLICATION_ID.equals(props[i]))
                {
                    i++;
                    String appID = props[i];
                    if (appID != null)
					{
						Integer nTmp= new Integer(appID);
						mAppID= nTmp.intValue();
						bFoundAppID= true;
						if (bFoundExp)
						{
							break;
						}
					}
                }
			}
		}
	}
  
	public long getExpiration()
	{
		if(false == mInit)
		{
			Init();
			mInit= true;
		}
		return mExpirationDuration;
	}

	public int getViewAppId()
	{
		if(false == mInit)
		{
			Init();
			mInit= true;
		}
		return mAppID;
  }


}
