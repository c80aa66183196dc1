/*
 * Turns objects into protobuf wire bytes by dispatching on type. Each add call goes to a typed
 * encode method, which checks skipDefault, writes a varint tag and then the payload through
 * writeVarint or writeFixed. Message-valued fields go through encodeNested, which swaps the shared
 * output stream for a ByteCounter, runs the object's encoder once to learn the length, restores
 * the stream and runs the encoder again to write it. Value encoders write through one
 * FieldValueEncoderContext that is reset before each value.
 */
package app.encoding;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.ProtoEnum;
import com.google.firebase.encoders.proto.Protobuf;

/**
 * Writes objects in the protocol buffers wire format. Each field's number and integer encoding come
 * from the {@link Protobuf} property of its {@link FieldDescriptor}. Fields an object's encoder adds
 * leave out default values (0, false, empty text, empty message), as proto3 does; the elements of a
 * collection are written as a repeated field, every one of them; a map is written as repeated
 * entries with the key as field 1 and the value as field 2.
 */
final class ObjectEncoderContext implements com.google.firebase.encoders.ObjectEncoderContext {

  /**
   * Wire types, stored in the low three bits of every tag.
   */
  private static final int VARINT = 0;
  private static final int FIXED64 = 1;
  private static final int LENGTH_DELIMITED = 2;
  private static final int FIXED32 = 5;

  /**
   * Tag 1 with a varint key gives tag byte 0x08, and tag 2 with a string value gives 0x12.
   */
  private static final FieldDescriptor MAP_KEY =
      FieldDescriptor.builder("key").withProperty(AtProtobuf.builder().tag(1).build()).build();
  private static final FieldDescriptor MAP_VALUE =
      FieldDescriptor.builder("value").withProperty(AtProtobuf.builder().tag(2).build()).build();

  /**
   * Not final, because encodeNested points it at a ByteCounter during the measuring pass; every
   * write method reads this field, so bytes from that pass are only counted.
   */
  private OutputStream output;
  private final Map<Class<?>, com.google.firebase.encoders.ObjectEncoder<?>> objectEncoders;
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
  private final com.google.firebase.encoders.ObjectEncoder<Object> fallbackEncoder;
  /**
   * Shared and reset per value rather than created for each value.
   */
  private final FieldValueEncoderContext valueContext = new FieldValueEncoderContext(this);

  ObjectEncoderContext(
      OutputStream output,
      Map<Class<?>, com.google.firebase.encoders.ObjectEncoder<?>> objectEncoders,
      Map<Class<?>, ValueEncoder<?>> valueEncoders,
      com.google.firebase.encoders.ObjectEncoder<Object> fallbackEncoder) {
    this.output = output;
    this.objectEncoders = objectEncoders;
    this.valueEncoders = valueEncoders;
    this.fallbackEncoder = fallbackEncoder;
  }

  /** Writes the fields of the object, through its registered encoder, as a top-level message. */
  ObjectEncoderContext encode(Object obj) throws IOException {
    // A null top-level object writes nothing.
    if (obj != null) {
      objectEncoderFor(obj).encode(obj, this);
    }
    return this;
  }

  @Override
  public ObjectEncoderContext add(String name, Object obj) throws IOException {
    return add(FieldDescriptor.of(name), obj);
  }

  @Override
  public ObjectEncoderContext add(String name, double value) throws IOException {
    return add(FieldDescriptor.of(name), value);
  }

  @Override
  public ObjectEncoderContext add(String name, int value) throws IOException {
    return add(FieldDescriptor.of(name), value);
  }

  @Override
  public ObjectEncoderContext add(String name, long value) throws IOException {
    return add(FieldDescriptor.of(name), value);
  }

