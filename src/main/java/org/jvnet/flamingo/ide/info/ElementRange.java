/*
 * Holds the start and end locations of one range; the four-int constructor wraps its two line and
 * column pairs in new locations and hands them to the two-location constructor.
 */
package org.jvnet.flamingo.ide.info;

/**
 * A range of a document between two locations.
 */
public class ElementRange {
    private ElementLocation start;

    private ElementLocation end;

    public ElementRange(int startLine, int startColumn, int endLine,
            int endColumn) {
        this(new ElementLocation(startLine, startColumn), new ElementLocation(
                endLine, endColumn));
    }

    public ElementRange(ElementLocation start, ElementLocation end) {
        this.start = start;
        this.end = end;
    }

    public ElementLocation getStart() {
        return start;
    }

    public ElementLocation getEnd() {
        return end;
    }
}
