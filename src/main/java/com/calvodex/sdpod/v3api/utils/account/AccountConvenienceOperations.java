/*
 * Maps each account convenience-operation name taken from an API request URL to an enum constant,
 * and decides whether that operation may run for the request. Each constant fixes its URL string
 * and overrides isSupportedEntityOperation to accept one entity operation type. Some constants add
 * further gates: license type, MDH setup, or whether the request came from the web client.
 * getOperation looks the name up in a static unmodifiable map built once from all constants, then
 * applies three checks in turn. A null result means the name is unknown or a check failed.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum AccountConvenienceOperations
 {
 	GET_TECHNICIANS("get_technicians")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation == EntityOperation.GET;
 		}
 	},
 	GET_ACCOUNT_CONTRACTS("accountcontracts")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation == EntityOperation.GET;
 		}
 	},
 	GET_SITES("get_sites")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation == EntityOperation.GET;
 		}
 	},
 	INFO("info")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation == EntityOperation.GET;
 		}
 	},
 	GET_CONFFIELDS("get_conffields")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation == EntityOperation.GET;
 		}
 	},
 	SOLD_PRODUCTS("sold_products")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			// This needs both a GET request and an SCP license, so under any other license
 			// getOperation returns null for this name.
 			return apiRequest.operation == EntityOperation.GET && ServiceDeskUtil.isSCPLicense();
 		}
 	},
 	MARK_AS_ACTIVE("mark_as_active")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation == EntityOperation.UPDATE && ServiceDeskUtil.isSCPLicense();
 		}
 	},
 	MARK_AS_INACTIVE("mark_as_inactive")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation == EntityOperation.UPDATE && ServiceDeskUtil.isSCPLicense();
 		}
 	},
 	COPY_TO_PORTAL("copy_to_portal")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			// Three conditions must all hold: an ADD operation, an SCP license, and MDH set up as
 			// reported by the MDHSettings singleton.
 			return apiRequest.operation == EntityOperation.ADD && ServiceDeskUtil.isSCPLicense() && MDHSettings.getInstance().isMDHSetup();
 		}
 	},
 	GET_ALL_ACCOUNTS("get_all_accounts")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation==EntityOperation.GET && apiRequest.isFromWebClient();
 		}
 	},
 	UPDATE_LOGIN_WEB_URL("update_login_web_url")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			// The negation offers this operation only when the license is not SCP, the reverse of
 			// the status operations above.
 			return apiRequest.operation==EntityOperation.UPDATE && !ServiceDeskUtil.isSCPLicense();
 		}
 	},
 	/**
 	 * The leading underscore is part of the lookup key, so the request's operation name must
 	 * include it to match.
 	 */
 	GET_DC_UNMAPPED_ACCOUNTS("_get_dc_unmapped_accounts")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation==EntityOperation.GET && ServiceDeskUtil.isMSPLicense();
 		}
 	},
 	GET_DC_UNMAPPED_CUSTOMERS("_get_dc_unmapped_customers")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation==EntityOperation.GET && ServiceDeskUtil.isMSPLicense();
 		}
 	},
 	GET_ACCOUNT_CONFIG_FOR_UI("get_account_config_for_ui")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			// A GET alone is not enough here; the request must also come from the web client and
 			// the license must not be SCP.
 			return apiRequest.operation==EntityOperation.GET && apiRequest.isFromWebClient() && !ServiceDeskUtil.isSCPLicense();
 		}
 	},
 	ASSIGN_SOLUTIONS_TO_ACCOUNT("_assign_solutions_to_account")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation==EntityOperation.UPDATE && apiRequest.isFromWebClient();
 		}
 	},
 	ASSIGN_NOTIFICATIONS_TO_ACCOUNT("_assign_notifications_to_account")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation==EntityOperation.UPDATE && apiRequest.isFromWebClient();
 		}
 	},
 	ARCHIVE("_archive")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation==EntityOperation.UPDATE && apiRequest.isFromWebClient() && ServiceDeskUtil.isMSPLicense();
 		}
 	},
 	MERGE_ACCOUNTS("_merge")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation==EntityOperation.UPDATE && !ServiceDeskUtil.isSCPLicense();
 		}
 	},
 	CHANGE_MSP_ACCOUNT("_changemspaccount")
 	{
 		public boolean isSupportedEntityOperation(APIRequest apiRequest)
 		{
 			return apiRequest.operation ==EntityOperation.UPDATE && ServiceDeskUtil.isMSPLicense();
 		}
 		
 		@Override
		public boolean isUserAuthorizedForOperation(APIRequest apiRequest) throws Exception
 		{
 			// The null check comes first, so a request without a userId is refused before any role
 			// lookup is made.
 			return apiRequest.userId !=null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",apiRequest.userId) ;
 		}
 		
 		@Override
		 public boolean isConvenienceOperationAllowed(APIRequest apiRequest) throws Exception
		 {
			 // Unlike the default, this gate reads a global setting from AccountUtil and ignores
			 // the request, so it can switch the operation off for every caller.
			 return AccountUtil.getInstance().isChangeMSPAccountEnabled();
		 }
 	}
 	
 	;
 	
 	/**
 	 * Set by both constructors; it is also the key under which the constant is stored in
 	 * ACCOUNT_OPERATIONS.
 	 */
 	private String urlString = null;
 	AccountConvenienceOperations(String urlString)
 	{
 		this.urlString = urlString;
 	}
 	public String getURLString()
 	{
 		return urlString;
 	}
 	
 	private String jsonKeyString = null;
	private static final Map<String, AccountConvenienceOperations> ACCOUNT_OPERATIONS;

	/**
	 * In an enum, the static block runs after every constant is constructed, so values() and each
	 * urlString are ready here. If two constants shared a URL string, the later one in declaration
	 * order would overwrite the earlier one's entry.
	 */
	static
	{
		Map<String, AccountConvenienceOperations> urlStrToOperationMap = new HashMap<String, AccountConvenienceOperations>();
		for (AccountConvenienceOperations op : AccountConvenienceOperations.values())
		{
			urlStrToOperationMap.put(op.urlString, op);
		}
		ACCOUNT_OPERATIONS = Collections.unmodifiableMap(urlStrToOperationMap);
	}

	AccountConvenienceOperations(String urlString, String jsonKeyString)
	{
		this.urlString = urlString;
		this.jsonKeyString = jsonKeyString;
	}
	
	public String getJSONKeyString()
	{		
		return this.jsonKeyString;
	}

 	/**
 	 * Each constant must supply this check; it is the first per-operation test that getOperation
 	 * applies after the name lookup.
 	 */
 	public abstract boolean isSupportedEntityOperation(APIRequest apiRequest);
 	
 	/**
 	 * By default every user is authorized; only CHANGE_MSP_ACCOUNT overrides this with a role
 	 * check.
 	 */
 	public boolean isUserAuthorizedForOperation(APIRequest apiRequest) throws Exception
 	{
 		return true;
 	}
 	public boolean isConvenienceOperationAllowed(APIRequest apiRequest) throws Exception
 	{
 		return true;
 	}
 	
 	
 	/**
 	 * The checks short-circuit in order: lookup, operation type, authorization, then the allowed
 	 * flag, so the checks that may throw run only when the earlier ones pass. Example: the name
 	 * get_sites with an UPDATE operation finds GET_SITES, fails its GET test, and null is
 	 * returned. A null name also yields null, since HashMap.get finds no null key in the map.
 	 */
 	public static AccountConvenienceOperations getOperation(APIRequest apiRequest) throws Exception
 	{
 		AccountConvenienceOperations accConvenienceOp = ACCOUNT_OPERATIONS.get(apiRequest.convenienceOperationName);
 		if(accConvenienceOp!=null && 
 				accConvenienceOp.isSupportedEntityOperation(apiRequest) && 
 				accConvenienceOp.isUserAuthorizedForOperation(apiRequest) && accConvenienceOp.isConvenienceOperationAllowed(apiRequest))
 		{
 			return accConvenienceOp;
 		}
		return null;
 	}
 	 	
}
