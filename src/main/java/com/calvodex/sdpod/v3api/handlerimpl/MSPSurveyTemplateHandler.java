/*
 * Does for survey templates what the main survey handler does for surveys, but only on creation.
 * After the parent builds the data object, SurveyTempAccMapping rows are dropped when the
 * survey_template input applies to all accounts. Edits are not overridden, so updating a template
 * keeps whatever mappings the parent produces.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPSurveyTemplateHandler extends SurveyTemplateHandler {

    private static Logger logger = Logger.getLogger(MSPSurveyTemplateHandler.class.getName());

    public MSPSurveyTemplateHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        handleSurveyAccMapping(apiRequest, dobj);
        return dobj;
    }

    private void handleSurveyAccMapping(APIRequest apiRequest, DataObject dobj) throws Exception {
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        if (inputData != null && inputData.has("survey_template")) {
            JSONObject surveyData = inputData.getJSONObject("survey_template");
            // An absent all_accounts defaults to true, so a template payload without it is treated
            // as all-accounts.
            boolean isAllAcc = surveyData.optBoolean("all_accounts", true);
            if (isAllAcc && dobj.containsTable("SurveyTempAccMapping")) {
                dobj.deleteRows("SurveyTempAccMapping", (Criteria) null);
            }
        }
    }

}
