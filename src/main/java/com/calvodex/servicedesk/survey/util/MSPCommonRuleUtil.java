/*
 * Extends the rule criteria utility with account data for survey rules. createSelectQuery
 * left-joins each work order to its account mapping and account definition and selects all their
 * columns, so criteria on those tables can be evaluated. getRuleCrit maps a property code to the
 * column and value type to filter on, and getSelectValue names account and point-of-contact
 * criteria. getCritForPOC builds the point-of-contact condition from true/false values. One shared
 * instance is created on the first synchronized getInstance call.
 */
package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPCommonRuleUtil extends CommonRuleUtil {

    private static Logger logger = Logger.getLogger(MSPCommonRuleUtil.class.getName());
    private static MSPCommonRuleUtil mspCommonRuleUtil = null;

    public MSPCommonRuleUtil() {

    }

    public static synchronized MSPCommonRuleUtil getInstance() throws Exception {
        if (mspCommonRuleUtil == null) {
            mspCommonRuleUtil = new MSPCommonRuleUtil();
        }
        return mspCommonRuleUtil;
    }

    @Override
    public SelectQueryImpl createSelectQuery() throws Exception {
        SelectQueryImpl sql = super.createSelectQuery();

        String[] joinCol1 = {"WORKORDERID"};
        String[] joinCol2 = {"WORKORDERID"};
        String[] joinCol3 = {"ACCOUNTID"};
        // The left joins keep work orders that have no account; the account columns are then null.
        Join join1 = new Join("WorkOrder", "WorkOrderAccountMapping", joinCol1, joinCol2, Join.LEFT_JOIN);
        sql.addJoin(join1);

        String[] joinCol4 = {"ORG_ID"};
        Join join2 = new Join("WorkOrderAccountMapping", "AccountDefinition", joinCol3, joinCol4, Join.LEFT_JOIN);
        sql.addJoin(join2);

        sql.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
        sql.addSelectColumn(Column.getColumn("AccountDefinition", "*"));

        return sql;
    }

    @Override
    public String getSelectValue(Criteria crit) throws Exception {
        // Criteria are recognized by column name alone. ORG_ID becomes "account" and POCID becomes
        // "point_of_contact", which are the columns getRuleCrit maps for codes 32 and 200.
        String name = crit.getColumn().getColumnName();
        crit.getColumn().getTableAlias();
        if (name.equals("ORG_ID")) {
            return "account";
        }
        else if(name.equals("POCID")){
        	return "point_of_contact";
        }
        return super.getSelectValue(crit);
    }

    public void getCritValueJSONForMSP(String criteria, ArrayList arrVal, JSONArray valueJson) throws Exception {

    }

    /**
     * Returns {column, type} for a known property code, or null for any other code. Codes 202 and
     * 605 both resolve to WorkOrder_Product.PRODUCT_ID. Example: 600 gives
     * WorkOrderAccountMapping.ACCOUNTID with type "int".
     */
    public Object[] getRuleCrit(int prop) throws Exception {
        Column column = null;
        String type = "";
        Object[] critObjectArray = null;
        switch (prop) {
            case 32:
                column = Column.getColumn("AccountDefinition", "ORG_ID");
                type = "int";
                break;
            case 200:
                column = Column.getColumn("AccountDefinition", "POCID");
                type = "Boolean";
                    break;
            case 202:
                column = Column.getColumn("WorkOrder_Product", "PRODUCT_ID");
                type = "int";
                break;
            case 600:
                column = Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID");
                type = "int";
                break;
            case 601:
                column = Column.getColumn("AccountDefinition", "INDUSTRYID");
                type = "int";
                break;
            case 602:
                column = Column.getColumn("AccountDefinition", "TIMEZONEID");
                type = "int";
                break;
            case 603:
                column = Column.getColumn("WorkOrderAccountMapping", "SUBACCOUNTID");
                type = "int";
                break;
            case 605:
                column = Column.getColumn("WorkOrder_Product", "PRODUCT_ID");
                type = "int";
                break;
            case 606:
                column = Column.getColumn("AaaPostalAddress", "COUNTRY");
                type = "str";
                break;
        }

        // Every listed code sets both the column and the type, so only an unknown code yields null
        // here.
        if (column != null && !type.isEmpty()) {
            critObjectArray = new Object[2];
            critObjectArray[0] = column;
            critObjectArray[1] = type;
        }
        return critObjectArray;

    }

    public Criteria getCritForPOC(String criteriaValue,Column column) throws Exception {
    	Criteria c = null;
    	// Each comma-separated value adds one null test on the column: "true" adds EQUAL null and
    	// any other value adds NOT_EQUAL null. All tests are ORed together. Example: "true,false"
    	// gives column = null OR column != null. An empty string still yields one NOT_EQUAL term.
    	String[] values = criteriaValue.split(",");
    	for(int i=0;i<values.length;i++) {
    		if(values[i].equals("true")) {
    			if(c==null) {
    				c = new Criteria(column,null,QueryConstants.EQUAL,false);
    			}else {
    				c = c.or(new Criteria(column, null,QueryConstants.EQUAL,false));
    			}
    		}else {
    			if(c==null) {
    				c = new Criteria(column,null,QueryConstants.NOT_EQUAL,false);
    			}else {
    				c = c.or(new Criteria(column, null,QueryConstants.NOT_EQUAL,false));
    			}
    		}
    	}
    	return c;
    }
}
