/*
 * Prints the encoded bytes of the second argument instead of calling the API; with no second
 * argument, handle returns null and output prints only its debug line.
 */
package com.wm.devops.handlers;

import com.wm.devops.tools.IHandler;
import com.wm.devops.tools.Tools;

import java.util.List;

import org.json.JSONException;

public class EncodeHandler implements IHandler {

	@Override
	public String handle(String uri, String json, String[] args) {
		if(args==null || args.length<=1) return null;
		return Tools.encode(args[1].getBytes());
	}

	@Override
	public void output(String json, List<String> formats) throws JSONException {
		Tools.debug("[Response]" + json);
		if(json!=null) Tools.info(json);
	}

	@Override
	public int getStatus() {
		return 0;
	}

}
