// Stand-in for the node type of a bundled library's tree writer (only a parameter type here).
package app.model;

public interface DataNode {
}
