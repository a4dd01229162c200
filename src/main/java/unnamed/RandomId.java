/*
 * Generates random identifiers from 130 SecureRandom bits written in base 32.
 */
package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class RandomId {
    private SecureRandom random = new SecureRandom();

    public final String next() {
        return new BigInteger(130, this.random).toString(32);
    }
}
