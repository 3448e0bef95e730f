package org.jvnet.flamingo.ide.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.jvnet.flamingo.ide.LocationParser;
import org.jvnet.flamingo.ide.info.ElementLocation;
import org.jvnet.flamingo.ide.info.ElementLocationInfo;
import org.jvnet.flamingo.ide.info.ElementRange;
import org.jvnet.flamingo.ide.info.FileLocationInfo;

/**
 * Locates specific parts of the XML document: start element, end element,
 * attribute name and value. The XML file is parsed with StAX and the event
 * locations are mapped back onto the lines of the source document.
 */
public class XmlLocationParser implements LocationParser {
    /**
     * Small implementation of the {@link javax.xml.stream.Location} interface.
     */
    public static class LocationImpl implements Location {
        private String publicId;

        private String systemId;

        private int lineNumber;

        private int columnNumber;

        private int characterOffset;

        public LocationImpl(XMLEvent event) {
            Location loc = event.getLocation();
            if (loc != null) {
                publicId = loc.getPublicId();
                systemId = loc.getSystemId();
                lineNumber = loc.getLineNumber();
                columnNumber = loc.getColumnNumber();
                characterOffset = loc.getCharacterOffset();
            }
        }

        public LocationImpl(String publicId, String systemId, int lineNumber,
                int columnNumber, int characterOffset) {
            this.publicId = publicId;
            this.systemId = systemId;
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
            this.characterOffset = characterOffset;
        }

        public int getCharacterOffset() {
            return characterOffset;
        }

        public int getColumnNumber() {
            return columnNumber;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public String getPublicId() {
            return publicId;
        }

        public String getSystemId() {
            return systemId;
        }
    }

    /*
     * Single XMLInputFactory instance for all instances of XmlLocationParser.
     */
    private static XMLInputFactory xmlif;

    private String[] xmlContents;

    private int prevLine, prevColumn;

    private int currLine, currColumn;

    private static final String LINE_SEPARATOR = System
            .getProperty("line.separator");

    /**
     * Simple class that stores information about specific location in the XML
     * stream.
     */
    public static class ExtendedElementLocation {
        private boolean isLineBreak;

        private ElementLocation location;

        public ExtendedElementLocation(boolean isLineBreak,
                ElementLocation location) {
            this.isLineBreak = isLineBreak;
            this.location = location;
        }

        public boolean isLineBreak() {
            return isLineBreak;
        }

        public ElementLocation getLocation() {
            return location;
        }
    }

    /**
     * Flattens a range of source lines into one string and records, for every char index in that
     * string, either its source (line, column) or a marker for an inserted line break. Indexes
     * into the built string can then be mapped back to the document.
     */
    public static class ElementConstructor {
        private StringBuffer element;

        private Map<Integer, ExtendedElementLocation> elementInfo;

        public ElementConstructor() {
            element = new StringBuffer();
            elementInfo = new HashMap<Integer, ExtendedElementLocation>();
        }

        /**
         * An empty line becomes a single space with no source location, so later getLocation calls
         * on that index return null.
         */
        private void addNewLine() {
            element.append(' ');
            elementInfo.put(element.length() - 1, new ExtendedElementLocation(
                    true, null));
        }

        private void addPart(String line, int lineIndex, int startColumn,
                int endColumn) {
            // A reversed range is accepted only as the very first part, and is recorded as a
            // line-break placeholder; any later reversed range means the caller's bookkeeping is
            // off.
            if (startColumn > endColumn) {
                if (element.length() == 0) {
                    element.append(' ');
                    elementInfo.put(element.length() - 1,
                            new ExtendedElementLocation(true, null));
                    return;
                }
                throw new IllegalStateException("startColumn is "
                        + startColumn + ", endColumn is " + endColumn
                        + ", buffer should be empty");
            }
            if (element.length() > 0) {
                // Consecutive parts are joined by one synthetic space, except right after a lone
                // leading placeholder, so that a placeholder is never followed by a second space.
                if (!((element.length() == 1) && (elementInfo.get(0)
                        .isLineBreak()))) {
                    element.append(' ');
                    elementInfo.put(element.length() - 1,
                            new ExtendedElementLocation(true, null));
                }
            }
            // Clamped to the line length so an end column past the end of the line, such as a StAX
            // column pointing after the last char, does not throw.
            for (int i = startColumn; i <= Math
                    .min(endColumn, line.length() - 1); i++) {
                element.append(line.charAt(i));
                elementInfo.put(element.length() - 1,
                        new ExtendedElementLocation(false,
                                new ElementLocation(lineIndex, i)));
            }
        }

