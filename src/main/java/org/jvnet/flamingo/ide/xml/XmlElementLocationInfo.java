package org.jvnet.flamingo.ide.xml;

import org.jvnet.flamingo.ide.info.ElementLocationInfo;
import org.jvnet.flamingo.ide.info.ElementRange;

/**
 * Location information of one part of an XML document and its kind.
 */
public class XmlElementLocationInfo extends ElementLocationInfo {
    private XmlElementKind kind;

    /**
     * Readers cast ElementLocationInfo down to this class to get the kind.
     */
    public XmlElementLocationInfo(XmlElementKind kind, ElementRange range) {
        super(range);
        this.kind = kind;
    }

    public XmlElementKind getKind() {
        return kind;
    }
}
