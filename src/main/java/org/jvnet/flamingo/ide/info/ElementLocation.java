package org.jvnet.flamingo.ide.info;

/**
 * A position in a document, as 0-based line and column.
 */
public class ElementLocation {
    private int line;

    private int column;

    /**
     * Lines and columns are 0-based, so a document starts at 0:0.
     */
    public ElementLocation(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