  @Override
  public ObjectEncoderContext add(String name, boolean value) throws IOException {
    return add(FieldDescriptor.of(name), value);
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, Object obj) throws IOException {
    // Directly added fields skip defaults; collection elements and map entries recurse with false,
    // so their zeros stay in place.
    encodeObject(field, obj, true);
    return this;
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, float value) throws IOException {
    encodeFloat(field, value, true);
    return this;
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, double value) throws IOException {
    encodeDouble(field, value, true);
    return this;
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
    encodeInt(field, value, true);
    return this;
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
    encodeLong(field, value, true);
    return this;
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException {
    encodeBoolean(field, value, true);
    return this;
  }

  /** Writes the object's fields into the current message, with no tag or length of their own. */
  @Override
  public ObjectEncoderContext inline(Object obj) throws IOException {
    return encode(obj);
  }

  /**
   * Both nested overloads throw, so sub-objects must be added as field values, which encodeNested
   * writes.
   */
  @Override
  public ObjectEncoderContext nested(String name) {
    throw new EncodingException("nested() is not supported by the protobuf format");
  }

  @Override
  public ObjectEncoderContext nested(FieldDescriptor field) {
    throw new EncodingException("nested() is not supported by the protobuf format");
  }

  @SuppressWarnings("unchecked")
  private void encodeObject(FieldDescriptor field, Object obj, boolean skipDefault) throws IOException {
    // A null is dropped even when skipDefault is false, so a null collection element writes
    // nothing.
    if (obj == null) {
      return;
    }
    // Order matters: strings and collections are matched before any registered encoder, and Long
    // before Number, so Integer, Short or any other Number goes out through intValue() as a 32-bit
    // int.
    if (obj instanceof CharSequence) {
      encodeString(field, obj.toString(), skipDefault);
    } else if (obj instanceof Collection) {
      // Each element gets its own tag, unpacked. A list [0, 5] on varint field 3 writes 18 00 18
      // 05.
      for (Object element : (Collection<?>) obj) {
        encodeObject(field, element, false);
      }
    } else if (obj instanceof Map) {
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
        // Each entry is a length-delimited message; with skipDefault false, an entry whose key and
        // value are both null still writes its tag and a zero length.
        encodeNested(field, this::encodeMapEntry, entry, false);
      }
    } else if (obj instanceof Double) {
      encodeDouble(field, (Double) obj, skipDefault);
    } else if (obj instanceof Float) {
      encodeFloat(field, (Float) obj, skipDefault);
    } else if (obj instanceof Long) {
      encodeLong(field, (Long) obj, skipDefault);
    } else if (obj instanceof Number) {
      encodeInt(field, ((Number) obj).intValue(), skipDefault);
    } else if (obj instanceof Boolean) {
      encodeBoolean(field, (Boolean) obj, skipDefault);
    } else if (obj instanceof byte[]) {
      encodeBytes(field, (byte[]) obj, skipDefault);
    } else if (objectEncoders.containsKey(obj.getClass())) {
      encodeNested(field, objectEncoderFor(obj), obj, skipDefault);
    } else if (valueEncoders.containsKey(obj.getClass())) {
      // The reset makes the value encoder write under this field with this skipDefault.
      valueContext.reset(field, skipDefault);
      ((ValueEncoder<Object>) valueEncoders.get(obj.getClass())).encode(obj, valueContext);
    } else if (obj instanceof ProtoEnum) {
      encodeInt(field, ((ProtoEnum) obj).getNumber(), skipDefault);
    } else if (obj instanceof Enum) {
      // The ordinal is the wire value, so reordering enum constants changes the encoded numbers.
      encodeInt(field, ((Enum<?>) obj).ordinal(), skipDefault);
    } else {
      encodeNested(field, fallbackEncoder, obj, skipDefault);
    }
  }

  private void encodeMapEntry(Map.Entry<?, ?> entry, com.google.firebase.encoders.ObjectEncoderContext ctx)
      throws IOException {
    encodeObject(MAP_KEY, entry.getKey(), false);
    encodeObject(MAP_VALUE, entry.getValue(), false);
  }

  /**
   * A message field: tag, the length of the encoded message, then the message. The length is
   * found by encoding the message once into a {@link ByteCounter}.
   */
  private <T> void encodeNested(FieldDescriptor field, com.google.firebase.encoders.ObjectEncoder<T> encoder,
      T obj, boolean skipDefault) throws IOException {
    // The encoder runs twice and must write the same bytes both times. A message nested n levels
    // deep is encoded 2^n times, because each level measures and then writes.
    OutputStream original = output;
    ByteCounter counter = new ByteCounter();
    output = counter;
    try {
      encoder.encode(obj, this);
    } finally {
      output = original;
    }
    long length = counter.getCount();
    // An empty message is dropped only as a direct field; inside a collection or map it is written
    // as its tag and a zero length.
    if (skipDefault && length == 0) {
      return;
    }
    writeTag(field, LENGTH_DELIMITED);
    writeVarint(length);
    encoder.encode(obj, this);
  }

  void encodeString(FieldDescriptor field, String value, boolean skipDefault) throws IOException {
    // The length prefix counts UTF-8 bytes, not chars: "é" is one char but writes length 2.
    encodeBytes(field, value.getBytes(StandardCharsets.UTF_8), skipDefault);
  }

  void encodeBytes(FieldDescriptor field, byte[] value, boolean skipDefault) throws IOException {
    if (skipDefault && value.length == 0) {
      return;
    }
    writeTag(field, LENGTH_DELIMITED);
    writeVarint(value.length);
    output.write(value);
  }

