/*
 * Extends the survey handler so that creating and editing a survey both strip account mappings
 * from the built data object when the survey applies to all accounts. Both convertToDO and
 * updateDOForEdit let the parent fill the data object first and then run the same cleanup, so the
 * mapping rows it added are removed before anything is saved.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPSurveyMainHandler extends SurveyMainHandler {

    private static Logger logger = Logger.getLogger(MSPSurveyMainHandler.class.getName());

    public MSPSurveyMainHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        handleSurveyAccMapping(apiRequest, dobj);
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        handleSurveyAccMapping(apiRequest, dobj);
    }

    private void handleSurveyAccMapping(APIRequest apiRequest, DataObject dobj) throws Exception {
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        if (inputData != null && inputData.has("survey_main")) {
            JSONObject surveyData = inputData.getJSONObject("survey_main");
            // A missing all_accounts flag counts as true, so a payload that omits it also clears
            // the mappings.
            boolean isAllAcc = surveyData.optBoolean("all_accounts", true);
            if (isAllAcc && dobj.containsTable("SurveyAccMapping")) {
                // The cast picks the Criteria overload for the null argument. The delete must
                // follow the super call, because the rows exist only once the parent has built
                // them.
                dobj.deleteRows("SurveyAccMapping", (Criteria) null);
            }
        }
    }

}