        /**
         * Constructs an element from a part of specified lines.
         * 
         * @param lines
         *            Lines to construct the element from.
         * @param startLine
         *            Index of line on which the element starts.
         * @param startColumn
         *            Index of column on which the element starts.
         * @param endLine
         *            Index of line on which the element ends.
         * @param endColumn
         *            Index of column on which the element ends.
         */
        public void addLines(String[] lines, int startLine, int startColumn,
                int endLine, int endColumn) {
            // Callers pass 1-based StAX positions; these are converted to 0-based indexes here and
            // clamped at 0 so the -1 initial values of prevLine and prevColumn stay usable.
            startLine--;
            if (startLine < 0)
                startLine = 0;
            startColumn--;
            if (startColumn < 0)
                startColumn = 0;
            endLine--;
            if (endLine < 0)
                endLine = 0;
            endColumn--;
            if (endColumn < 0)
                endColumn = 0;
            if (startLine == endLine) {
                // add partial line
                addPart(lines[startLine], startLine, startColumn, endColumn);
                return;
            }
            // add last part of start line
            addPart(lines[startLine], startLine, startColumn, lines[startLine]
                    .length() - 1);
            // add middle lines
            for (int currentLine = startLine + 1; currentLine < endLine; currentLine++) {
                if (lines[currentLine].length() == 0) {
                    addNewLine();
                } else {
                    addPart(lines[currentLine], currentLine, 0,
                            lines[currentLine].length() - 1);
                }
            }
            // add first part of end line
            addPart(lines[endLine], endLine, 0, endColumn);
        }

        public String getElementString() {
            return element.toString();
        }

        public ExtendedElementLocation getInfo(int elementColumnIndex) {
            return elementInfo.get(elementColumnIndex);
        }

        /**
         * Returns null for synthetic line-break positions, and throws NullPointerException for an
         * index that was never recorded.
         */
        public ElementLocation getLocation(int elementColumnIndex) {
            return elementInfo.get(elementColumnIndex).getLocation();
        }
    }

    /**
     * Private constructor.
     */
    private XmlLocationParser() {

    }

    /**
     * The factory is shared and built once under the class lock. The implementation property is
     * set only if nobody else has already chosen one. Coalescing makes each text run arrive as a
     * single Characters event, and external entities are not loaded.
     */
    public synchronized static XmlLocationParser newInstance() {
        if (xmlif == null) {
            if (System
                    .getProperty("javax.xml.stream.XMLInputFactory") == null) {
                System.setProperty("javax.xml.stream.XMLInputFactory",
                        "com.sun.xml.stream.ZephyrParserFactory");
            }
            xmlif = XMLInputFactory.newInstance();
            xmlif.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
            xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
                    Boolean.FALSE);
        }
        return new XmlLocationParser();
    }

    /**
     * Gets the information about the locations of the XML header.
     * 
     * @return Location information (if any).
     */
    private List<ElementLocationInfo> getStartDocumentInfo() {
        List<ElementLocationInfo> result = new LinkedList<ElementLocationInfo>();
        // StAX reports 1:1 for START_DOCUMENT when nothing precedes the root, so no header range
        // is produced.
        if ((currLine == 1) && (currColumn == 1)) {
            // empty input stream
            return result;
        }
        // Covers from the document start up to just before the position reported after the header,
        // converted to 0-based.
        XmlElementLocationInfo info = new XmlElementLocationInfo(
                XmlElementKind.XML_HEADER, new ElementRange(0, 0, currLine - 1,
                        currColumn - 1));
        result.add(info);
        return result;
    }

