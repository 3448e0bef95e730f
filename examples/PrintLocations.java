/*
 * Reads the XML file named by the first argument into memory once, then makes two passes over it.
 * The first parse prints each part's kind with its start and end as line:column. The second prints
 * each StAX event's abbreviation and position in document order. Keeping the bytes lets both
 * passes read the same content from fresh in-memory streams.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.Location;

import org.jvnet.flamingo.ide.LocationParser;
import org.jvnet.flamingo.ide.info.ElementLocationInfo;
import org.jvnet.flamingo.ide.info.ElementRange;
import org.jvnet.flamingo.ide.xml.XmlElementLocationInfo;
import org.jvnet.flamingo.ide.xml.XmlLocationParser;

/**
 * Prints the location of each part of an XML file, then the location of each
 * StAX event in it.
 */
public class PrintLocations {
    public static void main(String[] args) throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get(args[0]));
        LocationParser parser = XmlLocationParser.newInstance();
        List<ElementLocationInfo> infos;
        try {
            infos = parser.getFileLocationInfo(new ByteArrayInputStream(bytes))
                    .getElementInfos();
        } catch (IllegalArgumentException iae) {
            System.out.println(iae.getMessage());
            // An IllegalArgumentException, raised for malformed input, ends the run with status 1
            // after its message is printed; the return after exit lets the compiler treat infos as
            // assigned below.
            System.exit(1);
            return;
        }
        for (ElementLocationInfo info : infos) {
            ElementRange range = info.getRange();
            System.out.println(((XmlElementLocationInfo) info).getKind() + " "
                    + range.getStart().getLine() + ":"
                    + range.getStart().getColumn() + "-"
                    + range.getEnd().getLine() + ":"
                    + range.getEnd().getColumn());
        }
        Map<Location, Integer> events = XmlLocationParser.newInstance()
                .getElementLocations(new InputStreamReader(
                        new ByteArrayInputStream(bytes)));
        List<Location> locations = new ArrayList<Location>(events.keySet());
        // Sorts by character offset, then by event type number, so events sharing an offset always
        // print in the same order.
        locations.sort(Comparator.comparingInt(Location::getCharacterOffset)
                .thenComparing(events::get));
        for (Location loc : locations) {
            System.out.println(XmlLocationParser.getEventAbbrev(events.get(loc))
                    + " " + loc.getLineNumber() + ":" + loc.getColumnNumber());
        }
    }
}
