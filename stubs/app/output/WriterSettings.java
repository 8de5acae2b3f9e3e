// Stand-in for a bundled library tree writer's settings (indent, line break, quoting, escaping).
package app.output;

public final class WriterSettings {
    public Object indent;
    public Object lineBreak;
    public Object quoting;
    public Object escaping;
}
