// Stand-in for the webOS bus and its luna-send client (the host; no registry serves it):
// LunaSend SERVICE-CLASS METHOD 'JSON' creates the service, calls its public method of that name
// with the payload, and leaves the replies to the service's own threads.
package com.palm.luna.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LunaSend {
	public static void main(String[] args) throws Exception {
		Object service = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		call(service, args[1], new ServiceMessage(args[2]));
	}

	public static void call(Object service, String method, ServiceMessage msg) throws Exception {
		Method m = service.getClass().getMethod(method, ServiceMessage.class);
		if (!m.isAnnotationPresent(LunaServiceThread.PublicMethod.class))
			throw new NoSuchMethodException(method + " is not a public method of the service");
		try {
			m.invoke(service, msg);
		} catch (InvocationTargetException e) {
			msg.respondError("-1", e.getCause().toString());
		}
	}
}
