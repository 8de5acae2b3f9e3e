// Stand-in for com.google.firebase.encoders.proto.Protobuf (a class literal only: the property key
// of a field's protobuf tag).
package app.encoding;

public interface FieldTag {
}
