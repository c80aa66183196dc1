package app.encoding;

import p4.g_2;

// Lets a value encoder write exactly one value for the field set by reset().
class FieldValueEncoderContext implements g_2 {

  private p4.c_2 field;
  private boolean encoded = false;
  private boolean inline = false;
  private final ObjectEncoderContext parent;

  FieldValueEncoderContext(ObjectEncoderContext parent) {
    this.parent = parent;
  }

  /**
   * A second write before the next reset() throws p4.b_2.
   */
  private void ensureSingleValue() {
    if (encoded) {
      throw new p4.b_2(
          "Cannot encode a second value in the ValueEncoderContext");
    } else {
      encoded = true;
    }
  }

  /**
   * The same instance is reused across fields. Clearing encoded lets it accept exactly one value
   * for the new field.
   */
  void reset(p4.c_2 field, boolean inline) {
    this.encoded = false;
    this.field = field;
    this.inline = inline;
  }

  @Override
  public g_2 d(String value) {
    ensureSingleValue();
    parent.encodeString(field, value, inline);
    return this;
  }

  @Override
  public g_2 e(boolean value) {
    ensureSingleValue();
    parent.encodeBoolean(field, value, inline);
    return this;
  }
}
