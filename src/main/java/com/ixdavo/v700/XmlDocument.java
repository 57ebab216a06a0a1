/*
 * Wraps a DOM document and reads or writes element text through slash paths such as
 * /params/resultCode. getText walks one level per segment with findFirstElement and takes the
 * first child of that name; setText walks the same way but creates each missing element. The
 * document starts empty and is replaced by parse or load. toString serializes it with a default
 * Transformer, and save writes that text to a file. Parse failures are printed and leave the
 * previous document in place.
 */
package com.ixdavo.v700;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlDocument {
	private DocumentBuilder builder;
	private Document document;
	
	/**
	 * Looks only at direct children and compares node names, so text and comment nodes (named
	 * #text and #comment) never match an element token; returns null for a null or childless
	 * parent.
	 */
	private Node findFirstElement(Node parent, String name) {
		if(parent != null && parent.hasChildNodes()) {
			Node node = parent.getFirstChild();
			while (node != null) {
		        if (node.getNodeName().equals(name)) {
		        	return node;
		        }
		        node = node.getNextSibling();
		     }
		}
		return null;
	}
	
	/**
	 * Text of 11 or more characters returns deft without parsing: "200" gives 200, but
	 * "-2147483648" (11 characters) gives deft. Shorter text that is not a decimal int, such as
	 * "abc" or "9999999999", throws NumberFormatException to the caller.
	 */
	public int getInt(String path, int deft) {
		String value = getText(path);
		if((value != null) && (value.length() < 11)) {
			return Integer.parseInt(value);
		}
		return deft;
	}
	
	/**
	 * Example: for <params><host>x</host></params> and path /params/host, the tokenizer skips the
	 * leading slash, matches params against the root, then finds host and returns "x". Returns
	 * null if the root name differs, a segment is missing, the element is empty, or its first
	 * child is an element rather than text. The root is taken as the document's first child, so a
	 * comment before it makes every lookup return null. A path with no segments throws
	 * NoSuchElementException.
	 */
	public String getText(String path) {
		String value = null;
		Node node = document.getFirstChild();
		if(node != null) {
			StringTokenizer tokens = new StringTokenizer(path, "/");
			String root = tokens.nextToken();
			if(node.getNodeName().equals(root)) {
				while ((node != null) && tokens.hasMoreTokens()) {
					String token = tokens.nextToken();
				    node = findFirstElement(node, token);
			     }
				if((node != null) && node.hasChildNodes()) {
	        		value = node.getFirstChild().getNodeValue();
	        	}
			}
		}
		return value;
	}
	
	public String getText(String path, String deft) {
		String value = getText(path);
		return (value != null) ? value : deft;
	}
	
	public XmlDocument() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Rejects any document with a DOCTYPE, so parse returns false for such input.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// not every parser supports this feature
		}
        try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
        // An empty document lets setText build from scratch and makes getText return null before
        // any parse.
        document = builder.newDocument();
	}
	
	/**
	 * Returns false for a missing file or a parse failure; if parsing succeeded but close throws,
	 * the error is printed and true is still returned.
	 */
	public boolean load(String xml_pathname) {
		FileInputStream in;
		boolean success = false;
		try {
			in = new FileInputStream(xml_pathname);
			if(parse(in)) {
				success = true;
			}
			in.close();
		} catch (FileNotFoundException e) {
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	public boolean parse(InputStream in) {
		try {
			// On failure document is not reassigned, so its earlier contents stay readable.
			document = builder.parse(in);
			return true;
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean parse(String xml) {
		// Strings under 16 characters are rejected without parsing and the document is left
		// unchanged; getBytes uses the platform default charset.
		if((xml != null) && (xml.length() >= 16)) {
			return parse(new ByteArrayInputStream(xml.getBytes()));
		}
		return false;
	}
	
	public void save(String xml_pathname) {
		FileOutputStream out = null;
		try {
			// Writes the serialized form, then flushes and syncs the descriptor so the bytes reach
			// storage before close.
			out = new FileOutputStream(xml_pathname);
			out.write(toString().getBytes());
			out.flush();
			out.getFD().sync();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write or sync still closes the file.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
        
	}
	
	public void setInt(String path, int value) {
		setText(path, String.valueOf(value));
	}
	
	/**
	 * If the document already has a root, the first path segment is not compared with it and the
	 * walk starts from that root, so /other/x adds x under an existing params. Text is appended,
	 * not replaced: setInt on the same path twice leaves two text nodes, and getText still returns
	 * the first value. A null text creates the elements only.
	 */
	public void setText(String path, String text) {
		Node node = document.getFirstChild();
		StringTokenizer tokens = new StringTokenizer(path, "/");
		String root = tokens.nextToken();
		if(node == null) {
			node = document.createElement(root);
			document.appendChild(node);
		}
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			Node temp = findFirstElement(node, token);
			if(temp == null) {
				Node element = document.createElement(token);
				node.appendChild(element);
				node = element;
			}else {
				node = temp;
			}
	     }
		if(text != null) {
			node.appendChild(document.createTextNode(text));
		}
	}
	
	@Override
	public String toString() {
		// Returns null if the Transformer cannot be created or the transform fails.
		String value = null;
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = factory.newTransformer();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			return value;
		}
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		DOMSource source = new DOMSource(document);
        try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
			return value;
		}
        value = sw.toString();
		return value;
	}
}