    /**
     * Gets the information about the locations of the XML comment.
     * 
     * @return Location information (if any).
     */
    private List<ElementLocationInfo> getCommentInfo(Comment cmEvent) {
        List<ElementLocationInfo> result = new LinkedList<ElementLocationInfo>();
        if ((currLine == 1) && (currColumn == 1)) {
            // empty input stream
            return result;
        }
        // First scans backwards on the previous event's line for "<!--". The indexOf check at
        // column-1 means "starts exactly here".
        int startingColumn = prevColumn;
        int startingLine = prevLine - 1;
        boolean isFound = false;
        // try and find the start in the current line
        while (startingColumn > 0) {
            if (xmlContents[startingLine].indexOf("<!--",
                    startingColumn - 1) == (startingColumn - 1)) {
                isFound = true;
                break;
            } else
                startingColumn--;
        }
        if (!isFound) {
            // no luck. look in the following lines
            startingLine++;
            while (startingLine <= currLine - 1) {
                startingColumn = 1;
                // The final line of the search is bounded by the current column, and earlier lines
                // are bounded by their full length.
                int lastColumn = (startingLine == currLine - 1) ? currColumn - 1
                        : xmlContents[startingLine].length() - 1;
                while (startingColumn < lastColumn) {
                    if (xmlContents[startingLine].indexOf("<!--",
                            startingColumn - 1) == (startingColumn - 1)) {
                        isFound = true;
                        break;
                    }
                    startingColumn++;
                }
                if (isFound)
                    break;
                startingLine++;
            }
        }
        if (!isFound)
            throw new IllegalStateException(
                    "Unable to find the beginning of comment from [" + prevLine
                            + ":" + prevColumn + "] to [" + currLine + ":"
                            + currColumn + "]");
        // The start is the 0-based line and the 1-based column found by the search, made 0-based;
        // the end is the 0-based position after the comment.
        XmlElementLocationInfo info = new XmlElementLocationInfo(
                XmlElementKind.COMMENT, new ElementRange(startingLine,
                        startingColumn - 1, currLine - 1, currColumn - 1));
        result.add(info);
        return result;
    }

    /**
     * Gets the information about the locations of the XML content.
     * 
     * @return Location information (if any).
     */
    private List<ElementLocationInfo> getCharactersInfo(
            LinkedList<Characters> chEventList) {
        List<ElementLocationInfo> result = new LinkedList<ElementLocationInfo>();
        if ((currLine == 1) && (currColumn == 1)) {
            // empty input stream
            return result;
        }
        ElementConstructor ec = new ElementConstructor();
        ec.addLines(xmlContents, prevLine, prevColumn, currLine, currColumn);
        StringBuffer evStringBuffer = new StringBuffer();
        for (Characters chEvent : chEventList) {
            evStringBuffer.append(chEvent.getData());
        }
        String evString = evStringBuffer.toString();
        // Line separators are normalised to spaces, first as a whole and then char by char, to
        // match the single spaces ElementConstructor inserts between lines.
        evString = evString.replace(LINE_SEPARATOR, " ");
        for (int i = 0; i < LINE_SEPARATOR.length(); i++) {
            evString = evString.replace(LINE_SEPARATOR.charAt(i), ' ');
        }
        // Re-escaped so the length is comparable with the raw source text, which still holds
        // entities. "&" must come first or the later entities would be escaped twice.
        evString = evString.replace("&", "&amp;");
        evString = evString.replace("\'", "&apos;");
        evString = evString.replace("\"", "&quot;");
        evString = evString.replace("<", "&lt;");
        evString = evString.replace(">", "&gt;");
        // final trim
        if (evString.trim().length() == 0)
            return result;
        String ecString = ec.getElementString();
        int lineIndex = currLine;
        int columnIndex = currColumn;

        // A longer source span means trailing source chars lie beyond the text, such as the start
        // of the next tag. The end is moved back to the last real char that the escaped text
        // length reaches, skipping synthetic line breaks.
        if (ecString.length() > evString.length()) {
            // need to adjust for trimmed characters
            int indexOfLastNotNewline = evString.length() - 1;
            while (indexOfLastNotNewline >= 0) {
                ElementLocation lastPosition = ec
                        .getLocation(indexOfLastNotNewline);
                if (lastPosition != null) {
                    break;
                }
                indexOfLastNotNewline--;
            }
            if (indexOfLastNotNewline < 0) {
                throw new IllegalStateException("Can't find location for '"
                        + evString + "'");
            }
            ElementLocation lastPosition = ec.getLocation(indexOfLastNotNewline);
            lineIndex = lastPosition.getLine() + 1;
            columnIndex = lastPosition.getColumn() + 1;
            // Keeps the column inside its line when the computed end falls one past its
            // length.
            if (xmlContents[lineIndex - 1].length() < columnIndex) {
                columnIndex--;
            }
        }
        // Otherwise StAX reports the CHARACTERS position after reading into the following end
        // tag, so the "</" is excluded from the text range.
        else if (ecString.endsWith("</")) {
            // exclude the '</' of the following closing tag
            columnIndex -= 2;
        }

        XmlElementLocationInfo info = new XmlElementLocationInfo(
                XmlElementKind.CHARACTERS, new ElementRange(prevLine - 1,
                        prevColumn - 1, lineIndex - 1, columnIndex - 1));
        result.add(info);
        return result;
    }

