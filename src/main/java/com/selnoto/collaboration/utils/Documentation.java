/*
 * Reads descriptive text out of XML files in three ways. It takes the text of the first
 * "documentation" element below the root, loads a Properties set from the XML properties format,
 * or takes a top-level "html-property" element whose name attribute is "description". Parse and
 * I/O failures are logged rather than thrown. The two text readers then return an empty string,
 * and the properties reader returns its Properties object, which may be empty.
 */
package com.selnoto.collaboration.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

public class Documentation {

	private final static Logger log = Logger.getLogger(Documentation.class); 
	
	public static String parseDocumentation(SAXBuilder builder, File file) {

		String documentation = "";
		Document document;
		try {
			
			document = builder.build(file);

			Element rootElement = document.getRootElement();

			ElementFilter filter = new ElementFilter("documentation");

			// getDescendants walks the whole subtree below the root, so a match at any depth
			// counts; only the first one the iterator yields is used.
			Iterator<Element> itrElement = rootElement.getDescendants(filter);

			if (itrElement.hasNext()) {
				Element element = itrElement.next();
				documentation = element.getText();
			}
		} catch (JDOMException e) {
			log.error(e.getMessage(), e);
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);	
		}
		return documentation;
	}

	public static Properties parseDocumentation(File file) {
		Properties properties = null;
		InputStream inputStream = null;
		try {
			
			properties = new Properties();
			inputStream = new FileInputStream(file);
			properties.loadFromXML(inputStream);
		
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// Closing in finally releases the stream whether or not loading failed; a close error
			// is only logged and does not change the returned object.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex) {
				log.error("Error occurred during closing the resource " + ex.getMessage(), ex);
			}

		}
		return properties;
	}

	public static String parseBirtDocumentation(SAXBuilder builder, File file) {

		String documentation = "";
		Document document;
		try {
			document = builder.build(file);
			Element rootElement = document.getRootElement();
			ElementFilter filter = new ElementFilter("html-property");

			// getContent looks only at direct children of the root, unlike the subtree search in
			// the method above.
			List<Element> list = rootElement.getContent(filter);

			for (Element element : list) {
				if (element.getAttributeValue("name")
						.equals("description")) {
					documentation = element.getText();
					break;
				}
			}
		} catch (JDOMException e) {
			log.error(e.getMessage(), e);
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);	
		}
		return documentation;
	}
}
