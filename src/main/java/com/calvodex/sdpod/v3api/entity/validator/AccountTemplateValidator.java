/*
 * Normalizes pick-list UDF values in an account template bean before TemplateValidator runs its
 * own checks. The template handler supplies the key of the templated entity. Inside that nested
 * object, every udf_pick_ value in accountudf_fields is rewritten to a plain name string.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.TemplateHandler;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountTemplateValidator extends TemplateValidator {

	public AccountTemplateValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
		// Runs before the base validator so that it sees only name strings.
		handlePickListDefaultValues(newBean);
		super.validateAndPreProcess(oldBean, newBean);
	}

	private void handlePickListDefaultValues(EntityBeanObject newBean) throws Exception {
		Entity templateEntity = Entity.getByName(newBean.getEntityOrRelationName());
		TemplateHandler templateHandler = (TemplateHandler)templateEntity.getHandlerInstance();
		String templatingEntity = templateHandler.getEntityNameForTemplate();
		if(newBean.has(templatingEntity) && !newBean.isNull(templatingEntity)){
			JSONObject eob = newBean.getJSONObject(templatingEntity);
			if(eob!=null && eob!=JSONObject.NULL && eob.has("accountudf_fields") && !eob.isNull("accountudf_fields")){
				JSONObject udfObj = eob.getJSONObject("accountudf_fields");
				Set<String> keys = udfObj.keySet();
				for(String key : keys) {
					if(key.startsWith("udf_pick_")){
						Object pickVal = udfObj.get(key);
						String name = "";
						// Worked cases: {"name":"Gold"} and its JSON string form both give "Gold",
						// a plain "Gold" that is not JSON stays "Gold", and null or JSON null
						// becomes "". An object without name throws from getString, but that
						// string form falls back to the raw text.
						if(pickVal!=null && pickVal!=JSONObject.NULL) {
							if (pickVal instanceof JSONObject) {
								JSONObject pickObj = (JSONObject) pickVal;
								name = pickObj.getString("name");
							} else {
								// pick list data needs to be sent as name(string)
								try {
									JSONObject pickObj = new JSONObject(pickVal.toString());
									name = pickObj.getString("name");
								} catch (JSONException e) {
									name = pickVal.toString();
								}
							}
						}
						udfObj.put(key, name);
					}
				}
				// Puts back the same object that was modified in place.
				eob.put("accountudf_fields", udfObj);
			}
		}
	}
}