    /**
     * Same normalisation as getCharactersInfo, without escaping, used to decide whether a run is
     * only whitespace.
     */
    private boolean isWhitespaceSequence(LinkedList<Characters> chEventList) {
        if ((currLine == 1) && (currColumn == 1)) {
            // empty input stream
            return true;
        }
        ElementConstructor ec = new ElementConstructor();
        ec.addLines(xmlContents, prevLine, prevColumn, currLine, currColumn);
        StringBuffer evStringBuffer = new StringBuffer();
        for (Characters chEvent : chEventList) {
            evStringBuffer.append(chEvent.getData());
        }
        String evString = evStringBuffer.toString();
        evString = evString.replace(LINE_SEPARATOR, " ");
        for (int i = 0; i < LINE_SEPARATOR.length(); i++) {
            evString = evString.replace(LINE_SEPARATOR.charAt(i), ' ');
        }
        // final trim
        return (evString.trim().length() == 0);
    }

    /**
     * Gets the information about the locations of the XML element opening
     * bracket, attributes and the closing bracket. The information is in the
     * format specified in the {@link XmlElementLocationInfo} class.
     * 
     * @return Location information (if any).
     */
    private List<ElementLocationInfo> getStartElementInfo(StartElement seEvent) {
        List<ElementLocationInfo> result = new LinkedList<ElementLocationInfo>();
        // end of element
        ElementConstructor ec = new ElementConstructor();
        int currLineIndex = prevLine;
        int currColumnIndex = prevColumn;
        int endingColumn = currColumn - 1;
        // StAX may report a start element position before its closing '>'. The end is advanced
        // until the previous char is '>'; there is no bound check, so a missing '>' on the line
        // throws.
        while (xmlContents[currLine - 1].charAt(endingColumn - 1) != '>')
            endingColumn++;
        // Starts one column before the previous event's end so the '<' that the previous event
        // touched is included.
        ec.addLines(xmlContents, currLineIndex, currColumnIndex - 1,
                currLine, endingColumn);
        String ecString = ec.getElementString();
        // find the opening bracket
        int bracketLoc = ecString.indexOf('<');
        if (bracketLoc < 0)
            throw new IllegalStateException("No opening bracket in '"
                    + ecString + "'");
        ElementLocation locStart = ec.getLocation(bracketLoc);
        XmlElementLocationInfo elStart = new XmlElementLocationInfo(
                XmlElementKind.BRACKET_START, new ElementRange(locStart,
                        locStart));
        result.add(elStart);
        // find the closing bracket
        ElementLocation locEnd = ec.getLocation(ec.getElementString().length()
                - 1);
        XmlElementLocationInfo elEnd = new XmlElementLocationInfo(
                XmlElementKind.BRACKET_END, new ElementRange(locEnd, locEnd));
        result.add(elEnd);
        QName qName = seEvent.getName();
        String elemName = qName.getLocalPart();
        if ((qName.getPrefix() != null) && (qName.getPrefix().length() > 0)) {
            elemName = qName.getPrefix() + ":" + elemName;
        }
        // find the element name
        if (!ec.getElementString().substring(bracketLoc + 1)
                .startsWith(elemName))
            throw new IllegalStateException("Element '" + elemName
                    + "' doesn't start with its name");
        XmlElementLocationInfo elName = new XmlElementLocationInfo(
                XmlElementKind.ELEMENT_NAME, new ElementRange(ec
                        .getLocation(bracketLoc + 1), ec.getLocation(bracketLoc
                        + elemName.length())));
        result.add(elName);
        // build the map of attributes
        Map<String, String> allAttributes = new HashMap<String, String>();
        // Keys are written the way they appear in the source, "prefix:local", so they can be
        // matched against the names parsed from the raw tag text.
        for (Iterator<Attribute> it = seEvent.getAttributes(); it.hasNext();) {
            Attribute atEvent = it.next();
            QName aqName = atEvent.getName();
            String key = aqName.getLocalPart();
            if (aqName.getPrefix().length() > 0) {
                key = aqName.getPrefix() + ":" + key;
            }
            String value = atEvent.getValue();
            allAttributes.put(key, value);
        }
        // Namespace declarations also appear as attributes in the source text, so they are added
        // to the same map. An empty local part with a prefix keeps just the prefix, for example
        // "xmlns".
        for (Iterator<Namespace> it = seEvent.getNamespaces(); it.hasNext();) {
            Namespace nsEvent = it.next();
            QName aqName = nsEvent.getName();
            String key = aqName.getLocalPart();
            if (aqName.getPrefix().length() > 0) {
                if (key.length() > 0) {
                    key = aqName.getPrefix() + ":" + key;
                } else {
                    key = aqName.getPrefix();
                }
            }
            String value = nsEvent.getValue();
            allAttributes.put(key, value);
        }
        // analyze attributes
        int startingIndex = bracketLoc + elemName.length() + 1;
        String attrString = ec.getElementString().substring(startingIndex,
                ec.getElementString().length() - 1);
        while (true) {
            // looking for attribute name
            int eqPos = attrString.indexOf('=');
            if (eqPos < 0) {
                break;
            }
            // positioned on the first character after opening bracket of the
            // element
            String attrName = attrString.substring(0, eqPos);
            // drop the whitespace around the attribute name
            attrName = attrName.trim();
            // Each attribute is removed as it is matched, so duplicates and any leftovers are
            // caught by the check after the loop.
            String attrValue = allAttributes.remove(attrName);
            if (attrValue == null) {
                throw new IllegalStateException("No value for attribute '"
                        + attrName + "'");
            }
            // we got attribute name and value
            // we're offset eqPos characters from the position after bracketLoc
            int openingQuotPos = attrString.indexOf('\"', eqPos);
            // XML also allows single quotes: whichever quote comes first opens the value
            int openingAposPos = attrString.indexOf('\'', eqPos);
            if ((openingAposPos >= 0)
                    && ((openingQuotPos < 0) || (openingAposPos < openingQuotPos))) {
                openingQuotPos = openingAposPos;
            }
            if (openingQuotPos < 0) {
                throw new IllegalStateException(
                        "No opening quotation mark for  attribute '" + attrName
                                + "' at line " + currLine);
            }

            int closingQuotPos = getLocationAfter(attrValue, attrString,
                    openingQuotPos + 1);
            if (closingQuotPos < 0) {
                throw new IllegalStateException("No attribute value '"
                        + attrValue + "' found for '" + attrName + "' at line "
                        + currLine);
            }

            // Searches for the first textual occurrence of the name in the remaining text, which
            // could land inside an earlier value that contains the same substring.
            int indAttrName = startingIndex + attrString.indexOf(attrName);
            XmlElementLocationInfo elAttrName = new XmlElementLocationInfo(
                    XmlElementKind.ATTRIBUTE_NAME, new ElementRange(ec
                            .getLocation(indAttrName), ec
                            .getLocation(indAttrName + attrName.length() - 1)));
            result.add(elAttrName);

            XmlElementLocationInfo elEquals = new XmlElementLocationInfo(
                    XmlElementKind.ATTRIBUTE_EQUAL, new ElementRange(ec
                            .getLocation(startingIndex + eqPos), ec
                            .getLocation(startingIndex + eqPos)));
            result.add(elEquals);

            XmlElementLocationInfo elQuotStart = new XmlElementLocationInfo(
                    XmlElementKind.ATTRIBUTE_QUOTATION, new ElementRange(ec
                            .getLocation(startingIndex + openingQuotPos), ec
                            .getLocation(startingIndex + openingQuotPos)));
            result.add(elQuotStart);

            XmlElementLocationInfo elValue = new XmlElementLocationInfo(
                    XmlElementKind.ATTRIBUTE_VALUE, new ElementRange(ec
                            .getLocation(startingIndex + openingQuotPos + 1),
                            ec.getLocation(startingIndex + closingQuotPos - 1)));
            result.add(elValue);

            XmlElementLocationInfo elQuotEnd = new XmlElementLocationInfo(
                    XmlElementKind.ATTRIBUTE_QUOTATION, new ElementRange(ec
                            .getLocation(startingIndex + closingQuotPos), ec
                            .getLocation(startingIndex + closingQuotPos)));
            result.add(elQuotEnd);
            // Skips past the closing quote in the source text, whose span is longer than the
            // decoded value when the source used entities.
            int totalLength = closingQuotPos + 1;
            startingIndex += totalLength;
            attrString = attrString.substring(totalLength);
        }

        if (allAttributes.size() > 0) {
            throw new IllegalStateException("Unprocessed attributes left");
        }

        return result;
    }

