/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): an object of the graph,
 * a map of properties. Factory.create gives an interface's getters and setters over that map, a
 * getter getFooBar reading the property "foo_bar".
 */
package com.facebook.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public interface GraphObject {

	/**
	 * Only getProperty and setProperty are declared, though the SDK's GraphObject also has asMap,
	 * cast, getInnerJSONObject and removeProperty.
	 */
	Object getProperty(String propertyName);

	void setProperty(String propertyName, Object propertyValue);

	final class Factory {

		public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
			// Properties live in a HashMap, where the SDK's graph objects wrap a JSONObject.
			final Map<String, Object> properties = new HashMap<String, Object>();
			InvocationHandler handler = new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					String name = method.getName();
					if (name.equals("getProperty")) {
						return properties.get((String) args[0]);
					} else if (name.equals("setProperty")) {
						properties.put((String) args[0], args[1]);
						return null;
					} else if (name.equals("toString")) {
						return properties.toString();
					} else if (name.equals("hashCode")) {
						return System.identityHashCode(proxy);
					} else if (name.equals("equals")) {
						return proxy == args[0];
					} else if (name.startsWith("get") && args == null) {
						return properties.get(propertyName(name));
					} else if (name.startsWith("set") && args != null && args.length == 1) {
						properties.put(propertyName(name), args[0]);
						return null;
					}
					throw new UnsupportedOperationException(name);
				}
			};
			return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
					new Class<?>[] { graphObjectClass }, handler));
		}

		private static String propertyName(String accessorName) {
			String camel = accessorName.substring(3);
			StringBuilder name = new StringBuilder();
			for (int i = 0; i < camel.length(); i++) {
				char c = camel.charAt(i);
				if (Character.isUpperCase(c) && i > 0) {
					name.append('_');
				}
				name.append(Character.toLowerCase(c));
			}
			return name.toString();
		}
	}
}
