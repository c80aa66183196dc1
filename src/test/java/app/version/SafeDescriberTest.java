/*
 * Checks that SafeDescriber.describe() gives the version of the Kotlin runtime on the class path
 * as major, minor and patch joined by dots.
 */
package app.version;

import static org.junit.Assert.assertEquals;

import kotlin.KotlinVersion;

import org.junit.Test;

public class SafeDescriberTest {

  @Test public void describesTheKotlinVersionOnTheClassPath() {
    KotlinVersion current = KotlinVersion.CURRENT;
    assertEquals(current.getMajor() + "." + current.getMinor() + "." + current.getPatch(), SafeDescriber.describe());
  }
}
