/*
 * An XStream converter that handles only the DummyPlaceholder type once setupXstream has
 * registered it. Reading a node mapped to this type returns a new empty DummyPlaceholder without
 * reading the node's content. Writing one only logs an error.
 */
package com.belrarix.amm.client.telegram;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyPlaceholder implements Converter {
  private static Logger log = LoggerFactory.getLogger(DummyPlaceholder.class);

  public static void setupXstream(XStream xstream) {
    if (xstream == null) {
      log.error("Cannot setup null xstream");
      return;
    }
    log.debug("Setting up XStream for DummyPlaceholder");
    xstream.registerConverter(new DummyPlaceholder());

  }

  @Override
  public boolean canConvert(Class type) {
    // An exact class match, so subclasses of DummyPlaceholder are not handled by this converter.
    return type.equals(DummyPlaceholder.class);
  }

  @Override
  public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext mc) {
    // Nothing is written to the writer here.
    log.error("It is not intended to use the DummyPlaceholder for exporting XML");
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext uc) {
    DummyPlaceholder placeholder = new DummyPlaceholder();
    log.debug("Inserting dummy placeholder instead of node: {}", reader.getNodeName() );
    return placeholder;
  }
    
}
