/*
 * Reads an XML diagnostics export into an object tree rooted at this class, using XStream.
 * importFile first rejects paths that are not regular files ending in .xml. It then registers
 * aliases and implicit collections through the setupXstream chain, limits which types XStream may
 * create, and parses the file. Every failure is logged and returned as null rather than thrown, so
 * callers must null-check the result.
 */
package com.belrarix.amm.client.telegram.echelon;

import com.belrarix.amm.client.telegram.DummyPlaceholder;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NdtDiagnosticsExport {
	
	private static Logger log = LoggerFactory.getLogger(NdtDiagnosticsExport.class);
	
	/**
	 * XStream fills these fields from the matching XML elements; the class has no setters.
	 */
	private DummyPlaceholder Context;
	private DummyPlaceholder Constants;
	private NdtTreeNode TreeNode;
	
	public DummyPlaceholder getContext() {
		return Context;
	}
	
	public DummyPlaceholder getConstants() {
		return Constants;
	}
	
	public NdtTreeNode getTreeNode() {
		return TreeNode;
	}

	/**
	 * Returns null for a wrong extension, a missing file, or XML that XStream cannot map; for
	 * example, report.XML is rejected because endsWith is case-sensitive.
	 */
	public static NdtDiagnosticsExport importFile(File exportFile) {
		if (!exportFile.isFile() || !exportFile.getName().endsWith(".xml")) {
			log.warn("Invalid NDT Diagnostics Export XML File: {}", exportFile.getPath());
			return null;
		}
		
		log.debug("Setting up Xstream for importing NDT Diagnostics Export XML File");
		XStream xstream = new XStream();
		NdtDiagnosticsExport.setupXstream(xstream);
		// NONE clears every permission first, so the lines that follow are the full set of types
		// XStream may create; leaving a class of the tree off this list makes fromXML throw an
		// XStreamException, which is caught below.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypes(new Class[] {
				String.class,
				NdtDiagnosticsExport.class,
				NdtTreeNode.class,
				NdtTreeNodes.class,
				NdtTreeNodeResult.class,
				NdtMepData.class,
				InnerMepData.class,
				XmlDataList.class,
				DummyPlaceholder.class
		});
		
		log.debug("Importing NDT Diagnostics Export XML File: {}", exportFile.getPath());
		NdtDiagnosticsExport ndtDiagnosticsExport = null;
		
		FileReader reader = null;
		try {
			reader = new FileReader(exportFile);
			ndtDiagnosticsExport = (NdtDiagnosticsExport)xstream.fromXML(reader);
		} catch (FileNotFoundException e) {
			log.error("XML file not found: ", e);
		}
		catch (XStreamException ex) {
			log.error("Failed importing XML file: ", ex);
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				log.error("Failed closing XML file: ", ex);
			}
		}
		
		if (ndtDiagnosticsExport != null) {
			log.debug("NDT Diagnostics Export XML File successfully imported: {}", exportFile.getPath());
		} else {
			log.warn("Failed to import NDT Diagnostics Export XML File: {}", exportFile.getPath());
		}
		
		return ndtDiagnosticsExport;
	}
	
	public static void setupXstream(XStream xstream) {
		if (xstream == null) {
			log.error("Cannot setup null xstream");
			return;
		}

		log.debug("Setting up XStream for NdtDiagnosticsExport");
		xstream.autodetectAnnotations(true);
		// Maps the root element NESDiagnosticsExport to this class; without the alias XStream
		// would expect the fully qualified class name.
		xstream.alias("NESDiagnosticsExport", NdtDiagnosticsExport.class);
		
		DummyPlaceholder.setupXstream(xstream);
		NdtTreeNode.setupXstream(xstream);
	}
}
