/*
 * Replaces one component instance and redeploys its environment through a fixed chain of calls:
 * find the instance id, PUT its state to replace, commit, read the latest release id, and POST a
 * deployment of that release. Arguments 1 to 5 name the organization, assembly, environment,
 * platform and component, and fill the tokens of the path templates. Each step reuses one of three
 * HTTP handlers, and a missing instance id, a replace status other than 200 or a missing release
 * id ends the chain with null.
 */
package com.wm.devops.handlers;

import com.wm.devops.tools.IHandler;
import com.wm.devops.tools.Json;
import com.wm.devops.tools.Tools;

import java.util.List;

import org.json.JSONException;

public class ReplaceHandler implements IHandler {
	/**
	 * Only REPLACE carries <:INSTANCE_ID>; the other templates name the environment or the
	 * component's instance list.
	 */
	final static String GETINSTANCE="/<:ORGANIZATION-NAME>/assemblies/<:ASSEMBLY-NAME>/operations/environments/<:ENV_NAME>/platforms/<:PLATFORM-NAME>/components/<:COMPONENT-NAME>/instances";
	final static String REPLACE="/<:ORGANIZATION-NAME>/assemblies/<:ASSEMBLY-NAME>/operations/environments/<:ENV_NAME>/platforms/<:PLATFORM-NAME>/components/<:COMPONENT-NAME>/instances/<:INSTANCE_ID>/state";
	final static String FORCEPULL="";
	final static String COMMITDEPLOY="/<:ORGANIZATION-NAME>/assemblies/<:ASSEMBLY-NAME>/transition/environments/<:ENV_NAME>/commit";
	final static String LATEST="/<:ORGANIZATION-NAME>/assemblies/<:ASSEMBLY-NAME>/transition/environments/<:ENV_NAME>/releases/bom";
	final static String DEPLOY="/<:ORGANIZATION-NAME>/assemblies/<:ASSEMBLY-NAME>/transition/environments/<:ENV_NAME>/deployments/";
	
	/**
	 * Holds the status of the latest recorded step; it stays -1 when no instance is found.
	 */
	private int status = -1;
	HttpGetHandler httpGetHandler=new HttpGetHandler();
	HttpPutHandler httpPutHandler=new HttpPutHandler();
	HttpPostHandler httpPostHandler=new HttpPostHandler();
	@Override
	public String handle(String uri, String json, String[] args) {
		// args needs at least six entries; with fewer, ArrayIndexOutOfBoundsException is thrown
		// here before any request.
		String org=args[1];
		String assembly=args[2];
		String env=args[3];
		String platform=args[4];
		String component=args[5];	

		//Get InstanceID
		String url=getURI(org,assembly,env,platform,component, null, GETINSTANCE);
		String instanceId=getInstanceId(url);
		Tools.debug("instanceId>>>"+instanceId);
		// With no instance found, nothing is replaced, committed or deployed.
		if (instanceId == null) {
			return null;
		}
		//replace
		url=getURI(org,assembly,env,platform,component, instanceId, REPLACE);
		Tools.debug("Replace>>>"+url);
		// A failed replace keeps its status in the field and stops before commit and deploy. The
		// field normally ends with the status of the final deploy POST.
		this.status=replace(url);
		Tools.debug("replace>>>"+this.status);
		if (this.status != 200) {
			return null;
		}
		//commit and deploy
		url=getURI(org,assembly,env,platform,component, instanceId, COMMITDEPLOY);
		Tools.debug("commitDeploy>>>"+url);
		// The chain goes on to the release lookup whatever the commit status is, so if that lookup
		// fails, status keeps the commit's value.
		this.status=commitDeploy(url);
		Tools.debug("commitDeploy>>>"+this.status);
		
		//Get Latest ReleaseID
		url=getURI(org,assembly,env,platform,component, instanceId, LATEST);
		Tools.debug("getLatestReleaseId>>>"+url);
		String releaseID=getLatestReleaseId(url);
		Tools.debug("getLatestReleaseId:releaseID>>>"+releaseID);
		if (releaseID == null) {
			return null;
		}
		//finally do deploy
		url=getURI(org,assembly,env,platform,component, instanceId, DEPLOY);
		Tools.debug("doDeploy>>>"+url);
		json=doDeploy(url,releaseID,org,assembly,env);
		Tools.debug("doDeploy:status>>>"+json);
		return json;
	}

