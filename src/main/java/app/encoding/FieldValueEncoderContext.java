/*
 * Adapts the Firebase ValueEncoderContext interface to an ObjectEncoderContext. Each add call
 * forwards one value, together with the field and inline flag stored by reset, to the parent's
 * matching encode method. One instance can serve many fields because reset clears the written
 * flag. This means reset must run before a value encoder is given this context for each field.
 */
package app.encoding;

import java.io.IOException;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ValueEncoderContext;

// Lets a value encoder write exactly one value for the field set by reset().
class FieldValueEncoderContext implements ValueEncoderContext {

  private FieldDescriptor field;
  /**
   * The first add sets this flag and reset clears it.
   */
  private boolean encoded = false;
  /**
   * This flag is passed unchanged to every encode call on the parent.
   */
  private boolean inline = false;
  private final ObjectEncoderContext parent;

  FieldValueEncoderContext(ObjectEncoderContext parent) {
    this.parent = parent;
  }

  /**
   * A second write before the next reset() throws EncodingException.
   */
  private void ensureSingleValue() {
    if (encoded) {
      throw new EncodingException(
          "Cannot encode a second value in the ValueEncoderContext");
    } else {
      encoded = true;
    }
  }

  /**
   * Until the first call here, field is null, so this must run before any add.
   */
  void reset(FieldDescriptor field, boolean inline) {
    this.encoded = false;
    this.field = field;
    this.inline = inline;
  }

  @Override
  public ValueEncoderContext add(String value) throws IOException {
    // The check runs before the value is forwarded, so a second value throws before anything
    // reaches the parent.
    ensureSingleValue();
    parent.encodeString(field, value, inline);
    // Returning this follows the interface's chaining style, but a chained second add still
    // throws.
    return this;
  }

  @Override
  public ValueEncoderContext add(boolean value) throws IOException {
    ensureSingleValue();
    parent.encodeBoolean(field, value, inline);
    return this;
  }

  @Override
  public ValueEncoderContext add(int value) throws IOException {
    ensureSingleValue();
    parent.encodeInt(field, value, inline);
    return this;
  }

  @Override
  public ValueEncoderContext add(long value) throws IOException {
    ensureSingleValue();
    parent.encodeLong(field, value, inline);
    return this;
  }

  @Override
  public ValueEncoderContext add(double value) throws IOException {
    ensureSingleValue();
    parent.encodeDouble(field, value, inline);
    return this;
  }

  @Override
  public ValueEncoderContext add(float value) throws IOException {
    ensureSingleValue();
    parent.encodeFloat(field, value, inline);
    return this;
  }

  @Override
  public ValueEncoderContext add(byte[] value) throws IOException {
    ensureSingleValue();
    parent.encodeBytes(field, value, inline);
    return this;
  }
}
