package org.jvnet.flamingo.ide.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;

import org.jvnet.flamingo.ide.LocationParser;
import org.jvnet.flamingo.ide.info.ElementLocationInfo;
import org.jvnet.flamingo.ide.info.ElementRange;
import org.junit.Test;

public class XmlLocationParserTest {
    private static String parts(String xml) {
        LocationParser parser = XmlLocationParser.newInstance();
        StringBuilder result = new StringBuilder();
        for (ElementLocationInfo info : parser.getFileLocationInfo(
                new ByteArrayInputStream(xml.getBytes())).getElementInfos()) {
            ElementRange range = info.getRange();
            result.append(((XmlElementLocationInfo) info).getKind() + " "
                    + range.getStart().getLine() + ":"
                    + range.getStart().getColumn() + "-"
                    + range.getEnd().getLine() + ":"
                    + range.getEnd().getColumn() + "; ");
        }
        return result.toString();
    }

    @Test
    public void reportsHeaderTagsAndAttributes() {
        assertEquals("XML_HEADER 0:0-0:21; "
                + "BRACKET_START 1:0-1:0; BRACKET_END 1:19-1:19; ELEMENT_NAME 1:1-1:4; "
                + "ATTRIBUTE_NAME 1:6-1:6; ATTRIBUTE_EQUAL 1:7-1:7; "
                + "ATTRIBUTE_QUOTATION 1:8-1:8; ATTRIBUTE_VALUE 1:9-1:9; ATTRIBUTE_QUOTATION 1:10-1:10; "
                + "ATTRIBUTE_NAME 1:12-1:12; ATTRIBUTE_EQUAL 1:13-1:13; "
                + "ATTRIBUTE_QUOTATION 1:14-1:14; ATTRIBUTE_VALUE 1:15-1:17; ATTRIBUTE_QUOTATION 1:18-1:18; "
                + "BRACKET_START 2:2-2:2; BRACKET_END 2:9-2:9; ELEMENT_NAME 2:3-2:7; BRACKET_END 2:8-2:8; "
                + "BRACKET_START 3:0-3:1; BRACKET_END 3:6-3:6; ELEMENT_NAME 3:2-3:5; ",
                parts("<?xml version=\"1.0\"?>\n<root a=\"1\" b=\"two\">\n  <empty/>\n</root>\n"));
    }

    @Test
    public void rejectsMalformedXmlAndStreamsThatCannotReset() {
        InputStream[] streams = { new ByteArrayInputStream("<a><b></a>".getBytes()),
                new PushbackInputStream(new ByteArrayInputStream("<a/>".getBytes())) };
        for (InputStream stream : streams) {
            try {
                XmlLocationParser.newInstance().getFileLocationInfo(stream);
                fail("IllegalArgumentException expected");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void mapsEachEventLocationToItsType() {
        Map<Location, Integer> locations = XmlLocationParser.newInstance()
                .getElementLocations(new StringReader("<a><b/>x</a>"));
        List<Integer> types = new ArrayList<Integer>(locations.values());
        Collections.sort(types);
        assertEquals("[1, 1, 2, 2, 4, 7, 8]", types.toString());
        assertNull(XmlLocationParser.newInstance().getElementLocations(
                new StringReader("<a><b></a>")));
    }

    @Test
    public void abbreviatesEventTypes() {
        assertEquals("se", XmlLocationParser.getEventAbbrev(XMLStreamConstants.START_ELEMENT));
        assertEquals("ee", XmlLocationParser.getEventAbbrev(XMLStreamConstants.END_ELEMENT));
        assertEquals("ch", XmlLocationParser.getEventAbbrev(XMLStreamConstants.CHARACTERS));
        assertEquals("cm", XmlLocationParser.getEventAbbrev(XMLStreamConstants.COMMENT));
        assertEquals("sd", XmlLocationParser.getEventAbbrev(XMLStreamConstants.START_DOCUMENT));
        assertEquals("ed", XmlLocationParser.getEventAbbrev(XMLStreamConstants.END_DOCUMENT));
        assertEquals("", XmlLocationParser.getEventAbbrev(XMLStreamConstants.PROCESSING_INSTRUCTION));
    }

    @Test
    public void elementConstructorJoinsLinesAndMapsIndexesBack() {
        XmlLocationParser.ElementConstructor ec = new XmlLocationParser.ElementConstructor();
        ec.addLines(new String[] { "ab", "", "cd" }, 1, 1, 3, 2);
        assertEquals("ab  cd", ec.getElementString());
        assertEquals(2, ec.getLocation(4).getLine());
        assertEquals(0, ec.getLocation(4).getColumn());
        assertNull(ec.getLocation(2));
    }
}
