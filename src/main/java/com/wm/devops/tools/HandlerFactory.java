/*
 * Maps an operation name, compared case-insensitively, to a new handler instance. replace_compute
 * and replace_vip both give a ReplaceHandler, and unknown names give null.
 */
package com.wm.devops.tools;

import com.wm.devops.handlers.ChangeAccountHandler;
import com.wm.devops.handlers.EncodeHandler;
import com.wm.devops.handlers.HttpDeleteHandler;
import com.wm.devops.handlers.HttpGetHandler;
import com.wm.devops.handlers.HttpPostHandler;
import com.wm.devops.handlers.HttpPutHandler;
import com.wm.devops.handlers.ReplaceHandler;

public class HandlerFactory {

	/**
	 * Holds only the handler built by the latest call; each call overwrites it.
	 */
	private static IHandler handler = null;

	/**
	 * httpMethod must not be null, because equalsIgnoreCase is called on it.
	 */
	public static IHandler getHandler(String httpMethod) {

		Tools.debug("[HandlerFactory:httpMethod]" + httpMethod);
		// An unknown httpMethod gives null, not the handler of an earlier call.
		handler = null;

		if (httpMethod.equalsIgnoreCase("get")) {
			handler = new HttpGetHandler();
		} else if (httpMethod.equalsIgnoreCase("post")) {
			handler = new HttpPostHandler();
		} else if (httpMethod.equalsIgnoreCase("put")) {
			handler = new HttpPutHandler();
		} else if (httpMethod.equalsIgnoreCase("delete")) {
			handler = new HttpDeleteHandler();
		} else if (httpMethod.equalsIgnoreCase("replace_compute")) {
			handler = new ReplaceHandler();
		} else if (httpMethod.equalsIgnoreCase("replace_vip")) {
			handler = new ReplaceHandler();
		} else if (httpMethod.equalsIgnoreCase("encode")) {
			handler = new EncodeHandler();
		} else if (httpMethod.equalsIgnoreCase("change_org")) {
			handler = new ChangeAccountHandler();
		}

		return handler;
	}

	public static void main(String[] args) {
	}

}
