// Stand-in for Joda-Time's DateTimeFormatterBuilder.Composite: the printers (even places) and
// parsers (odd places) of a list of pairs; either array is null when one of its parts is missing.
package app.format;

import java.util.ArrayList;

public final class CompositeElement implements TimePrinter, TimeParser {
    public final TimePrinter[] printers;
    public final TimeParser[] parsers;

    public CompositeElement(ArrayList elements) {
        int count = elements.size() / 2;
        TimePrinter[] printers = new TimePrinter[count];
        TimeParser[] parsers = new TimeParser[count];
        boolean allPrinters = true;
        boolean allParsers = true;
        // Nested composites are kept whole, not flattened as in Joda.
        for (int i = 0; i < count; i++) {
            printers[i] = (TimePrinter) elements.get(2 * i);
            parsers[i] = (TimeParser) elements.get(2 * i + 1);
            allPrinters &= printers[i] != null;
            allParsers &= parsers[i] != null;
        }
        this.printers = allPrinters ? printers : null;
        this.parsers = allParsers ? parsers : null;
    }
}
