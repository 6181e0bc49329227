// Stand-in for the host's web actions: a submitted form; its values are read through its getters.
package com.calvodex.servicedesk.mvc;

public class ActionForm {
}
