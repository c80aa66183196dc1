package app.encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import p4.e_2;
import q4.a_2;
import q4.b_2;

/**
 * An Object=>Bytes encoder.
 *
 * <p>Instances of this class are created by constructing a
 * {@link app.encoding.ObjectEncoder.Builder} and registering encoders with it.
 */
public class ObjectEncoder {

  private final Map<Class<?>, p4.d_2<?>> objectEncoders;
  private final Map<Class<?>, p4.f_2<?>> valueEncoders;
  private final p4.d_2<Object> fallbackEncoder;

  ObjectEncoder(
      Map<Class<?>, p4.d_2<?>> objectEncoders,
      Map<Class<?>, p4.f_2<?>> valueEncoders,
      p4.d_2<Object> fallbackEncoder) {
    this.objectEncoders = objectEncoders;
    this.valueEncoders = valueEncoders;
    this.fallbackEncoder = fallbackEncoder;
  }

  /**
   * A builder for {@link app.encoding.ObjectEncoder}.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Writes the encoded form of the given Object to the output stream.
   */
  public void writeTo(Object obj, OutputStream output) throws IOException {
    // Each call builds a fresh context, so no encoding state carries over from one object to the
    // next.
    new ObjectEncoderContext(output, objectEncoders, valueEncoders, fallbackEncoder).encode(obj);
  }

  /**
   * Returns the encoded form of the given object as a byte array.
   */
  public byte[] encodeToBytes(Object obj) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // writeTo declares IOException, but ByteArrayOutputStream writes never raise it.
    try {
      writeTo(obj, baos);
    } catch (IOException ignored) {
    }
    return baos.toByteArray();
  }

  public static final class Builder implements b_2<Builder> {
    /**
     * This encoder is used when no encoder is registered for an object's class. Encoding such an
     * object throws p4.b_2, naming the class.
     */
    private static final p4.d_2<Object> DEFAULT_ENCODER =
      (obj, ctx) -> throwNoEncoder(obj, ctx);

    private static void throwNoEncoder(Object obj, e_2 ctx) {
      throw new p4.b_2(
          "Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    }

    private final Map<Class<?>, p4.d_2<?>> objectEncoders = new HashMap<>();
    private final Map<Class<?>, p4.f_2<?>> valueEncoders = new HashMap<>();
    private p4.d_2<Object> fallbackEncoder = DEFAULT_ENCODER;

    /**
     * Registers a {@link p4.d_2} to be used to encode Objects of the given
     * Class.
     */
    @Override
    public <U> ObjectEncoder.Builder a(Class<U> clazz, p4.d_2<? super U> objectEncoder) {
      // Registering an object encoder here drops any value encoder for the same class, so the
      // object encoder is the one used.
      objectEncoders.put(clazz, objectEncoder);
      valueEncoders.remove(clazz);
      return this;
    }

    public ObjectEncoder build() {
      // The maps are copied, so registrations made after build() do not change the built encoder.
      return new ObjectEncoder(
          new HashMap<>(objectEncoders),
          new HashMap<>(valueEncoders),
          fallbackEncoder);
    }

    public ObjectEncoder.Builder configure(a_2 configurator) {
      configurator.a(this);
      return this;
    }
  }
}
