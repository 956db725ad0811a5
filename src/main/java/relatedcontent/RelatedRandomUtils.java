package relatedcontent;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * This class contains utilities for random values.
 */
public class RelatedRandomUtils
{
  /** Source of the random bits */
  protected static SecureRandom m_random = new SecureRandom();

  /**
   * Get 128 random bits as a Base64 string (link keys, audit trail IDs).
   *
   * @return Base64 string of 128 random bits
   */
  public static String get128bitBase64()
  {
    byte[] bits = new byte[16];
    m_random.nextBytes(bits);
    return Base64.getEncoder().encodeToString(bits);
  }
}
