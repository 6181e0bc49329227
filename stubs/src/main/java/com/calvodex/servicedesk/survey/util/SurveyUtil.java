// Stand-in for the host's survey utilities: the message texts and core utilities they use.
package com.calvodex.servicedesk.survey.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class SurveyUtil {
	protected SDResourceBundle bnd = SDResourceBundle.getInstance();
	protected ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();

	protected SurveyUtil() throws Exception {
	}
}
