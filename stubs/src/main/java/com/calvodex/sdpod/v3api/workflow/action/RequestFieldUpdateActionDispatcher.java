// Stand-in for the host's workflow engine: the action that updates fields of a request.
package com.calvodex.sdpod.v3api.workflow.action;

import org.json.JSONException;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

public class RequestFieldUpdateActionDispatcher {
	protected WorkFlowExecutionIO workFlowExecutionIO;
	protected ActionDetail fieldUpdateActionDetail;

	public RequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		this.workFlowExecutionIO = workFlowExecutionIO;
		this.fieldUpdateActionDetail = actionDetail;
	}

	/** From a script's input: its "override" flag. */
	public RequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputJSONFromScript) throws JSONException {
		this(workFlowExecutionIO, new ActionDetail(inputJSONFromScript.optBoolean("override")));
	}

	/** The dispatcher the joining data names (workflow.request_field_update), else this one. */
	public static RequestFieldUpdateActionDispatcher getInstance(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) throws Exception {
		return ServiceDeskUtil.newJoinedInstance("workflow.request_field_update", new RequestFieldUpdateActionDispatcher(workFlowExecutionIO, actionDetail), workFlowExecutionIO, actionDetail);
	}

	/** Runs the action on the request: each field of its update through validateAndPreProcessJSONForField; the update to write. */
	public EntityBeanObject execute(EntityBeanObject existingEntityBeanObject, EntityBeanObject updateJSON) throws Exception {
		Entity entity = Entity.getByName("request");// No I18N
		EntityBeanObject finalEntityJSONToUpdate = new EntityBeanObject();
		for (String fieldName : JSONObject.getNames(updateJSON)) {
			EntityBeanObject updateJSONForField = validateAndPreProcessJSONForField(new EntityDOHolder(), entity, new Field(fieldName, null, null), updateJSON, finalEntityJSONToUpdate, existingEntityBeanObject);
			for (String key : updateJSONForField.keySet()) {
				finalEntityJSONToUpdate.put(key, updateJSONForField.get(key));
			}
		}
		return finalEntityJSONToUpdate;
	}

	/** No rule of its own: the field's update as it is. */
	protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField, EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {
		return updateJSONForField;
	}
}
