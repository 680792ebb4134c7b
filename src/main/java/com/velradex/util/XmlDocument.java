package com.velradex.util;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A parsed XML text. When the text cannot be parsed, hasError is set and document and rootNode
 * stay null. The static helpers take DOM nodes and accept null where a caller may pass the result
 * of a failed lookup.
 */
public class XmlDocument
{
	private static final Logger logger = LoggerFactory.getLogger(XmlDocument.class);

	public Document document = null;

	public Node rootNode = null;

	public boolean hasError = false;

	public XmlDocument(String xml)
	{
		if (xml == null || xml.trim().equals(""))
		{
			hasError = true;
			return;
		}
		try
		{
			document = newBuilder().parse(new InputSource(new StringReader(xml)));
			rootNode = document.getDocumentElement();
		}
		catch (Exception e)
		{
			logger.debug("xml parse error: " + e.getMessage());
			document = null;
			rootNode = null;
			hasError = true;
		}
	}

	// XPath objects are not thread-safe, and the factory lookup is slow: one per thread
	private static final ThreadLocal<XPath> XPATH = ThreadLocal.withInitial(() -> XPathFactory.newInstance().newXPath());

	private static DocumentBuilder newBuilder() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs are loaded
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// parse errors are reported through hasError, not printed
		builder.setErrorHandler(null);
		return builder;
	}

	/** Evaluates the XPath on the document; null when nothing matches or the document failed. */
	public Node selectNode(String xpath)
	{
		return selectNode(rootNode, xpath);
	}

	/**
	 * Evaluates the XPath with node as the context; null when nothing matches. A relative path
	 * starts at the node itself, named by its first step ("Sheet/Pivot" on a Sheet element).
	 */
	public static Node selectNode(Node node, String xpath)
	{
		if (node == null || xpath == null)
			return null;
		try
		{
			return (Node) XPATH.get().evaluate(xpath.startsWith("/") ? xpath : "self::" + xpath, node, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			logger.debug("xpath error: " + xpath + " " + e.getMessage());
			return null;
		}
	}

	// ----------------- attributes -----------------------------

	/** The attribute value, or "" when the node or the attribute is missing. */
	public static String getAttribute(Node node, String name)
	{
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
			return "";
		return ((Element) node).getAttribute(name);
	}

	/** The attribute value, or null when the node has no such attribute. */
	public static String attributeIfPresent(Node node, String name)
	{
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE || !((Element) node).hasAttribute(name))
			return null;
		return ((Element) node).getAttribute(name);
	}

	/** Sets the attribute; a null value removes it. */
	public static void setAttribute(Node node, String name, String value)
	{
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
			return;
		if (value == null)
			((Element) node).removeAttribute(name);
		else
			((Element) node).setAttribute(name, value);
	}

	/** The attributes as name/value pairs. */
	public static Properties attributesToProperties(Node node)
	{
		Properties props = new Properties();
		if (node == null)
			return props;
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null)
		{
			for (int i = 0; i < attrs.getLength(); i++)
			{
				Node a = attrs.item(i);
				props.setProperty(a.getNodeName(), a.getNodeValue());
			}
		}
		return props;
	}

	/** The child elements as element name/text pairs. */
	public static Properties elementToProperties(Node node)
	{
		Properties props = new Properties();
		List<Node> children = getChildElements(node);
		for (int i = 0; i < children.size(); i++)
		{
			Node c = children.get(i);
			props.setProperty(c.getNodeName(), getNodeText(c));
		}
		return props;
	}

	/**
	 * The attributes and the text of the child elements, as name/value pairs. An attribute wins
	 * over a child element of the same name.
	 */
	public static Properties toProperties(Node node)
	{
		Properties props = elementToProperties(node);
		props.putAll(attributesToProperties(node));
		return props;
	}

	// ----------------- text -----------------------------

	/** The text of the node and its descendants, or "" for null. */
	public static String getNodeText(Node node)
	{
		if (node == null)
			return "";
		String text = node.getTextContent();
		return text == null ? "" : text;
	}

	/** Replaces the content of the node with the text, as a CDATA section when cdata is set. */
	public static void setNodeText(Node node, String text, boolean cdata)
	{
		if (node == null)
			return;
		while (node.getFirstChild() != null)
			node.removeChild(node.getFirstChild());
		if (text == null)
			return;
		Document owner = node.getOwnerDocument();
		if (cdata)
			node.appendChild(owner.createCDATASection(text));
		else
			node.appendChild(owner.createTextNode(text));
	}

	/** The text of the first child element with the name, or null when there is none. */
	public static String getChildText(Node node, String name)
	{
		Node child = getChild(node, name);
		if (child == null)
			return null;
		return getNodeText(child);
	}

	/** Sets the text of the first child element with the name, adding the child when missing. */
	public static void setChildText(Node node, String name, String text, boolean cdata)
	{
		if (node == null)
			return;
		Node child = getChild(node, name);
		if (child == null)
			child = appendElement(node, name);
		setNodeText(child, text, cdata);
	}

	// ----------------- children -----------------------------

	public static String getNodeName(Node node)
	{
		return node == null ? null : node.getNodeName();
	}

	/** The first child element with the name, or null. */
	public static Node getChild(Node node, String name)
	{
		if (node == null)
			return null;
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name))
				return c;
		}
		return null;
	}

	public static boolean hasChild(Node node, String name)
	{
		return getChild(node, name) != null;
	}

	/** The child elements in document order; empty for null. */
	public static List<Node> getChildElements(Node node)
	{
		List<Node> list = new ArrayList<Node>();
		if (node == null)
			return list;
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
				list.add(nl.item(i));
		}
		return list;
	}

	/** The child elements with the name, in document order. */
	public static List<Node> getChildElements(Node node, String name)
	{
		List<Node> list = new ArrayList<Node>();
		List<Node> all = getChildElements(node);
		for (int i = 0; i < all.size(); i++)
		{
			if (all.get(i).getNodeName().equals(name))
				list.add(all.get(i));
		}
		return list;
	}

	/** Appends a new empty element with the name and returns it. */
	public static Node appendElement(Node parent, String name)
	{
		Document owner = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
		Node child = owner.createElement(name);
		parent.appendChild(child);
		return child;
	}

	/** Appends a deep copy of src (which may belong to another document) and returns the copy. */
	public static Node appendCopy(Node parent, Node src)
	{
		Document owner = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
		Node copy = owner.importNode(src, true);
		parent.appendChild(copy);
		return copy;
	}

	/** Moves child (a node of the same document) to the end of parent's children. */
	public static void appendChild(Node parent, Node child)
	{
		parent.appendChild(child);
	}

	/** Inserts a new empty element with the name before ref (a child of parent) and returns it. */
	public static Node createElementBefore(Node parent, String name, Node ref)
	{
		Node child = parent.getOwnerDocument().createElement(name);
		parent.insertBefore(child, ref);
		return child;
	}

	public static void removeNode(Node node)
	{
		if (node != null && node.getParentNode() != null)
			node.getParentNode().removeChild(node);
	}

	/** Moves the node to the given position among its parent's child elements. */
	public static void moveTo(Node node, int index)
	{
		Node parent = node.getParentNode();
		if (parent == null)
			return;
		parent.removeChild(node);
		List<Node> siblings = getChildElements(parent);
		if (index < siblings.size())
			parent.insertBefore(node, siblings.get(index));
		else
			parent.appendChild(node);
	}

	// ----------------- output -----------------------------

	/** The node as XML text, without an XML declaration; "" for null. */
	public static String serialize(Node node)
	{
		if (node == null)
			return "";
		return write(node, false);
	}

	/** Writes the document to the file as UTF-8 XML with a declaration. */
	public void save(File file)
	{
		FileUtil.writeFile(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + serialize(document));
	}

	/** The content of the node (its children) as XML text, without the node's own tag. */
	public static String innerXml(Node node)
	{
		if (node == null)
			return "";
		StringBuilder sb = new StringBuilder();
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			sb.append(write(nl.item(i), false));
		return sb.toString();
	}

	/** Re-indents the XML text; text that does not parse is returned unchanged. */
	public static String format(String xml)
	{
		XmlDocument doc = new XmlDocument(xml);
		if (doc.hasError)
			return xml;
		removeBlankText(doc.rootNode);
		return write(doc.document, true);
	}

	private static void removeBlankText(Node node)
	{
		Node c = node.getFirstChild();
		while (c != null)
		{
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().equals(""))
				node.removeChild(c);
			else if (c.getNodeType() == Node.ELEMENT_NODE)
				removeBlankText(c);
			c = next;
		}
	}

	private static String write(Node node, boolean indent)
	{
		try
		{
			TransformerFactory tf = TransformerFactory.newInstance();
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer t = tf.newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			if (indent)
			{
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(sw));
			return sw.toString();
		}
		catch (Exception e)
		{
			logger.error("xml serialize error", e);
			return "";
		}
	}
}