    /**
     * Returns the location of the specified string after the starting index in
     * a string. Useful when needing to maintain internal pointers in the
     * strings that may have different length on different positions (e.g.
     * 'abc&xyz;def' vs. 'abc&&&&;def').
     * 
     * @param strToSearchFor
     *            The string to look for.
     * @param strToSearchIn
     *            The string to search in.
     * @param startingIndex
     *            The index to start from.
     * @return The location after
     */
    private static int getLocationAfter(String strToSearchFor,
            String strToSearchIn, int startingIndex) {
        int currIndexInSearchIn = startingIndex;
        int currIndexInSearchFor = 0;
    
        // Walks both strings together: a plain char must match one for one, while an escaped form
        // in the source consumes several chars for one decoded char. Example: searching "a&b" in
        // "a&amp;b\"" from 0 returns 7, the index of the closing quote.
        charLoop: while (currIndexInSearchFor != strToSearchFor.length()) {
            char charToSearch = strToSearchFor.charAt(currIndexInSearchFor);
            if (charToSearch != '&') {
                // No bounds check here: if the source string ends before the decoded value is
                // fully matched, charAt throws StringIndexOutOfBoundsException instead of
                // returning -1.
                if (charToSearch == strToSearchIn.charAt(currIndexInSearchIn)) {
                    currIndexInSearchFor++;
                    currIndexInSearchIn++;
                    continue charLoop;
                }
            }
    
            // we are here -> either char to search is ampersand or
            // strings don't match at current position
            switch (charToSearch) {
            case '&':
                if (strToSearchIn.indexOf("&amp;", currIndexInSearchIn) == currIndexInSearchIn) {
                    currIndexInSearchFor++;
                    currIndexInSearchIn += 5;
                    continue charLoop;
                }
                break;
            case '\"':
                if (strToSearchIn.indexOf("&quot;", currIndexInSearchIn) == currIndexInSearchIn) {
                    currIndexInSearchFor++;
                    currIndexInSearchIn += 6;
                    continue charLoop;
                }
                break;
            case '\'':
                if (strToSearchIn.indexOf("&apos;", currIndexInSearchIn) == currIndexInSearchIn) {
                    currIndexInSearchFor++;
                    currIndexInSearchIn += 6;
                    continue charLoop;
                }
                break;
            case '>':
                if (strToSearchIn.indexOf("&gt;", currIndexInSearchIn) == currIndexInSearchIn) {
                    currIndexInSearchFor++;
                    currIndexInSearchIn += 4;
                    continue charLoop;
                }
                break;
            case '<':
                if (strToSearchIn.indexOf("&lt;", currIndexInSearchIn) == currIndexInSearchIn) {
                    currIndexInSearchFor++;
                    currIndexInSearchIn += 4;
                    continue charLoop;
                }
                break;
            default:
                break;
            }
    
            // check hexa and decimal character references
            String hexa = decimalToHex(charToSearch);
            if (strToSearchIn.indexOf("&#x", currIndexInSearchIn) == currIndexInSearchIn) {
                // Assumes a ';' follows "&#x"; if there is none, endIndex is -1 and substring
                // throws.
                int endIndex = strToSearchIn.indexOf(";", currIndexInSearchIn);
                String hexaInSearchIn = strToSearchIn.substring(currIndexInSearchIn + 3, endIndex);
                while (hexaInSearchIn.startsWith("0")) {
                    hexaInSearchIn = hexaInSearchIn.substring(1);
                }
    
                if (hexa.equalsIgnoreCase(hexaInSearchIn)) {
                    currIndexInSearchFor++;
                    currIndexInSearchIn = endIndex + 1;
                    continue charLoop;
                }
            }
            int unicode = charToSearch;
            String unicodeStr = "&#";
            // keeps as many leading zeros as the source's decimal reference has
            while (strToSearchIn.startsWith(unicodeStr + "0", currIndexInSearchIn)) {
                unicodeStr = unicodeStr + "0";
            }
            unicodeStr = unicodeStr + unicode + ";";
            if (strToSearchIn.indexOf(unicodeStr, currIndexInSearchIn) == currIndexInSearchIn) {
                currIndexInSearchFor++;
                currIndexInSearchIn += unicodeStr.length();
                continue charLoop;
            }
            // -1 signals that the decoded value could not be lined up with the source text; the
            // caller turns this into an IllegalStateException.
            return -1;
        }
        return currIndexInSearchIn;
    }

