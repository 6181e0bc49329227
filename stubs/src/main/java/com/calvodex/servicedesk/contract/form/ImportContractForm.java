// Stand-in for the host's contract import form; the import's choices come as request parameters.
package com.calvodex.servicedesk.contract.form;

public class ImportContractForm {
}
