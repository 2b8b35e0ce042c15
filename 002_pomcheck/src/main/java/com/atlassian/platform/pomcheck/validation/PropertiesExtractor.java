/*
 * Turns the children of a POM's top-level properties element into an ordered list of PropertyLine
 * entries, one per comment or child element. The constructor does all the work and stores the
 * list, which getPropertyLines returns.
 */
package com.atlassian.platform.pomcheck.validation;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertiesExtractor {

    private final List<PropertyLine> propertyLines;

    public PropertiesExtractor(Document testedPom) throws XPathExpressionException {
        XPathExpression xpath = XPathFactory.newInstance().newXPath().compile("/project/properties");

        // Evaluated as NODE, the expression gives the first matching element or null, and a POM
        // without a properties section yields an empty list.
        Node properties = (Node) xpath.evaluate(testedPom, XPathConstants.NODE);
        this.propertyLines = properties == null
                ? List.of()
                : toPropertyLines(properties.getChildNodes());
    }

    public List<PropertyLine> getPropertyLines() {
        return propertyLines;
    }

    private List<PropertyLine> toPropertyLines(NodeList nodes) {
        return IntStream.range(0, nodes.getLength())
                .mapToObj(nodes::item)
                .map(this::propertyNodeToPropertyLineObject)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private Optional<PropertyLine> propertyNodeToPropertyLineObject(Node node) {
        if (node.getNodeType() == Node.COMMENT_NODE) {
            // Comments keep their trimmed text, which the BEGIN and END marker checks test by
            // prefix.
            return Optional.of(new PropertyLine(true, node.getTextContent().trim()));
        } else if (node.getNodeType() == Node.ELEMENT_NODE) {
            // Elements keep only their tag name, so later checks compare property names, not
            // values.
            return Optional.of(new PropertyLine(false, node.getNodeName().trim()));
        }
        // Text nodes, such as whitespace between elements, are dropped.
        return Optional.empty();
    }
}
