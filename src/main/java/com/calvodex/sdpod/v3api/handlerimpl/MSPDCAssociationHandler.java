/*
 * Serves API requests on DC associations, the rows of the DCAssociation table. It limits list
 * results to the caller's own account and, for technicians, to their other accounts too. Named
 * convenience operations are sent to DCCustomerConvenienceOpUtil, and all other requests go to the
 * default handling. On add, modifyNavigationInfo saves the current bean id as a transient request
 * value, and convertToDO later copies it into the row's CUSTOMERID column. That copy therefore
 * depends on the navigation step having run first on the same request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.asset.DCCustomerConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.asset.DCCustomerConvenienceOperations;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPDCAssociationHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(MSPDCAssociationHandler.class.getName());

    public MSPDCAssociationHandler(Entity entity) {
        super(entity);
    }

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		// Whether the user is a requester or a technician, the account found for them as a
		// requester is always part of the scope.
		Long loggedInUserID 	= ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		Long userAccountID 		= AccountUtil.getInstance().getRequesterAccount(loggedInUserID);
		Criteria scopeCri 		= new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), userAccountID, QueryConstants.EQUAL);
		// Technicians also see associations for every account in getUserAccounts, joined with OR,
		// so the scope is widened rather than narrowed.
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID)) {
			scopeCri = scopeCri.or(new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts().toArray(), QueryConstants.IN));
		}
		// The account scope is merged with the inherited search criteria rather than replacing
		// them.
		return APIFrameworkUtil.mergeCriteria(super.getSearchCriteria(input, sq),scopeCri);
	}

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,
            EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        // Extra checks run only for reads; add, update and other operations go straight to the
        // parent handler.
        if(EntityOperation.GET.equals(info.originalEntityOperation)){
            if((MSPDeskUtil.getInstance().isAccountScopingNeededForV3API(false))){
                // A null bean, or a bean with no customer_id, skips the account check and leaves
                // the decision to super.
                Long customerId = eob!=null && eob.has("customer_id")?eob.getLong("customer_id"):null;
                if(customerId!=null){
                    Long customerAccountID          = eob.getJSONObject("account").getLong("id");
                    // The account id comes from the bean's nested account object, and a failed
                    // match denies access outright.
                    if(MSPProjectUtil.getInstance().validateRequesterAndAccount(ServiceDeskUtil.getInstance().getUserId(), customerAccountID, true) == false){ // No I18N
                        return false;
                    }
                }
            }
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
    
    @Override
    public NavigationInfo modifyNavigationInfo(Long entityId,
    		NavigationInfo info) throws Exception{
    	
    	APIRequest apiRequest = APIContext.getAPIRequest();
    	
    	// The id is saved only on ADD, so convertToDO on other operations reads whatever transient
    	// value the request already holds.
    	if(apiRequest.operation.equals(EntityOperation.ADD)){
    		EntityBeanObject currentBeanObject = apiRequest.inputData.getCurrentBeanObject();
    		apiRequest.setTransientValue("current_dc_id", currentBeanObject.getId());
    	}

    	return super.modifyNavigationInfo(entityId,info);
    }
    
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception{
    	
    	DataObject dobj = super.convertToDO(apiRequest);

		Row row = dobj.getRow("DCAssociation");
		// Reads the id that modifyNavigationInfo saved under "current_dc_id" on the same
		// APIRequest.
		row.set("CUSTOMERID", apiRequest.getTransientValue("current_dc_id"));
    	return dobj;
    }


    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws com.calvodex.sdpod.v3api.SDPAPIException, Exception{
        APIResult result = null;

        EntityOperation operation = apiRequest.operation;
        String convenienceOperationName = apiRequest.convenienceOperationName;
        try {
            // The lookup uses both the convenience name and the operation; a null result means
            // this is an ordinary request for the inherited handler.
            DCCustomerConvenienceOperations custConvenienceOperation = DCCustomerConvenienceOperations.getOperation(convenienceOperationName, operation);
            if(custConvenienceOperation != null){
                result = handleDCCustConvenienceOperation(custConvenienceOperation, apiRequest);
            }
            else{
                result = super.handleOperation(apiRequest);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SDPAPIException) {
                throw e;
            } else {
                throw new SDPAPIException(4004);
            }
        }
        // A null result, for example from an unmatched convenience operation, leaves apiRequest.er
        // untouched.
        if(result != null) {
            apiRequest.er = result.er;
        }
        return result;
    }

    public APIResult handleDCCustConvenienceOperation(DCCustomerConvenienceOperations dcCustomerConvenienceOperations, APIRequest apiRequest) throws SDPAPIException, Exception{
        AuthInfo authInfo = null;
        try{
            authInfo = new AuthInfo(apiRequest.entity, apiRequest.operation);
            authInfo.operationName = apiRequest.convenienceOperationName;
            EntityOperation entityOperation = apiRequest.operation;
            logger.log(Level.FINE,"entityOperation->{0}",entityOperation);
            logger.log(Level.FINE,"dcCustomerConvenienceOperations->{0}",dcCustomerConvenienceOperations);
            // Dispatches on the HTTP-level operation first and then on the convenience operation;
            // any combination not listed here returns null.
            switch(entityOperation){
                case GET:
                    switch(dcCustomerConvenienceOperations){
                        case GET_ALL_COUNT:
                            return DCCustomerConvenienceOpUtil.getInstance().getAllCount(apiRequest);
                        case GET_UNMAPPED_ACCOUNTS:
	                        return DCCustomerConvenienceOpUtil.getInstance().getUnmappedAccounts(apiRequest);
                        case GET_MAPPED_ACCOUNTS:
	                        return DCCustomerConvenienceOpUtil.getInstance().getMappedAccounts(apiRequest);
                        case GET_TOTAL_ACCOUNTS:
                            return DCCustomerConvenienceOpUtil.getInstance().getTotalAccounts(apiRequest);
                        case GET_TOTAL_CUSTOMERS:
                            // The only case that is not passed the request.
                            return DCCustomerConvenienceOpUtil.getInstance().getTotalCustomers();
                        default:
                            return null;
                    }
                case ADD:
                    switch(dcCustomerConvenienceOperations){
                    	case ADD_ACCOUNT_MAPPING:
                    		return DCCustomerConvenienceOpUtil.getInstance().addAccountMapping(apiRequest);
                    	default:
                    		return null;
                    }
                default:
                    return null;
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SDPAPIException) {
                throw e;
            } else {
                throw new SDPAPIException(4004);
            }
        }
    }
}
