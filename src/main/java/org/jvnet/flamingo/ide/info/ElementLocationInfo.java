package org.jvnet.flamingo.ide.info;

/**
 * Location information of one part of a document.
 */
public class ElementLocationInfo {
    private ElementRange range;

    /**
     * The range is stored as given; null is not rejected.
     */
    public ElementLocationInfo(ElementRange range) {
        this.range = range;
    }

    public ElementRange getRange() {
        return range;
    }
}
