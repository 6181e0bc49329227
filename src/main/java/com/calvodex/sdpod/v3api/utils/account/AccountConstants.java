/*
 * Holds string keys for the account module: entity names, JSON field names, operation and role
 * names, and a map from account history operation names to lists of message keys. All values are
 * fixed when the class loads; the map is filled in a static block, and its subaccount entries are
 * added only if the product reports an SCP license at that moment.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AccountConstants {
    /**
     * ACCOUNT and ENTITY_ACCOUNT share the value "account", so a comparison against either matches
     * the same entity name, the literal the CMDB and data sync utilities also use.
     */
    public static final String ACCOUNT = "account";
    public static final String ADVISORY = "advisory";
    public static final String ENTITY_ACCOUNT = "account";
    public static final String ENTITY_ADVISORY = "account_advisory";
    public static final String ENTITY_ACCOUNT_PLURAL = "accounts";
    public static final String ENTITY_SUBACCOUNT = "subaccount";
    public static final String ENTITY_INDUSTRY = "industry";
    public static final String ENTITY_ACCOUNT_TEMPLATE = "account_template";
    public static final String ENTITY_ACCOUNT_MANAGER = "account_manager";

    /**
     * ID and FIELD_INDUSTRY_ID are both "id", and FIELD_NAME and FIELD_INDUSTRY_NAME are both
     * "name", so industry and account records are read with the same keys.
     */
    public static final String ID = "id";
    public static final String FIELD_NAME = "name";
    /**
     * STATUS here and FIELD_STATUS further down hold the same "status" value.
     */
    public static final String STATUS = "status";
    public static final String FIELD_CITY = "city";
    public static final String FIELD_COUNTRY = "country";
    public static final String FIELD_DOOR = "doornumber";
    public static final String FIELD_EMAIL = "emailid";
    public static final String FIELD_FAX = "fax";
    public static final String FIELD_PHONE = "landline";
    public static final String FIELD_POSTAL_CODE = "postalcode";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_STREET = "street";
    public static final String FIELD_WEB_URL = "weburl";

    public static final String FIELD_ACCOUNT_MANAGER = "account_manager";
    public static final String FIELD_HAS_ATTACHMENTS = "has_attachments";
    public static final String FIELD_ATTACHMENTS = "attachments";

    public static final String FIELD_INDUSTRY_ID = "id";
    public static final String FIELD_INDUSTRY_NAME = "name";

    //Advisory
    public static final String FIELD_ADVISORY_MESSAGE = "advisory_message";
    public static final String FIELD_ADVISORY_ENABLED = "advisory_enabled";
    public static final String FIELD_ADVISORY_SHOW_TO_REQUESTER = "show_to_requester";
    public static final String FIELD_ACCOUNT_UDF = "accountudf_fields";
    public static final String FIELD_CONF_FIELDS = "conf_fields";
    public static final String FIELD_INACTIVE = "inactive";
    public static final String FIELD_ACCOUNT_CI_FIELDS = "ci_accountci_fields";
    //attachments
    public static final String FIELD_HEAD_LOGO = "head_logo";
    /**
     * The login variants use a "log" prefix, e.g. FIELD_LOGIN_LOGO is "log_logo" rather than
     * "login_logo", so payload keys must come from these constants and not be rebuilt from the
     * constant names.
     */
    public static final String FIELD_LOGIN_LOGO = "log_logo";
    public static final String FIELD_HEAD_IMAGE = "head_image";
    public static final String FIELD_LOGIN_IMAGE = "log_image";
    /**
     * Same key the site transformer checks when it stores a blank creation time as "0".
     */
    public static final String FIELD_CREATED_TIME = "created_time";
    /**
     * Unlike created_time, this key has no underscores.
     */
    public static final String FIELD_LAST_UPDATED_TIME = "lastupdatedtime";
    public static final String FIELD_CIID = "ciid";
    public static final String FIELD_SITE = "site";
    //ACCOUNT
    public static final String FIELD_LOGIN_URL = "loginurl";
    public static final String FIELD_LOGIN_WEB_URL = "loginweburl";
    public static final String FIELD_SENDER_NAME = "sendername";
    public static final String FIELD_SUPPORT_MAIL_ADDRESS = "supportmailaddress";
    public static final String FIELD_DEFAULT_SITE = "default_site";
    public static final String FIELD_POINT_OF_CONTACT = "pointofcontact";
    public static final String FIELD_DC_MSP = "dcmsp";
    public static final String FIELD_ADVISORY = "advisory";
    public static final String FIELD_DOMAIN_NAME = "domain_name";
    public static final String FIELD_LANDMARK = "landmark";
    public static final String FIELD_DC_CUSTOMER = "dc_customer";

    public static final String FIELD_DESCRIPTION = "description";

    public static final String FIELD_LINKED_INSTANCE = "linked_instance";

    public static final String FIELD_LINKED_ENTITY = "linked_entity";

    public static final String FIELD_TOPIC_GROUP = "topic_groups";
    public static final String FIELD_TIMEZONE = "timezone";

    /**
     * These operation strings are not keys of HISTORY_OPERATIONS_I18N_MAP below.
     */
    public static final String OPERATION_GET_CONFFIELDS = "get_conffields";
    public static final String OPERATION_INFO = "info";
    public static final String COPY_TO_PORTAL = "copy_to_portal";

    /**
     * ROLE_VIEW_ACCOUNTS equals the "ViewAccounts" string the CMDB utility checks before showing a
     * linked account.
     */
    public static final String ROLE_VIEW_ACCOUNTS = "ViewAccounts";
    public static final String ROLE_CREATE_ACCOUNTS = "CreateAccounts";
    public static final String ROLE_MODIFY_ACCOUNTS = "ModifyAccounts";
    public static final String ROLE_DELETE_ACCOUNTS = "DeleteAccounts";
    public static final String ROLE_VIEW_ACCOUNT_INFO = "ViewAccountInfo";
    public static final String FIELD_ACCOUNT_DIFF ="account_diff";
    public static final String FIELD_ACCOUNT_DIFF_ADDED_ACCOUNTS ="added_accounts";
    public static final String FIELD_ACCOUNT_DIFF_REMOVED_ACCOUNTS ="removed_accounts";
    public static final String FIELD_IS_ACCOUNT_ASSOCIATED ="is_account_associated";
    public static final String FIELD_STATUS="status";

    public static final String FIELD_ARCHIVED_TIME = "archived_time";

    public static final String FIELD_IS_ACTIVE = "is_active";

    /**
     * Maps a history operation name to the message keys that describe it; each list holds one or
     * two keys. The final modifier fixes only the reference, and the HashMap itself stays
     * modifiable.
     */
    public static final Map<String, List<String>> HISTORY_OPERATIONS_I18N_MAP;
    static {
        HISTORY_OPERATIONS_I18N_MAP = new HashMap<>();
        // Account entries pair an action key with "sdp.msp.common.account", except archive,
        // mark_as_active and merge, which carry a single key.
        HISTORY_OPERATIONS_I18N_MAP.put("add", Arrays.asList("api.created.success", "sdp.msp.common.account"));
        HISTORY_OPERATIONS_I18N_MAP.put("edit", Arrays.asList("api.updated.success", "sdp.msp.common.account"));
        HISTORY_OPERATIONS_I18N_MAP.put("archive", Collections.singletonList("sdp.msp.admin.account.listview.archived"));
        HISTORY_OPERATIONS_I18N_MAP.put("mark_as_inactive", Arrays.asList("sdp.common.markedas.inactive","sdp.msp.common.account"));
        HISTORY_OPERATIONS_I18N_MAP.put("mark_as_active", Collections.singletonList("product.type.mark.active.success"));
        HISTORY_OPERATIONS_I18N_MAP.put("merge", Collections.singletonList("sdp.requests.history.merged"));

        // The license check runs once, during class initialization, so the seven subaccount
        // entries are present or absent for as long as the class stays loaded; a later license
        // change does not add or remove them.
        if (ServiceDeskUtil.isSCPLicense()){
            HISTORY_OPERATIONS_I18N_MAP.put("subaccount_add", Collections.singletonList("scp.account.subaccount.history.create"));
            HISTORY_OPERATIONS_I18N_MAP.put("subaccount_edit", Collections.singletonList("scp.account.subaccount.history.update"));
            HISTORY_OPERATIONS_I18N_MAP.put("subaccount_delete", Collections.singletonList("scp.account.subaccount.history.delete"));
            // Subaccount inactive and attachment entries use "scp.account.subaccount" as the
            // second key, as the account entries use "sdp.msp.common.account".
            HISTORY_OPERATIONS_I18N_MAP.put("subaccount_mark_as_inactive", Arrays.asList("sdp.common.markedas.inactive", "scp.account.subaccount"));
            HISTORY_OPERATIONS_I18N_MAP.put("subaccount_mark_as_active", Collections.singletonList("scp.account.subaccount.marked.active"));
            HISTORY_OPERATIONS_I18N_MAP.put("subaccount_attachment_add", Arrays.asList("common.attachment.added", "scp.account.subaccount"));
            HISTORY_OPERATIONS_I18N_MAP.put("subaccount_attachment_delete", Arrays.asList("common.attachment.deleted", "scp.account.subaccount"));
        }

        // Advisory, attachment and note entries are added regardless of license; HashMap.get
        // returns null for an operation name not put here.
        HISTORY_OPERATIONS_I18N_MAP.put("account_advisory_add", Collections.singletonList("sdp.msp.account.advisory.history.create"));
        HISTORY_OPERATIONS_I18N_MAP.put("account_advisory_edit", Collections.singletonList("sdp.msp.account.advisory.history.update"));
        HISTORY_OPERATIONS_I18N_MAP.put("account_advisory_delete", Collections.singletonList("sdp.msp.account.advisory.history.delete"));
        HISTORY_OPERATIONS_I18N_MAP.put("attachment_add", Arrays.asList("common.attachment.added", "sdp.msp.common.account"));
        HISTORY_OPERATIONS_I18N_MAP.put("attachment_delete", Arrays.asList("common.attachment.deleted", "sdp.msp.common.account"));

        // Note operations use the "account_note_" prefix and one message key each.
        HISTORY_OPERATIONS_I18N_MAP.put("account_note_add", Collections.singletonList("common.notescreated"));
        HISTORY_OPERATIONS_I18N_MAP.put("account_note_delete", Collections.singletonList("common.notesdeleted"));
        HISTORY_OPERATIONS_I18N_MAP.put("account_note_edit", Collections.singletonList("common.notesupdate"));

    }

}
