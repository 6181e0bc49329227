// Stand-in for the host's v3 API framework: the CI entity's validator. A CI made from a record
// of another module ("linked_instance": {"module", "id"}) refers to that record in the module's
// field, and takes the record's site when it names none.
package com.calvodex.sdpod.v3api.entity.validator;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

public class CIValidator extends EntityValidator {
	public CIValidator(Entity entity) {
		super(entity);
	}

	/** The CI's field that refers to a record of the module: the field of the module's name. */
	protected Field getRefField(SDModuleDetail moduleDetail) throws Exception {
		return EntityFields.getFieldByName(entity, moduleDetail.getName());
	}

	/** The site of the module's record (its SITEID), or null. */
	protected Long getSiteId(SDModuleDetail moduleDetail, Long linkedInstanceId) throws Exception {
		Entity module = Entity.getByName(moduleDetail.getName());
		return (Long) DBUtilities.getInstance().getResultObject(module.getTableName(), new Criteria(Column.getColumn(module.getTableName(), module.getIdColumn()), linkedInstanceId, QueryConstants.EQUAL), "SITEID");
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		JSONObject linked = newBean.optJSONObject("linked_instance");
		if (linked == null) {
			return;
		}
		SDModuleDetail module = new SDModuleDetail(linked.getString("module"));
		Long instanceId = linked.getLong("id");
		newBean.put(getRefField(module).getName(), new JSONObject().put("id", instanceId));
		Long siteId = newBean.has("site") ? null : getSiteId(module, instanceId);
		if (siteId != null) {
			newBean.put("site", new JSONObject().put("id", siteId));
		}
	}
}
