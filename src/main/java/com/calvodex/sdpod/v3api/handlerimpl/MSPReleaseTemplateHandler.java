/*
 * Adds account-based scoping to release templates through a single shared MSPCommonTemplateUtil
 * configured for "release_template". On add and edit the template's account mapping is applied to
 * the DataObject after the parent builds or updates it. List searches and authorization also pass
 * through the same util. getEntityDOForMSP fetches every template visible to the caller, sorted by
 * name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.mspdesk.util.MSPCommonTemplateUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class MSPReleaseTemplateHandler extends ReleaseTemplateHandler {

	public MSPReleaseTemplateHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * Shared by all instances and requests of this handler, so any per-request state it needs must
	 * come in through arguments or the thread local it sets.
	 */
	private static MSPCommonTemplateUtil mspCommonTemplateUtil = MSPCommonTemplateUtil.getInstance("release_template"); // No I18N
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The parent builds the DataObject first, and the util then works on that result and
		// returns it.
		return mspCommonTemplateUtil.handleTempAccMappingInAddOrEdit(apiRequest, super.convertToDO(apiRequest));
	}
	
	
	@Override
	public void updateDOForEdit(APIRequest apiRequest,DataObject dobj) throws Exception{
		super.updateDOForEdit(apiRequest,dobj);
		// Runs after the parent's update so the account mapping is applied to the already edited
		// DataObject.
		mspCommonTemplateUtil.handleTempAccMappingInAddOrEdit(apiRequest, dobj);
	}
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		// Stores the list's account in a thread local before the scope criteria are merged, so
		// this call must stay first.
		mspCommonTemplateUtil.setListInfoAccountInThreadLocal(input);
		return mspCommonTemplateUtil.mergeTemplateScopeCriteria(super.getSearchCriteria(input, sq));
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The template check comes first, and because && short-circuits, super.isAuthorized runs
		// only when the template check passes.
		return (mspCommonTemplateUtil.isAuthorizedForTemplate(info,eob,apiRequest) && super.isAuthorized(info, definedRoles, eob, apiRequest));
	}
	
	
	/**
	 * Builds a query with no filter criteria, either from the entity's personality or by
	 * left-joining all of its tables, so rows missing in joined tables are kept. Entity scope is
	 * then applied and results are sorted by name.
	 */
	public DataObject getEntityDOForMSP() throws Exception{
		String personalityName 		= entity.getPersonalityName();
		Criteria crit 				= null;

		List<String> allTables = this.entity.getAllTables();

		List allTables1 = new ArrayList<>();
		SelectQuery sq = null;
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(personalityName != null){
			sq = QueryConstructor.getForPersonality(personalityName, crit);
		}
		else {
			allTables1.addAll(allTables);
			boolean[] isLeftJoins = new boolean[allTables1.size()];
			Arrays.fill(isLeftJoins, true);
			sq = QueryConstructor.get(allTables1, isLeftJoins, crit);
		}
			
		// entity scoping code
		if(apiRequest != null){
			// FOR_CACHING is set before applyEntityScope runs, and only when a request is present
			// in APIContext.
			apiRequest.setTransientValue("FOR_CACHING",true);
		}
		applyEntityScope(sq);
		
		Field nameField = EntityFields.getFieldByName(entity, "name");
		// A dummy name column has no real table column to sort on, so in that case, or when the
		// entity has no name field, results stay unsorted.
		if(nameField != null && !nameField.isDummyColumn()){
			sq.addSortColumn(new SortColumn(Column.getColumn(nameField.getTableName(),nameField.getColumnName()), true));
		}
		return ResourcesUtil.getInstance().get(sq);
	}

}
