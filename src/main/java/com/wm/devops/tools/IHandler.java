/*
 * Common interface of the handlers HandlerFactory builds from an operation name.
 */
package com.wm.devops.tools;

import java.util.List;

import org.json.JSONException;

public interface IHandler {

	public String handle(String uri,String json,String[] args);

	public void output(String json,List<String> formats) throws JSONException;

	public int getStatus();

}