    /**
     * Uppercase hex with no leading zeros. Example: 255 gives "FF". Zero and negative input give
     * the empty string.
     */
    private static String decimalToHex(int number) {
        String result = "";
        String hex = "0123456789ABCDEF";
        while (number > 0) {
            int lastDigit = number % 16;
            result = hex.charAt(lastDigit) + result;
            number /= 16;
        }
        return result;
    }

    /**
     * Gets the information about the locations of the XML element closing
     * tag.
     * 
     * @return Location information (if any).
     */
    private List<ElementLocationInfo> getEndElementInfo(EndElement eeEvent) {
        List<ElementLocationInfo> result = new LinkedList<ElementLocationInfo>();
        // check for empty elements
        if ((prevColumn == currColumn) && (prevLine == currLine)) {
            // empty element <xxx/>
            int column = Math.min(xmlContents[currLine - 1].length() - 1,
                    currColumn - 1);
            while (xmlContents[currLine - 1].charAt(column) != '/')
                column--;
            XmlElementLocationInfo elEnd = new XmlElementLocationInfo(
                    XmlElementKind.BRACKET_END, new ElementRange(currLine - 1,
                            column, currLine - 1, column));
            result.add(elEnd);
            return result;
        }
        ElementConstructor ec = new ElementConstructor();
        int currLineIndex = prevLine;
        int currColumnIndex = prevColumn;
    
        boolean isStartFound = true;
        String startLineText = xmlContents[currLineIndex - 1];
        // search start backwards
        while (startLineText.charAt(currColumnIndex - 1) != '<') {
            currColumnIndex--;
            if (currColumnIndex == 0) {
                isStartFound = false;
                break;
            }
        }
        if (!isStartFound) {
            // search forward
            currColumnIndex = 1;
            while (startLineText.charAt(currColumnIndex - 1) != '<') {
                currColumnIndex++;
                if (currColumnIndex == startLineText.length()) {
                    throw new IllegalStateException("Not found '<' anywhere in '"
                            + startLineText + "'");
                }
            }
        }
        // search end forward
        boolean isEndFound = true;
        int endingColumn = this.currColumn - 1;
        while (xmlContents[this.currLine - 1].charAt(endingColumn - 1) != '>') {
            endingColumn++;
            // Bounded by the length of the line being scanned.
            if (endingColumn > xmlContents[this.currLine - 1].length()) {
                isEndFound = false;
                break;
            }
        }
        if (!isEndFound) {
            // search end backwards
            endingColumn = startLineText.length();
            while (startLineText.charAt(endingColumn - 1) != '>') {
                endingColumn--;
                if (endingColumn == 0) {
                    throw new IllegalStateException("Not found '>' anywhere in '"
                            + startLineText + "'");
                }
            }
        }
    
        if (endingColumn == 0) {
            throw new IllegalStateException("Ending column is 0");
        }
        
        // Updates the field so the next event's prevColumn starts right after this tag's '>'.
        currColumn = endingColumn + 1;
        ec.addLines(xmlContents, currLineIndex, currColumnIndex,
                this.currLine, endingColumn);
        String ecString = ec.getElementString();
        // find the opening bracket
        int bracketLoc = ecString.indexOf("</");
        if (bracketLoc < 0)
            throw new IllegalStateException("No opening bracket in '"
                    + ecString + "'");
        // spans the '</'
        XmlElementLocationInfo elStart = new XmlElementLocationInfo(
                XmlElementKind.BRACKET_START, new ElementRange(ec
                        .getLocation(bracketLoc), ec
                        .getLocation(bracketLoc + 1)));
        result.add(elStart);
        // find the closing bracket
        ElementLocation locEnd = ec.getLocation(ec.getElementString().length()
                - 1);
        XmlElementLocationInfo elEnd = new XmlElementLocationInfo(
                XmlElementKind.BRACKET_END, new ElementRange(locEnd, locEnd));
        result.add(elEnd);
        QName qName = eeEvent.getName();
        String elemName = qName.getLocalPart();
        if ((qName.getPrefix() != null) && (qName.getPrefix().length() > 0)) {
            elemName = qName.getPrefix() + ":" + elemName;
        }
        // find the element name
        if (!ec.getElementString().substring(bracketLoc + 2)
                .startsWith(elemName))
            throw new IllegalStateException(
                    "Element doesn't start with its name");
        XmlElementLocationInfo elName = new XmlElementLocationInfo(
                XmlElementKind.ELEMENT_NAME, new ElementRange(ec
                        .getLocation(bracketLoc + 2), ec.getLocation(bracketLoc
                        + 1 + elemName.length())));
        result.add(elName);
        return result;
    }

