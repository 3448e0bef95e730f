package org.jvnet.flamingo.ide.info;

import java.util.LinkedList;
import java.util.List;

/**
 * Location information of all parts of a document, in document order.
 */
public class FileLocationInfo {
    private List<ElementLocationInfo> elementInfos = new LinkedList<ElementLocationInfo>();

    /**
     * Appends after the parts already held, so add them in document order.
     */
    public void addElementInfo(List<ElementLocationInfo> infos) {
        elementInfos.addAll(infos);
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<ElementLocationInfo> getElementInfos() {
        return elementInfos;
    }
}
