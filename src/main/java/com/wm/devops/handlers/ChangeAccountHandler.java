/*
 * Switches the account's organization by name: the second argument is resolved to an org id from
 * the organization list, and {"org_id":"<id>"} is sent by PUT to the uri. Without a second
 * argument no request is made and the incoming body is returned. status is never assigned, so
 * getStatus gives -1.
 */
package com.wm.devops.handlers;

import com.wm.devops.tools.IHandler;
import com.wm.devops.tools.Json;
import com.wm.devops.tools.Tools;

import java.util.List;

import org.json.JSONException;

public class ChangeAccountHandler implements IHandler {
	private static final String URL="/account/organizations";
	private int status = -1;
	HttpGetHandler httpGetHandler=new HttpGetHandler();
	HttpPutHandler httpPutHandler=new HttpPutHandler();
	@Override
	public String handle(String uri, String json, String[] args) {
		if(args.length>1) {
			String orgid=getOrgID(args[1]);
			Tools.debug("[Get orgid]"+orgid);
			json="{\"org_id\":\""+orgid+"\"}";	
			json=httpPutHandler.handle(uri, json, args);
		} 
		return json;
	}
	
	/**
	 * Finds name":"<orgName> in the list text, then the last id": before it, and returns what
	 * follows up to the next comma: ..."id":12,"name":"acme"... gives "12".
	 */
	private String getOrgID(String orgName) {
		String json=httpGetHandler.handle(URL, null, null);
		Tools.debug("getOrgID>>>" + json);
		int fromIndex=json.indexOf("name\":\""+orgName);		
		fromIndex=json.substring(0,fromIndex).lastIndexOf("id\":");
		Tools.debug("getOrgID:fromIndex>>>"+fromIndex);
		return json.substring(fromIndex+4, json.indexOf(",",fromIndex));
	}

	@Override
	public void output(String json, List<String> formats) throws JSONException {
		Tools.debug("[Response]" + json);
		if (formats != null && formats.size() > 0) {
			Json.getFullFromJsonBase(json, formats);
		} else {
			Json.getFullFromJson(json);
		}

	}

	@Override
	public int getStatus() {
		return status;
	}

}