    /**
     * Fine analyze of the input XML.
     * 
     * @param stream
     *            The input stream.
     * @return Location information of different elements in the XML stream.
     * @throws IllegalArgumentException
     *             If analysis failed.
     */
    public FileLocationInfo getFileLocationInfo(InputStream stream) {
        // fill in lines
        LinkedList<String> lines = new LinkedList<String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        try {
            String line;
            while (true) {
                line = br.readLine();
                if (line == null)
                    break;
                lines.addLast(line);
            }
            // The stream is read twice, first as lines and then by StAX, so it must support
            // mark/reset; otherwise reset throws and an IllegalArgumentException is raised. The
            // line reader uses the platform default charset, not the XML declaration.
            stream.reset();
        } catch (IOException ioe) {
            _logger
                    .info("Exception caught while trying to parse input file with StAX:");
            _logger.info(ioe.getMessage());
            throw new IllegalArgumentException(ioe);
        }
        xmlContents = lines.toArray(new String[0]);
        // -1 marks "no previous event"; ElementConstructor clamps it to index 0.
        prevColumn = -1;
        prevLine = -1;

        try {
            XMLEventReader eventReader = xmlif.createXMLEventReader(stream);
            FileLocationInfo result = new FileLocationInfo();
            XMLEvent currEvent = null;
            StartElement seEvent;
            EndElement eeEvent;
            Characters chEvent;
            Comment cmEvent;
            while (eventReader.hasNext()) {
                currEvent = eventReader.nextEvent();
                Location loc = currEvent.getLocation();
                currLine = loc.getLineNumber();
                currColumn = loc.getColumnNumber();
                switch (currEvent.getEventType()) {
                case javax.xml.stream.XMLStreamConstants.START_ELEMENT:
                    seEvent = (StartElement) currEvent;
                    result.addElementInfo(this.getStartElementInfo(seEvent));
                    break;
                case javax.xml.stream.XMLStreamConstants.END_ELEMENT:
                    eeEvent = (EndElement) currEvent;
                    result.addElementInfo(this.getEndElementInfo(eeEvent));
                    break;
                case javax.xml.stream.XMLStreamConstants.CHARACTERS:
                    // move to the beginning of the content
                    chEvent = (Characters) currEvent;
                    // The CHARACTERS location is taken as one past the text end, so it is moved
                    // back one column without going below 1.
                    currColumn--;
                    if (currColumn == 0) {
                        currColumn = 1;
                    }
                    LinkedList<Characters> charEvents = new LinkedList<Characters>();
                    charEvents.addFirst(chEvent);
                    
                    result.addElementInfo(this.getCharactersInfo(charEvents));                
                    break;
                case javax.xml.stream.XMLStreamConstants.COMMENT:
                    cmEvent = (Comment) currEvent;
                    result.addElementInfo(this.getCommentInfo(cmEvent));
                    break;
                case javax.xml.stream.XMLStreamConstants.START_DOCUMENT:
                    result.addElementInfo(this.getStartDocumentInfo());
                    break;
                case javax.xml.stream.XMLStreamConstants.END_DOCUMENT:
                    // Skips the prevLine/prevColumn update for the end of the document.
                    continue;
                }
                // Every handler measures its span from the previous event's end to the current
                // one, so this update must run after the handler.
                prevLine = currLine;
                prevColumn = currColumn;
            }
            // Closing the line reader also closes the stream, so it waits until StAX has read it.
            br.close();
            return result;
        } catch (Exception e) {
            _logger
                    .info("Exception caught while trying to parse input file with StAX:");
            _logger.info(e.getMessage());
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the locations of all events in the stream mapped to their event
     * types, or <code>null</code> if parsing fails.
     */
    public Map<Location, Integer> getElementLocations(Reader reader) {
        try {
            XMLEventReader eventReader = xmlif.createXMLEventReader(reader);
            Map<Location, Integer> result = new HashMap<Location, Integer>();
            XMLEvent currEvent;
            while (eventReader.hasNext()) {
                currEvent =  eventReader.nextEvent();
                result.put(new LocationImpl(currEvent), currEvent.getEventType());
            }
            return result;
        } catch (XMLStreamException xse) {
            _logger
                    .info("Exception caught while trying to parse input file with StAX:");
            _logger.info(xse.getMessage());
            return null;
        }
    }

    public static String getEventAbbrev(int xmlEventType) {
        switch (xmlEventType) {
        case javax.xml.stream.XMLStreamConstants.CHARACTERS:
            return "ch";
        case javax.xml.stream.XMLStreamConstants.COMMENT:
            return "cm";
        case javax.xml.stream.XMLStreamConstants.START_DOCUMENT:
            return "sd";
        case javax.xml.stream.XMLStreamConstants.END_DOCUMENT:
            return "ed";
        case javax.xml.stream.XMLStreamConstants.START_ELEMENT:
            return "se";
        case javax.xml.stream.XMLStreamConstants.END_ELEMENT:
            return "ee";
        default:
            return "";
        }
    }

    private final Logger _logger = Logger.getLogger(XmlLocationParser.class
            .getName());
}
