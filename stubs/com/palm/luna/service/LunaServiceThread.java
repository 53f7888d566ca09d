// Stand-in for the webOS service framework's base class of a Java service (the host; no registry serves it).
package com.palm.luna.service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LunaServiceThread {
	// Marks a method that the bus may call
	@Retention(RetentionPolicy.RUNTIME)
	public @interface PublicMethod {
	}
}
