package org.jvnet.flamingo.ide;

import java.io.InputStream;

import org.jvnet.flamingo.ide.info.FileLocationInfo;

/**
 * Parser that reports where the parts of a document stand.
 */
public interface LocationParser {
    /**
     * Fine analysis of the input document.
     * 
     * @param stream
     *            The input stream.
     * @return Location information of the parts of the document.
     */
    FileLocationInfo getFileLocationInfo(InputStream stream);
}
