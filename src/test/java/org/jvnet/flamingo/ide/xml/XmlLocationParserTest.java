/*
 * Checks the XML location parser through strings: the parts helper writes each returned info, in
 * order, as kind, start line:column and end line:column, so a test compares the whole string or
 * looks for a run in it. Other tests cover rejected input, the StAX event map, event abbreviations
 * and how the element constructor maps indexes back to lines. Lines and columns are 0-based.
 */
package org.jvnet.flamingo.ide.xml;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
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
        // In `<root a="1" b="two">` the '<' is column 0, the name 1 to 4 and '>' 19; tag parts end
        // on their last character, but the 21-character header ends at 21, one past its '>'. A
        // self-closing '/' adds a BRACKET_END after the name.
        assertEquals("XML_HEADER 0:0-0:21; "
                + "BRACKET_START 1:0-1:0; BRACKET_END 1:19-1:19; ELEMENT_NAME 1:1-1:4; "
                + "ATTRIBUTE_NAME 1:6-1:6; ATTRIBUTE_EQUAL 1:7-1:7; "
                + "ATTRIBUTE_QUOTATION 1:8-1:8; ATTRIBUTE_VALUE 1:9-1:9; ATTRIBUTE_QUOTATION 1:10-1:10; "
                + "ATTRIBUTE_NAME 1:12-1:12; ATTRIBUTE_EQUAL 1:13-1:13; "
                + "ATTRIBUTE_QUOTATION 1:14-1:14; ATTRIBUTE_VALUE 1:15-1:17; ATTRIBUTE_QUOTATION 1:18-1:18; "
                + "BRACKET_START 2:2-2:2; BRACKET_END 2:9-2:9; ELEMENT_NAME 2:3-2:7; BRACKET_END 2:8-2:8; "
                + "BRACKET_START 3:0-3:1; BRACKET_END 3:6-3:6; ELEMENT_NAME 3:2-3:5; ",
                parts("<?xml version=\"1.0\"?>\n<root a=\"1\" b=\"two\">\n  <empty/>\n</root>\n"));
        // BufferedInputStream supports mark, so the parse succeeds; "<a/>" gives two brackets, a
        // name and the '/'.
        InputStream marked = new BufferedInputStream(new ByteArrayInputStream("<a/>".getBytes()));
        marked.mark(16);
        assertEquals(4, XmlLocationParser.newInstance().getFileLocationInfo(marked)
                .getElementInfos().size());
    }

    @Test
    public void rejectsMalformedXmlAndStreamsThatCannotReset() {
        // Mismatched tags, and a PushbackInputStream that cannot mark and reset, must each make
        // the parse throw IllegalArgumentException; the empty catch is the passing path.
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
        // Sorting hides map order; the seven types are start document 7, two start elements 1, two
        // end elements 2, the text "x" 4 and end document 8.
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
        // One space stands for each line break, so "ab", "" and "cd" join to "ab  cd". Index 4 is
        // 'c', the first character of the third line, so it maps to 2:0, and index 2 is a joining
        // space with no location.
        ec.addLines(new String[] { "ab", "", "cd" }, 1, 1, 3, 2);
        assertEquals("ab  cd", ec.getElementString());
        assertEquals(2, ec.getLocation(4).getLine());
        assertEquals(0, ec.getLocation(4).getColumn());
        assertNull(ec.getLocation(2));
    }

    @Test
    public void endTagsStartAfterThePreviousEndTag() {
        // In "<a><b>x</b></a>" the "</" of "</b>" covers 7 to 8, right after the text at 6, and
        // "</a>" starts at 11, after the '>' at 10.
        assertThat(parts("<a><b>x</b></a>"), containsString(
                "BRACKET_START 0:7-0:8; BRACKET_END 0:10-0:10; ELEMENT_NAME 0:9-0:9; "
                + "BRACKET_START 0:11-0:12; BRACKET_END 0:14-0:14; ELEMENT_NAME 0:13-0:13; "));
        assertThat(parts("<p><b>bold</b> and</p>"), containsString("CHARACTERS 0:14-0:17; "));
    }

    @Test
    public void textRangesEndOnTheLastCharacter() {
        // "Hello world" fills columns 6 to 16; the multi-line text starts on the line break after
        // "<m>" at 0:3 and ends on the last 's' at 1:10.
        assertThat(parts("<name>Hello world</name>"), containsString("CHARACTERS 0:6-0:16; "));
        assertThat(parts("<a>x</a>"), containsString("CHARACTERS 0:3-0:3; "));
        assertThat(parts("<m>\n  two lines\n</m>"), containsString("CHARACTERS 0:3-1:10; "));
    }

    @Test
    public void commentRanges() {
        // Comment ranges end one past the closing '>': "<!-- first -->" fills 2 to 15 and ends at
        // 16, and the two-line comment ends at 2:4.
        assertThat(parts("<config>\n  <!-- first -->\n</config>"), containsString("COMMENT 1:2-1:16; "));
        assertThat(parts("<a><!-- c --></a>"), containsString("COMMENT 0:3-0:13; "));
        assertThat(parts("<?xml version=\"1.0\"?><a/><!-- end -->"), containsString("COMMENT 0:25-0:37; "));
        assertThat(parts("<?xml version=\"1.0\"?>\n\n<!-- c -->\n<a/>"), containsString("COMMENT 2:0-2:10; "));
        assertThat(parts("<?xml version=\"1.0\"?>\n          <!-- c\n -->\n<a/>"),
                containsString("COMMENT 1:10-2:4; "));
    }

    @Test
    public void attributeValuesWithEntities() {
        String parts = parts("<a href=\"x?a=1&amp;b=2\" title=\"t\"/>");
        // Columns count raw text with entities unexpanded: "x?a=1&amp;b=2" is 13 characters at 9
        // to 21, and "&#65;&#x4a;" is 11 at 6 to 16.
        assertThat(parts, containsString("ATTRIBUTE_VALUE 0:9-0:21; "));
        assertThat(parts, containsString("ATTRIBUTE_NAME 0:24-0:28; "));
        assertThat(parts, containsString("ATTRIBUTE_VALUE 0:31-0:31; "));
        assertThat(parts("<a v='&#65;&#x4a;'/>"), containsString("ATTRIBUTE_VALUE 0:6-0:16; "));
    }
}
