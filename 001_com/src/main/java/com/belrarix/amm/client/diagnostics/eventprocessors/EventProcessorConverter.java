/*
 * Converts event processor classes to and from short text for XStream. Classes in this package are
 * written by simple name, e.g. LossMonitor, and a name without a dot is read back by prefixing
 * this package; a dotted name is loaded as given. Null, empty or unknown names read back as null.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.thoughtworks.xstream.converters.SingleValueConverter;

public class EventProcessorConverter implements SingleValueConverter {
	
	private String packageText = ((Object)this).getClass().getPackage().getName() + ".";
	
	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		return type.equals(Class.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public String toString(Object o) {
		Class<? extends IMonitorEventProcessor> processor = (Class<? extends IMonitorEventProcessor>) o;
		String name = processor.getCanonicalName();
		return name.replaceAll(packageText, ""); // Remove package name of this package
	}

	@Override
	public Object fromString(String string) {
		if ((null == string) || (string.isEmpty())) {
			return null;
		}		
		
		if (!string.contains(".")) {
			string = packageText + string;
		}
		
		try {
			return ClassLoader.getSystemClassLoader().loadClass(string);
		} catch (ClassNotFoundException ex) {
			return null;
		}

	}

}
