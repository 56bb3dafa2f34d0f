/*
 * Sends an authenticated GET with JSON Content-Type and Accept headers to the base URL plus uri,
 * records the status and returns the body. ChangeAccountHandler and ReplaceHandler reuse it for
 * lookups and search the returned text themselves.
 */
package com.wm.devops.handlers;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.wm.devops.OneOpsPlus;
import com.wm.devops.tools.IHandler;
import com.wm.devops.tools.Json;
import com.wm.devops.tools.Tools;

import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONException;

public class HttpGetHandler implements IHandler {
	private int status=-1;
	@Override
	public String handle(String uri, String json, String[] args) {
		WebResource webResource = OneOpsPlus.getClient().resource(OneOpsPlus.getBaseurl() + uri);

		// No query filters are set
		MultivaluedMap queryParams = new MultivaluedMapImpl();

		ClientResponse response = webResource.queryParams(queryParams).header(OneOpsPlus.getContentTypeHeader(), OneOpsPlus.getContentType())
				.accept(MediaType.APPLICATION_JSON).type(MediaType.APPLICATION_JSON).header(OneOpsPlus.getAuth(), OneOpsPlus.getAppkey())
				.get(ClientResponse.class);
		
		// Unlike the POST, PUT and DELETE handlers, no status turns the body into null here, so
		// error bodies also reach the caller.
		String jsonResponse = response.getEntity(String.class);		
		status=response.getStatus();
				
		if (status != 200 && status != 422) {
		}
		
		return jsonResponse;
	}

	@Override
	public void output(String json, List<String> formats) throws JSONException {
		Tools.debug("[Response]" + json);

		// Given field names select parts of the response through getFullFromJsonBase; an empty or
		// null list prints it whole.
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
