// Stand-in for the host server's JSP engine XML tree node; toString writes the subtree back as XML.
package org.apache.jasper.xmlparser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeNode {
	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<TreeNode> children = new ArrayList<>();
	private String body;

	/**
	 * Adds this node to the parent's children but keeps no reference to the parent, unlike
	 * Tomcat's TreeNode, which stores it for getParent.
	 */
	public TreeNode(String name, TreeNode parent) {
		this.name = name;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public void addAttribute(String attrName, String value) {
		attributes.put(attrName, value);
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	public TreeNode findChild(String childName) {
		Iterator<TreeNode> found = findChildren(childName);
		return found.hasNext() ? found.next() : null;
	}

	public Iterator<TreeNode> findChildren(String childName) {
		List<TreeNode> found = new ArrayList<>();
		for (TreeNode child : children) {
			if (child.name.equals(childName)) {
				found.add(child);
			}
		}
		return found.iterator();
	}

	public void removeNode(TreeNode child) {
		children.remove(child);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, "");
		return sb.toString();
	}

	private void write(StringBuilder sb, String indent) {
		sb.append(indent).append('<').append(name);
		attributes.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
		if (children.isEmpty() && body == null) {
			sb.append("/>\n");
			return;
		}
		sb.append('>');
		if (body != null) {
			sb.append(escape(body));
		}
		if (!children.isEmpty()) {
			sb.append('\n');
			for (TreeNode child : children) {
				child.write(sb, indent + "  ");
			}
			sb.append(indent);
		}
		sb.append("</").append(name).append(">\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
