package app.encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

/**
 * An Object=>Bytes encoder.
 *
 * <p>Instances of this class are created by constructing a
 * {@link app.encoding.ObjectEncoder.Builder} and registering encoders with it.
 */
public class ObjectEncoder {

  private final Map<Class<?>, com.google.firebase.encoders.ObjectEncoder<?>> objectEncoders;
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
  private final com.google.firebase.encoders.ObjectEncoder<Object> fallbackEncoder;

  ObjectEncoder(
      Map<Class<?>, com.google.firebase.encoders.ObjectEncoder<?>> objectEncoders,
      Map<Class<?>, ValueEncoder<?>> valueEncoders,
      com.google.firebase.encoders.ObjectEncoder<Object> fallbackEncoder) {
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

  public static final class Builder implements EncoderConfig<Builder> {
    /**
     * This encoder is used when no encoder is registered for an object's class. Encoding such an
     * object throws EncodingException, naming the class.
     */
    private static final com.google.firebase.encoders.ObjectEncoder<Object> DEFAULT_ENCODER =
      (obj, ctx) -> throwNoEncoder(obj, ctx);

    private static void throwNoEncoder(Object obj, com.google.firebase.encoders.ObjectEncoderContext ctx) {
      throw new EncodingException(
          "Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    }

    private final Map<Class<?>, com.google.firebase.encoders.ObjectEncoder<?>> objectEncoders = new HashMap<>();
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
    private com.google.firebase.encoders.ObjectEncoder<Object> fallbackEncoder = DEFAULT_ENCODER;

    /**
     * Registers a {@link com.google.firebase.encoders.ObjectEncoder} to be used to encode Objects of the given
     * Class.
     */
    @Override
    public <U> ObjectEncoder.Builder registerEncoder(Class<U> clazz, com.google.firebase.encoders.ObjectEncoder<? super U> objectEncoder) {
      // Registering an object encoder here drops any value encoder for the same class, so the
      // object encoder is the one used.
      objectEncoders.put(clazz, objectEncoder);
      valueEncoders.remove(clazz);
      return this;
    }

    /**
     * Registers a {@link ValueEncoder} for Objects of the given Class, in place of any object
     * encoder registered for it.
     */
    @Override
    public <U> ObjectEncoder.Builder registerEncoder(Class<U> clazz, ValueEncoder<? super U> valueEncoder) {
      valueEncoders.put(clazz, valueEncoder);
      objectEncoders.remove(clazz);
      return this;
    }

    public ObjectEncoder build() {
      // The maps are copied, so registrations made after build() do not change the built encoder.
      return new ObjectEncoder(
          new HashMap<>(objectEncoders),
          new HashMap<>(valueEncoders),
          fallbackEncoder);
    }

    public ObjectEncoder.Builder configure(Configurator configurator) {
      configurator.configure(this);
      return this;
    }
  }
}
