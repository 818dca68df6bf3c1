/*
 * Loads a schema document describing the data tree and answers questions about its paths. It can
 * expand a path into every concrete indexed path it stands for, and read a node's Persistent,
 * ReadOnly, Defaultable and Type attributes. The document is static and is set by the instance
 * method setSchemaFile, so one call replaces it for every caller, and it must come before the
 * static queries. Index brackets are stripped before each lookup, so attributes belong to schema
 * nodes, not to individual indexed instances.
 */
package com.welvotor.phoenix.data.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class QueryUtil {

	private static Document document = null;

	private static Log logger = LogFactory.getLog(QueryUtil.class);

	public void setSchemaFile(String path) {
		SAXReader reader = new SAXReader();
		try {
			document = reader.read(QueryUtil.class.getResourceAsStream(path));
		}
		catch (DocumentException e) {
			// On failure only an error is logged; the previously loaded document stays in use.
			logger.error("Failed to load xml schema from " + path, e);
		}
	}
	
	public static Document getSchemaDocument() {
		return document;
	}

	@SuppressWarnings("unchecked")
	public static List<String> resolvePath(String path) {
		// Makes the path absolute so its first fragment lines up with the root element.
		if(!path.startsWith("/")) {
			path = "/"+path;
		}
		List<String> resolvedPaths = null;
		// Removes numeric indices, so /db/Item[2]/Name is looked up as /db/Item/Name.
		String unindexedPath = path.replaceAll("\\[[0-9]*\\]", "");
		try {
			List<Node> nodes = document.selectNodes(unindexedPath);
			resolvedPaths = getAllPathsFromNodes(path, nodes);
		}
		catch (Exception e) {
			logger.error("Coulnt not resolve paths for " + path, e);
			resolvedPaths = new ArrayList<String>();
		}
		return resolvedPaths;
	}

	/**
	 * Works on each matched schema node without content. It pairs that node's ancestor chain, from
	 * the root element down, with the requested path fragments one by one. A node with both Min
	 * and Max attributes expands to each index in that range, unless its fragment already names an
	 * index.
	 */
	private static List<String> getAllPathsFromNodes(String path, List<Node> nodes) {
		String[] fragments = path.split("/");
		// A leading slash leaves an empty first fragment, which is skipped so the first real
		// fragment pairs with the root element.
		int start = fragments[0].equals("") ? 1 : 0;
		List<String> paths = new ArrayList<String>();
		for (Node n : nodes) {
			if (n.hasContent()) {
				continue;
			}
			ArrayList<String> pathFragments = new ArrayList<String>();
			List<Node> pathNodes = new ArrayList<Node>();
			// Create list of nodes from root to current node
			while (n != null) {
				pathNodes.add(0, n);
				n = n.getParent();
			}
			int fi = start;
			// Reverse expand the node path, finding all possible paths
			// from the root path provided and the given node name
			for (Node fn : pathNodes) {
				String fragment = "";
				int bl = -1;
				int br = -1;
				// Schema nodes deeper than the requested path get no fragment, so they expand over
				// their full Min to Max range.
				if (fi < fragments.length) {
					fragment = fragments[fi++];
					bl = fragment.indexOf("[");
					br = fragment.indexOf("]");
				}
				Node min = fn.selectSingleNode("@Min");
				Node max = fn.selectSingleNode("@Max");
				if ((min != null) && (max != null)) {
					if (bl != -1 && br != -1) {
						// For fragment Item[2] the text between the brackets gives the single
						// index 2.
						int i = Integer.parseInt(fragment.substring(bl + 1, br));
						addToPaths(fn.getName(), i, i, pathFragments);
					}
					else {
						int f = Integer.parseInt(min.getText());
						int t = Integer.parseInt(max.getText());
						addToPaths(fn.getName(), f, t, pathFragments);
					}
				}
				else {
					addToPaths(fn.getName(), null, null, pathFragments);
				}
			}
			paths.addAll(pathFragments);
		}
		return paths;
	}

	/**
	 * Appends the node name to every path built so far, once per index when a range is given,
	 * giving their cross product. Traced: [/db] with Item 1 to 2 gives [/db/Item[1], /db/Item[2]],
	 * and then Name gives [/db/Item[2]/Name, /db/Item[1]/Name], because roots are removed from the
	 * end and results appended.
	 */
	private static void addToPaths(String nodeName, Integer from, Integer to, List<String> results) {
		if (results.isEmpty()) {
			// Seeding with an empty root makes the first name come out as /name.
			results.add("");
		}
		int i;
		if ((from != null) && (to != null)) {
			for (i = results.size() - 1; i >= 0; i--) {
				String root = results.remove(i);
				for (int j = from; j <= to; j++) {
					results.add(root + "/" + nodeName + "[" + j + "]");
				}
			}
		}
		else {
			for (i = results.size() - 1; i >= 0; i--) {
				String root = results.remove(i);
				results.add(root + "/" + nodeName);
			}
		}
	}

	/*
	 * Final Path Methods
	 */

	public static boolean isPersistentPath(String path) {
		// A missing Persistent attribute counts as true; otherwise only the text true, in any
		// letter case, gives true.
		path = path.replaceAll("\\[[0-9]*\\]", "");
		path = path + "/@Persistent";
		Node n = document.selectSingleNode(path);
		Boolean value = true;
		if (n != null) {
			value = new Boolean(n.getText());
		}
		return value;
	}

	/**
	 * Defaults to false when the ReadOnly attribute is absent.
	 */
	public static boolean isReadOnlyPath(String path) {
		path = path.replaceAll("\\[[0-9]*\\]", "");
		path = path + "/@ReadOnly";
		Node n = document.selectSingleNode(path);
		boolean value = false;
		if (n != null) {
			value = new Boolean(n.getText());
		}
		return value;
	}

	/**
	 * Defaults to true when the Defaultable attribute is absent.
	 */
	public static boolean isDefaultablePath(String path) {
		path = path.replaceAll("\\[[0-9]*\\]", "");
		path = path + "/@Defaultable";
		Node n = document.selectSingleNode(path);
		boolean value = true;
		if (n != null) {
			value = new Boolean(n.getText());
		}
		return value;
	}

	/**
	 * Returns an empty string when the schema node has no Type attribute.
	 */
	public static String getTypeForPath(String path) {
		path = path.replaceAll("\\[[0-9]*\\]", "");
		path = path + "/@Type";
		Node n = document.selectSingleNode(path);
		String value = "";
		if (n != null) {
			value = n.getText();
		}
		return value;
	}
}
