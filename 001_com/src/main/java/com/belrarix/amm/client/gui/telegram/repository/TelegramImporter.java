/*
 * Reads an XML file of saved telegrams and returns them as TelegramInfo entries, choosing how to
 * read it from the document's root element. A root equal to the name given to the constructor is
 * read through Settings into a Telegrams object. The root "applicationsettings" is read with XPath
 * from the older settings layout, and any other root yields an empty list. Parse and I/O failures
 * propagate to the caller, while XPath failures are logged and produce an empty list.
 */
package com.belrarix.amm.client.gui.telegram.repository;

import com.belrarix.amm.client.settings.Settings;
import com.belrarix.amm.common.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TelegramImporter {
	public static final String OLD_ROOT = "applicationsettings";
	public static final String OLD_TG_NAME = "name";
	public static final String OLD_TG_CONTENT = "content";
		
	private String xmlRoot;

	/**
	 * The root name is fixed for each instance and compared exactly with the file's root; a null
	 * or empty name is refused at once.
	 */
	public TelegramImporter(String xmlRoot) {
		if(Tools.isNullOrEmpty(xmlRoot)) {
			throw new IllegalArgumentException("The XML root must be specified!!");
		}
		this.xmlRoot = xmlRoot;
	}

	public List<TelegramInfo> parse(File file) throws FileNotFoundException, SAXException, IOException, ParserConfigurationException {
		List<TelegramInfo> res = new ArrayList<>();
		// Read xml, find root
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(file);
		
		// normalize merges adjacent text nodes, so each old-format element's value sits in the
		// single first child read in the loop below.
		doc.getDocumentElement().normalize();
		String rootName = doc.getDocumentElement().getTagName();
		
		// The constructor's root is tested first, so it takes precedence if it equals
		// "applicationsettings".
		if(xmlRoot.equals(rootName)) {
			// new telegram file
			res = parseNewTelegramFile(file, xmlRoot);
		} else if(OLD_ROOT.equals(rootName)) {
			res = parseOldAppSettingsFile(doc);
		} else {
			// An unknown root is not treated as an error: the empty list created above is
			// returned.
			System.out.println("Unknown xml root element: " + rootName);
		}
		
		return res;
	}

	private List<TelegramInfo> parseNewTelegramFile(File file, String xmlRoot) {
		System.out.println("Importing new telegram list file");
		List<TelegramInfo> res = new ArrayList<>();
		// On this path the file is read a second time through Settings, using its absolute path;
		// the DOM already parsed is not used.
		Settings s = new Settings(file.getAbsolutePath(), xmlRoot);
		Telegrams tgs = s.get(Telegrams.class);
		
		if(tgs != null) {
			res = tgs.getTelegrams();
		}
		
		return res;
	}
	
	private List<TelegramInfo> parseOldAppSettingsFile(Document doc) {
		System.out.println("Importing old user settings file");
		List<TelegramInfo> res = new ArrayList<>();
		
		XPath xPath =  XPathFactory.newInstance().newXPath();
		NodeList o;
		try {			
			// The query flattens the children of every stored telegram element into one node set,
			// in document order.
			o = (NodeList) xPath.evaluate("//applicationsettings/telegrams/com.belrarix.amm.client.swing.settings.Settings_-Telegram/*", doc, XPathConstants.NODESET);
			if(o == null || o.getLength() == 0) {
				System.out.println("No telegrams found in the file");
				return res;
			} 
		} catch (XPathExpressionException ex) {
			Logger.getLogger(TelegramImporter.class.getName()).log(Level.SEVERE, null, ex);
			return res;
		}

		Element n = (Element)o.item(0);
		String val;
		
		TelegramInfo t = null;
		
		// Nodes are paired by position: the first node of each pair creates a TelegramInfo, and
		// the second fills it and adds it to the result. Which field a node fills depends on its
		// element name, so name and content may come in either order. For children name "A",
		// content "00 11", name "B", content "22" the result is A then B. A trailing unpaired node
		// is never added, and the pairs shift if any telegram element has other than two children.
		for(int i = 0; i < o.getLength(); i++) {
			n = (Element)o.item(i);
			// Empty elements have no child node
			val = n.getFirstChild() == null ? null : n.getFirstChild().getNodeValue();
			
			boolean save = (t != null);
				
			if(t == null) {
				t = new TelegramInfo();
			}
			
			if(OLD_TG_CONTENT.equals(n.getNodeName())) {
				t.setTelegram(val);
			} else { // It's the name
				// Any element not named "content" is taken as the name; a null value becomes an
				// empty name in setName.
				t.setName(val);
			}
			
			if(save) {
				res.add(t);
				t = null;
			}
		}
		
		return res;
	}
	
	
}
