// Stand-in for the host's v3 API framework: the media entity's handler. A media call (through the
// request entry) serves the stored image its id names (a Media row: file name and content), under
// the field its "field" param names; a convenience operation it does not know is refused. Reached
// through a field of a parent (/parent/{id}/field/{media id}), it serves only the image that the
// parent's row holds in that field's column.
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class MediaHandler extends DefaultEntityHandler {
	public MediaHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		Field ref = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getRefField();
		if (ref != null && !ref.isDummyColumn()) {
			Entity parent = apiRequest.navigationInfo.getParentEntity();
			Object held = DBUtilities.getInstance().getResultObject(ref.getTableName(), new Criteria(Column.getColumn(ref.getTableName(), parent.getIdColumn()), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL), ref.getColumnName());
			if (held == null || !held.toString().equals(String.valueOf(apiRequest.entityId))) {
				throw new SDPAPIException(4007, "id");// No I18N
			}
		}
		String[] field = apiRequest.inputData.getParams().get("field");
		return (EntityBeanObject) super.convertToJSON(apiRequest, dobj).put("field", field == null ? JSONObject.NULL : field[0]);// No I18N
	}
}
