// Stand-in for com.google.firebase.encoders.proto.AtProtobuf: a field's protobuf tag.
package app.encoding;

public final class FieldTagValue implements FieldTag {
}
