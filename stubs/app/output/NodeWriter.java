// Stand-in for a bundled library's tree writer: writes a node's text to the writer.
package app.output;

import app.model.DataNode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

public final class NodeWriter {
    public final Writer out;

    public NodeWriter(BufferedWriter out, Object indent, Object lineBreak, Object quoting, Object escaping) {
        this.out = out;
    }

    public void write(DataNode node) throws IOException {
        out.write(String.valueOf(node));
    }

    public void finish() throws IOException {
    }
}
