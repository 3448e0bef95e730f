package org.jvnet.flamingo.ide.xml;

/**
 * Kinds of the parts of an XML document.
 */
public enum XmlElementKind {
    /**
     * BRACKET_START covers "<" or "</". The "/" of an empty tag gets its own BRACKET_END.
     */
    XML_HEADER, COMMENT, CHARACTERS, BRACKET_START, BRACKET_END, ELEMENT_NAME, ATTRIBUTE_NAME, ATTRIBUTE_EQUAL, ATTRIBUTE_QUOTATION, ATTRIBUTE_VALUE
}
