package com.belrarix.amm.client.scripting;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * Reads and writes the texts of a sequence file's steps (telegram text, receive filters, messages,
 * component arguments) exactly as they are, line breaks and spaces included.
 */
public class StepTextConverter extends AbstractSingleValueConverter {

	@Override
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == String.class;
	}

	@Override
	public Object fromString(String text) {
		return text;
	}
}
