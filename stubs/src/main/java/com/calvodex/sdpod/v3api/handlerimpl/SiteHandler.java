// Stand-in for the host's handler of sites: the plain handler's store work (a site's row says
// whether it is deleted), with the site's account (AccountSiteMapping) and its settings
// ("settings": {SETTING: {"mode", "site"}}, SiteConfigSettings rows; the site a setting refers
// to is the named one in "refer" mode, else the site itself). A site always holds its
// technicians setting: one added without it keeps its own ("own" mode), and an UPDATE's settings
// replace only the settings it names.
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Iterator;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class SiteHandler extends DefaultEntityHandler {
	public SiteHandler(Entity entity) {
		super(entity);
	}

	/** The stored settings that the new bean's settings do not name stay. */
	@Override
	protected void validate(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		JSONObject settings = newBean.optJSONObject("settings");// No I18N
		JSONObject stored = oldBean == null ? null : oldBean.optJSONObject("settings");// No I18N
		if (settings != null && stored != null) {
			for (String setting : stored.keySet()) {
				if (!settings.has(setting)) {
					settings.put(setting, stored.get(setting));
				}
			}
		}
		super.validate(apiRequest, oldBean, newBean);
	}

	/** The rows of the account and of each setting the input names, in place of the stored ones. */
	@Override
	protected void addRowsBeside(APIRequest apiRequest, DataObject dobj, Long siteId) throws Exception {
		JSONObject site = apiRequest.inputData.getInputJSON().getJSONObject(entity.getName());
		Long accountId = EntityBeanObject.getRefId(site, "account");// No I18N
		if (accountId != null) {
			DataAccessUtil.getInstance().delete(siteCriteria("AccountSiteMapping", siteId));// No I18N
			dobj.addRow(siteRow("AccountSiteMapping", siteId, "ACCOUNTID", accountId));// No I18N
		}
		JSONObject settings = site.optJSONObject("settings");// No I18N
		if (apiRequest.entityId == null) {
			settings = settings == null ? new JSONObject() : settings;
			if (!settings.has("technicians")) {// No I18N
				settings.put("technicians", new JSONObject().put("mode", "own"));// No I18N
			}
		}
		for (String setting : settings == null ? new java.util.HashSet<String>() : settings.keySet()) {
			JSONObject value = settings.getJSONObject(setting);
			DataAccessUtil.getInstance().delete(siteCriteria("SiteConfigSettings", siteId).and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTING"), setting, QueryConstants.EQUAL)));// No I18N
			Row row = siteRow("SiteConfigSettings", siteId, "SETTING", setting);// No I18N
			row.set("MODE", value.optString("mode", null));// No I18N
			row.set("REFERSITEID", "refer".equals(value.optString("mode")) ? EntityBeanObject.getRefId(value, "site") : siteId);// No I18N
			dobj.addRow(row);
		}
	}

	private static Row siteRow(String table, Long siteId, String column, Object value) {
		Row row = new Row(table);
		row.set("SITEID", siteId);
		row.set(column, value);
		return row;
	}

	private static Criteria siteCriteria(String table, Long siteId) {
		return new Criteria(Column.getColumn(table, "SITEID"), siteId, QueryConstants.EQUAL);// No I18N
	}

	/** The bean of the site's row, with its account and settings. */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		Object accountId = DBUtilities.getInstance().getResultObject("AccountSiteMapping", siteCriteria("AccountSiteMapping", bean.getId()), "ACCOUNTID");// No I18N
		bean.putOpt("account", accountId == null ? null : new JSONObject().put("id", accountId));// No I18N
		JSONObject settings = new JSONObject();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("SiteConfigSettings", siteCriteria("SiteConfigSettings", bean.getId())).getRows("SiteConfigSettings");// No I18N
		while (rows.hasNext()) {
			Row row = rows.next();
			Object referSite = row.get("REFERSITEID");// No I18N
			settings.put(row.getString("SETTING"), new JSONObject().put("mode", row.get("MODE")).put("site", referSite == null ? JSONObject.NULL : new JSONObject().put("id", referSite)));// No I18N
		}
		return (EntityBeanObject) bean.put("settings", settings);// No I18N
	}
}