	/**
	 * Takes the first "ciId" in the response text. The +6 skips ciId":, so "ciId":123, gives
	 * "123". Errors are logged, not thrown, and give null.
	 */
	private String getInstanceId(String uri) {
		String instanceId = null;
		try {
			String json=httpGetHandler.handle(uri, null, null);			
			int fromIndex=json.indexOf("ciId");		
			if (fromIndex < 0) {
				throw new IllegalStateException("No instance found at " + uri);
			}
			instanceId=json.substring(fromIndex+6, json.indexOf(",",fromIndex));
		}catch(Exception e) {
			Tools.error("Get instanceID failed!");
			Tools.error(e.getMessage());
		}
		return instanceId;
	}

	/**
	 * Sends {"state":"replace"} by PUT and returns the PUT handler's status; a thrown error is
	 * logged, and -1 comes back if no response was read.
	 */
	private int replace(String uri) {
		try {
			String sendJson="{\"state\":\"replace\"}";
			String json=httpPutHandler.handle(uri, sendJson, null);
			Tools.debug("Replace>>>"+json);
		}catch(Exception e) {
			Tools.error("Replace failed!");
			Tools.error(e.getMessage());
		}
		return httpPutHandler.getStatus();
	}
	
	private int forcePull(String uri) {
		try {
			String json=httpGetHandler.handle(uri, null, null);
			Tools.debug("commitDeploy>>>"+json);
		}catch(Exception e) {
			Tools.error("Force pull failed!");
			Tools.error(e.getMessage());
		}
		return httpGetHandler.getStatus();
	}
	
	/**
	 * Posts an empty object to the commit path and returns the POST status, logging errors instead
	 * of throwing.
	 */
	private int commitDeploy(String uri) {
		try {
			String json=httpPostHandler.handle(uri, "{}", null);
			Tools.debug("commitDeploy>>>"+json);
		}catch(Exception e) {
			Tools.error("Commit and deploy failed!");
			Tools.error(e.getMessage());
		}
		return httpPostHandler.getStatus();
	}
	
	/**
	 * The +11 skips releaseId":, so "releaseId":456, gives "456". Errors are logged and give null.
	 */
	private String getLatestReleaseId(String uri) {
		String json=null;
		try {
			json=httpGetHandler.handle(uri, null, null);
			Tools.debug("[getLatestReleaseId]"+json);	
			int fromIndex=json.indexOf("releaseId");
			if (fromIndex < 0) {
				throw new IllegalStateException("No release found at " + uri);
			}
			json=json.substring(fromIndex+11, json.indexOf(",",fromIndex));
		}catch(Exception e) {
			Tools.error("Get lastest release id failed!");
			Tools.error(e.getMessage());
			json=null;
		}
		return json;
	}

	/**
	 * Builds the deployment body from the release and the environment's bom path: release 456 for
	 * org acme, assembly shop, env prod gives
	 * {"cms_deployment":{"releaseId":"456","nsPath":"/acme/shop/prod/bom"}}. The returned POST
	 * response is null for a status other than 200 or 422.
	 */
	private String doDeploy(String uri,String releaseID, String org,String assembly,String env) {
		String json=null;
		try {
			json="{\"cms_deployment\":{\"releaseId\":\""+releaseID+"\",\"nsPath\":\"/"+org+"/"+assembly+"/"+env+"/bom\"}}";
			Tools.debug("JSON"+json);
			json=httpPostHandler.handle(uri, json, null);
			this.status=httpPostHandler.getStatus();
		}catch(Exception e) {
			Tools.error("Finally step deploy failed!");
			Tools.error(e.getMessage());
		}
		return json;
	}
	
	/**
	 * replaceAll treats each value as a regex replacement, so $ and \ in a value have special
	 * meaning. A null instance works only for templates without <:INSTANCE_ID>, because the
	 * replacement is read only when its token matches.
	 */
	private String getURI(String org,String assembly,String env,String platform,String component,String instance, String uri) {
		return uri.replaceAll("<:ORGANIZATION-NAME>", org).replaceAll("<:ASSEMBLY-NAME>", assembly)
				.replaceAll("<:ENV_NAME>", env)
				.replaceAll("<:PLATFORM-NAME>", platform)
				.replaceAll("<:COMPONENT-NAME>", component)
				.replaceAll("<:INSTANCE_ID>", instance);
	}
	
	@Override
	public void output(String json, List<String> formats) throws JSONException {
		Tools.debug("[Response]"+status);
		Tools.debug("[Response]" + json);
		// A step that failed gives no body, and only its status is printed.
		if (json != null && formats != null && formats.size() > 0) {
			Json.getFullFromJsonBase(json, formats);
		} else if (json != null) {
			Json.getFullFromJson(json);
		}
		// The status is printed even when there is no body, so a stopped chain still shows the
		// step that failed.
		Tools.info("[Status]"+status);
	}

	@Override
	public int getStatus() {
		return status;
	}

}
