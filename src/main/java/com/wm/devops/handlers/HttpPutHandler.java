/*
 * Sends the given JSON body by authenticated PUT to the base URL plus uri and records the status.
 * ChangeAccountHandler uses it for the organization switch, and ReplaceHandler uses it for the
 * state change.
 */
package com.wm.devops.handlers;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.wm.devops.OneOpsPlus;
import com.wm.devops.tools.IHandler;
import com.wm.devops.tools.Json;
import com.wm.devops.tools.Tools;

import java.util.List;

import javax.ws.rs.core.MediaType;

import org.json.JSONException;

public class HttpPutHandler implements IHandler {
	private int status = -1;

	@Override
	public String handle(String uri, String json, String[] args) {
		String jsonResponse = null;
		WebResource webResource = OneOpsPlus.getClient().resource(OneOpsPlus.getBaseurl() + uri);		
		ClientResponse response = webResource.accept(MediaType.APPLICATION_JSON)
				.type(MediaType.APPLICATION_JSON)
				.header(OneOpsPlus.getAuth(), OneOpsPlus.getAppkey())
				.put(ClientResponse.class, json);

			jsonResponse = response.getEntity(String.class);
			status = response.getStatus();
			Tools.debug("status="+status);
			// Only statuses 200 and 422 return the body; any other status gives null, and 500 also
			// prints a stop message on standard error.
			if (status != 200 && status != 422) {
				if(status==500){
					System.err.println("500 ERROR, Stop!");
					jsonResponse=null;
				}else{
					jsonResponse=null;
				}			
			}

		return jsonResponse;
	}

	@Override
	public void output(String json, List<String> formats) throws JSONException {
		Tools.debug("[Response]" + json);
		// Given field names select parts of the response through getFullFromJsonBase; otherwise
		// the whole response is printed.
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
