/*
 * Parses the file with the JDK DOM parser and copies the type, path and destPath attributes of
 * every file element into an XmlFiles object, keeping document order.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import com.evretec.smartposapi.systemupdate.util.oem.bean.XmlFiles;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an OEM package's command.xml: one element per file,
 * {@code <file type="app" path="files/a.apk" destPath="/oem/app/a.apk"/>}; null when it can't
 * be read.
 */
public class RedFileXMLUtil {
	public List<XmlFiles> getFiles(String xmlPath, Context context) {
		try {
			// getElementsByTagName searches the whole document, so nested file elements are
			// included as well as direct children of the root.
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(xmlPath)).getElementsByTagName("file");
			List<XmlFiles> files = new ArrayList<XmlFiles>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				XmlFiles f = new XmlFiles();
				// getAttribute returns an empty string for a missing attribute, so callers see ""
				// and never null in these fields.
				f.setType(e.getAttribute("type"));
				f.setPath(e.getAttribute("path"));
				f.setDestPath(e.getAttribute("destPath"));
				files.add(f);
			}
			return files;
		} catch (Exception e) {
			// Any parse or I/O error gives null, which is different from the empty list returned
			// for a file that has no file elements.
			return null;
		}
	}
}
