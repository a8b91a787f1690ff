// Stand-in for the host server's connector installer settings: instance secret keys in instances.xml.
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// File form: <servers><server><name>..</name><secretkey>..</secretkey></server></servers>
public class ConfigParser {
	private final File file;
	private final Document doc;

	// A missing file starts an empty <servers> document.
	public ConfigParser(String path) throws Exception {
		file = new File(path);
		if (file.exists()) {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			stripBlankText(doc.getDocumentElement());
		} else {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElement("servers"));
		}
	}

	public String getInstanceSecretKey(String instanceName) {
		Element server = findServer(instanceName);
		Element key = server == null ? null : child(server, "secretkey");
		return key == null ? null : key.getTextContent().trim();
	}

	public void setInstanceSecretKey(String instanceName, String secretKey) {
		Element server = findServer(instanceName);
		if (server == null) {
			server = doc.createElement("server");
			Element name = doc.createElement("name");
			name.setTextContent(instanceName);
			server.appendChild(name);
			doc.getDocumentElement().appendChild(server);
		}
		Element key = child(server, "secretkey");
		if (key == null) {
			key = doc.createElement("secretkey");
			server.appendChild(key);
		}
		key.setTextContent(secretKey);
	}

	public void store() throws Exception {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(doc), new StreamResult(file));
	}

	private Element findServer(String instanceName) {
		NodeList servers = doc.getElementsByTagName("server");
		for (int i = 0; i < servers.getLength(); i++) {
			Element name = child((Element) servers.item(i), "name");
			if (name != null && name.getTextContent().trim().equalsIgnoreCase(instanceName)) {
				return (Element) servers.item(i);
			}
		}
		return null;
	}

	// Drops the old indentation, so store() does not add blank lines on every rewrite.
	private static void stripBlankText(Node node) {
		for (Node c = node.getFirstChild(); c != null;) {
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty()) {
				node.removeChild(c);
			} else {
				stripBlankText(c);
			}
			c = next;
		}
	}

	private static Element child(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}
}
