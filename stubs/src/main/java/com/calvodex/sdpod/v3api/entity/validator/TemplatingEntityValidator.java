// Stand-in for the host's v3 API framework: the validator of an entity that templates prefill,
// with no rules of its own.
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class TemplatingEntityValidator extends EntityValidator {
	public TemplatingEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		validateFields(oldBean, newBean);
	}

	/** Runs doCustomFieldValidation for each changed key that holds fields (ADD where the old bean had none). */
	public void validateFields(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Map<String, FieldDiff> diff = com.calvodex.sdpod.v3api.utils.EntityBeanUtil.getDiff(oldBean, newBean);
		for (Map.Entry<String, FieldDiff> change : diff.entrySet()) {
			Field field = com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(entity, change.getKey());
			if (field.isUDFFieldHolder()) {
				doCustomFieldValidation(field, change.getValue().getOldValue() == null ? EntityOperation.ADD : EntityOperation.UPDATE, diff, newBean);
			}
		}
	}

	/** Checks one field of the bean under the field operation; no rule of its own. */
	protected void doCustomFieldValidation(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException {
	}
}
