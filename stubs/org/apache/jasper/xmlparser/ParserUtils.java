// Stand-in for the host server's JSP engine XML parser: parses a document into a TreeNode tree.
package org.apache.jasper.xmlparser;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jasper.JasperException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ParserUtils {
	private final boolean validating;

	public ParserUtils(boolean validating) {
		this.validating = validating;
	}

	public TreeNode parseXMLDocument(String uri, InputSource is) throws JasperException {
		try {
			// Sets no entity resolver, error handler or namespace awareness, unlike Tomcat's
			// ParserUtils, which sets all three on its parser.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validating);
			return convert(factory.newDocumentBuilder().parse(is).getDocumentElement(), null);
		} catch (Exception e) {
			throw new JasperException("Cannot parse " + uri, e);
		}
	}

	private static TreeNode convert(Element element, TreeNode parent) {
		TreeNode node = new TreeNode(element.getTagName(), parent);
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			node.addAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		StringBuilder body = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				convert((Element) child, node);
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				body.append(child.getNodeValue());
			}
		}
		String text = body.toString().trim();
		node.setBody(text.isEmpty() ? null : text);
		return node;
	}
}
