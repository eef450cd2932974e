/*
 * Looks up elements by path in a DOM tree and returns them, or their trimmed text. Each public
 * method delegates to find, which walks the path one name per step and never throws. A null start,
 * a null path or no match gives an empty list, or null text.
 */
package com.tencent.ads.utility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

/**
 * 按路径读取XML节点: Document上用绝对路径"/root/a/b", Node上路径的第一段是节点自身,
 * "x[*]"表示所有名为x的节点
 */
public class XmlParser {

	/**
	 * Only the first match's text is used, trimmed.
	 */
	public static String getNodeTextValue(Node node, String path) {
		ArrayList<Node> nodes = find(node, path);
		if (nodes.isEmpty()) {
			return null;
		}
		String text = nodes.get(0).getTextContent();
		return text == null ? null : text.trim();
	}

	public static ArrayList<Node> getNodeList(Node node, String path) {
		return find(node, path);
	}

	public static ArrayList<String> getNodeTextValueList(Node node, String path) {
		ArrayList<String> values = new ArrayList<String>();
		for (Node n : find(node, path)) {
			String text = n.getTextContent();
			values.add(text == null ? null : text.trim());
		}
		return values;
	}

	private static ArrayList<Node> find(Node start, String path) {
		ArrayList<Node> current = new ArrayList<Node>();
		if (start == null || path == null) {
			return current;
		}
		// Leading slashes are removed, so "/root/a" and "root/a" give the same steps.
		String[] steps = path.replaceFirst("^/+", "").split("/");
		int first = 0;
		if (start instanceof Document) {
			current.add(start);
		} else {
			// 第一段是节点自身
			current.add(start);
			// The first segment is skipped without being compared with the node's name.
			first = 1;
		}
		// The walk stops once a step matches nothing. Only current.get(0) is descended into, so
		// "a[*]/b" finds b under the first a only.
		for (int i = first; i < steps.length && !current.isEmpty(); i++) {
			String step = steps[i];
			boolean all = step.endsWith("[*]");
			String name = all ? step.substring(0, step.length() - 3) : step;
			ArrayList<Node> next = new ArrayList<Node>();
			NodeList children = current.get(0).getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Node child = children.item(j);
				if (child instanceof Element && name.equals(child.getNodeName())) {
					next.add(child);
					if (!all) {
						break;
					}
				}
			}
			current = next;
		}
		return current;
	}
}
