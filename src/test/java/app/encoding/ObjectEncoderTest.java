/*
 * Tests ObjectEncoder, which writes objects as protobuf bytes through registered encoders, using
 * the tag and integer encoding carried by each FieldDescriptor. The Child encoder writes all five
 * fields, and a Money value encoder is passed in per test. One builder thus covers the wire
 * output, the refusal of a second value from a value encoder, and the errors for unregistered
 * types and untagged fields.
 */
package app.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.Protobuf;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ObjectEncoderTest {
  /**
   * Each descriptor carries a protobuf tag and an integer encoding; AGE is signed and PRICE fixed,
   * as the expected bytes reflect.
   */
  private static final FieldDescriptor NAME = field("name", 1, Protobuf.IntEncoding.DEFAULT);
  private static final FieldDescriptor AGE = field("age", 2, Protobuf.IntEncoding.SIGNED);
  private static final FieldDescriptor TAGS = field("tags", 3, Protobuf.IntEncoding.DEFAULT);
  private static final FieldDescriptor INNER = field("inner", 4, Protobuf.IntEncoding.DEFAULT);
  private static final FieldDescriptor PRICE = field("price", 5, Protobuf.IntEncoding.FIXED);

  static final class Child {
    String name;
    int age;
    List<String> tags;
    Child inner;
    Money price;
  }

  static final class Money {
    final long cents;

    Money(long cents) {
      this.cents = cents;
    }
  }

  /**
   * The cast gives the lambda the Firebase ObjectEncoder type, whose simple name the local class
   * also uses.
   */
  private static ObjectEncoder encoder(ValueEncoder<Money> moneyEncoder) {
    return ObjectEncoder.builder()
        .registerEncoder(Child.class, (com.google.firebase.encoders.ObjectEncoder<Child>) (child, ctx) -> ctx
            .add(NAME, child.name).add(AGE, child.age).add(TAGS, child.tags)
            .add(INNER, child.inner).add(PRICE, child.price))
        .registerEncoder(Money.class, moneyEncoder)
        .build();
  }

  @Test public void objectIsEncodedToProtobufBytes() {
    // The values reach each case in the expected bytes: a negative signed int, an empty list
    // element, a nested message with unset fields, and a value-encoded field.
    Child child = new Child();
    child.name = "ab";
    child.age = -2;
    child.tags = Arrays.asList("x", "");
    child.inner = new Child();
    child.inner.name = "c";
    child.price = new Money(5);

    // This value encoder writes the cents as its single value, which takes PRICE's fixed encoding.
    byte[] bytes = encoder((money, ctx) -> ctx.add(money.cents)).encodeToBytes(child);

    assertArrayEquals(new byte[] {
        0x0a, 2, 'a', 'b',          // 1: "ab"
        0x10, 3,                    // 2: -2, zigzag
        0x1a, 1, 'x', 0x1a, 0,      // 3: repeated, the empty element too
        0x22, 3, 0x0a, 1, 'c',      // 4: nested message; its age 0 is left out
        0x29, 5, 0, 0, 0, 0, 0, 0, 0 // 5: fixed64 from the value encoder
    }, bytes);
  }

  @Test public void valueEncoderWritesOneValueOnly() {
    Child child = new Child();
    child.price = new Money(1);
    try {
      // A second add inside one value encoder must raise EncodingException mentioning a second
      // value; fail() makes reaching the next line a failure.
      encoder((money, ctx) -> ctx.add(money.cents).add(money.cents)).encodeToBytes(child);
      fail();
    } catch (EncodingException expected) {
      assertTrue(expected.getMessage().contains("second value"));
    }
  }

  @Test public void typesWithoutEncoderAndFieldsWithoutNumberAreRefused() {
    try {
      // Object has no registered encoder, so encoding fails with a message naming its class.
      encoder((money, ctx) -> ctx.add(money.cents)).encodeToBytes(new Object());
      fail();
    } catch (EncodingException expected) {
      assertTrue(expected.getMessage().contains("java.lang.Object"));
    }
    // This builder has only a Money encoder, which adds its field by plain name with no descriptor
    // carrying a tag; encoding then fails with a message naming the field.
    ObjectEncoder unnumbered = ObjectEncoder.builder()
        .registerEncoder(Money.class, (com.google.firebase.encoders.ObjectEncoder<Money>) (money, ctx) -> ctx
            .add("cents", money.cents))
        .build();
    try {
      unnumbered.encodeToBytes(new Money(1));
      fail();
    } catch (EncodingException expected) {
      assertTrue(expected.getMessage().contains("cents"));
    }
  }

  /**
   * Builds a descriptor whose AtProtobuf property sets the tag and integer encoding that the
   * encoder reads.
   */
  private static FieldDescriptor field(String name, int tag, Protobuf.IntEncoding intEncoding) {
    return FieldDescriptor.builder(name)
        .withProperty(AtProtobuf.builder().tag(tag).intEncoding(intEncoding).build())
        .build();
  }
}