  void encodeBoolean(FieldDescriptor field, boolean value, boolean skipDefault) throws IOException {
    // True is 1 and false is 0, so false is skipped as a default.
    encodeInt(field, value ? 1 : 0, skipDefault);
  }

  void encodeInt(FieldDescriptor field, int value, boolean skipDefault) throws IOException {
    if (skipDefault && value == 0) {
      return;
    }
    Protobuf protobuf = protobufOf(field);
    switch (protobuf.intEncoding()) {
      case SIGNED:
        writeTag(protobuf, VARINT);
        // ZigZag maps 0, -1, 1, -2 to 0, 1, 2, 3. For -1: (-2) ^ (-1) = 1. The 32-bit mask keeps
        // the varint at five bytes at most.
        writeVarint(((value << 1) ^ (value >> 31)) & 0xffffffffL);
        break;
      case FIXED:
        writeTag(protobuf, FIXED32);
        // Four bytes, little-endian.
        writeFixed(value, 4);
        break;
      default:
        // Negative numbers take ten bytes, as in int32 fields.
        writeTag(protobuf, VARINT);
        writeVarint(value);
        break;
    }
  }

  void encodeLong(FieldDescriptor field, long value, boolean skipDefault) throws IOException {
    if (skipDefault && value == 0) {
      return;
    }
    Protobuf protobuf = protobufOf(field);
    switch (protobuf.intEncoding()) {
      case SIGNED:
        writeTag(protobuf, VARINT);
        // The 64-bit ZigZag needs no mask; the arithmetic shift by 63 gives all ones for negatives
        // and zero otherwise.
        writeVarint((value << 1) ^ (value >> 63));
        break;
      case FIXED:
        writeTag(protobuf, FIXED64);
        writeFixed(value, 8);
        break;
      default:
        writeTag(protobuf, VARINT);
        writeVarint(value);
        break;
    }
  }

  void encodeDouble(FieldDescriptor field, double value, boolean skipDefault) throws IOException {
    // -0.0 == 0 is true, so negative zero is skipped as well; NaN is not equal to 0 and is
    // written.
    if (skipDefault && value == 0) {
      return;
    }
    writeTag(field, FIXED64);
    writeFixed(Double.doubleToLongBits(value), 8);
  }

  void encodeFloat(FieldDescriptor field, float value, boolean skipDefault) throws IOException {
    if (skipDefault && value == 0) {
      return;
    }
    writeTag(field, FIXED32);
    writeFixed(Float.floatToIntBits(value), 4);
  }

  @SuppressWarnings("unchecked")
  private com.google.firebase.encoders.ObjectEncoder<Object> objectEncoderFor(Object obj) {
    com.google.firebase.encoders.ObjectEncoder<?> encoder = objectEncoders.get(obj.getClass());
    // Types without a registered encoder use the fallback encoder.
    return encoder != null ? (com.google.firebase.encoders.ObjectEncoder<Object>) encoder : fallbackEncoder;
  }

  private static Protobuf protobufOf(FieldDescriptor field) {
    Protobuf protobuf = field.getProperty(Protobuf.class);
    // Every written field needs a Protobuf property. FieldDescriptor.of(name), used by the
    // name-based add overloads, has none, so such a write fails here unless its value is skipped
    // as a default.
    if (protobuf == null) {
      throw new EncodingException("Field has no @Protobuf config: " + field.getName());
    }
    return protobuf;
  }

  private void writeTag(FieldDescriptor field, int wireType) throws IOException {
    writeTag(protobufOf(field), wireType);
  }

  private void writeTag(Protobuf protobuf, int wireType) throws IOException {
    // Field number shifted left three bits, ORed with the wire type: field 1 length-delimited is
    // (1 << 3) | 2 = 0x0A.
    writeVarint(((long) protobuf.tag() << 3) | wireType);
  }

  /** Seven bits a byte, lowest first; the high bit says another byte follows. */
  private void writeVarint(long value) throws IOException {
    // 300 writes 0xAC then 0x02. The unsigned shift lets negative values end after ten bytes.
    while ((value & ~0x7fL) != 0) {
      output.write((int) ((value & 0x7f) | 0x80));
      value >>>= 7;
    }
    output.write((int) value);
  }

  /** Little-endian, in the given number of bytes. */
  private void writeFixed(long value, int bytes) throws IOException {
    for (int i = 0; i < bytes; i++) {
      // writeFixed(1, 4) writes 01 00 00 00.
      output.write((int) (value >>> (8 * i)) & 0xff);
    }
  }
}
