package de.beldefen.sp.api;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * A sub-element of an SP-Data field value, such as &lt;name&gt;DE&lt;/name&gt;, as a DOM element
 * that JAXB writes into FeldWertTyp's content.
 */
public class PerviewElementNSImpl {

    private final Element element;

    public PerviewElementNSImpl(String localName, String text) {
        try {
            element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElementNS(null, localName);
        }
        catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        element.setTextContent(text);
    }

    public Element getElement() {
        return element;
    }

    public String getLocalName() {
        return element.getLocalName();
    }

    public String getTextContent() {
        return element.getTextContent();
    }
}
