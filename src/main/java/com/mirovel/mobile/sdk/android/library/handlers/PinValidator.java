package com.mirovel.mobile.sdk.android.library.handlers;

import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfig;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

/**
 * Utility class for validating PINs against the set PIN policy.
 */
public final class PinValidator {

  /**
   * Null when built with the no-argument constructor; then only the empty and length checks apply.
   */
  private ClientConfig policy;

  public PinValidator(ClientConfig pinPolicy) {
    this.policy = pinPolicy;
  }

  public PinValidator() {
  }

  /**
   * Joins with single spaces; an empty array gives an empty string, and an empty first part adds
   * no separator, so {"", "a"} gives "a".
   */
  public static String join(String[] parts) {
    StringBuilder result = new StringBuilder();
    for (String s : parts) {
      if (result.length() > 0) {
        result.append(' ');
      }
      result.append(s);
    }
    return result.toString();
  }

  /**
   * Returns false when the PIN is rejected; every rejection except an empty PIN first reports its
   * reason to the dialog. A null pin throws NullPointerException.
   */
  public final boolean validatePin(char[] pin, MirovelPinValidationDialog dialog) {
    /**
     * All validation algorithms assume that the pin has a minimum size of 1. This is perfectly fine since a blank PIN is never accepted.
     */
    if (pin.length == 0) {
      return false;
    }

    // A short PIN is reported and rejected.
    if (pin.length < 5) {
      dialog.pinTooShort();
      return false;
    }

    if (policy == null) {
      return true;
    }

    // 1. check for sequences
    if (!policy.isSequencesAllowed()) {
      // no serial/sequence numbers allowed
      boolean sequential = true;
      // a sequence increments or decrements by 1 or 2 with every digit
      // a repeated digit (0,0,0,0,0) is not a sequence
      int sequenceRule = 0; // step of the sequence found so far, 0 while none has been found yet

      // A one-digit PIN skips the loop and stays sequential, so it is rejected. 1357 steps by -2
      // throughout and is rejected; 1243 changes step and passes; any non-digit ends the check as
      // not sequential.
      for (int i = 0; i < (pin.length - 1); i++) {
        int mChar = Character.getNumericValue(pin[i]);
        if (mChar < 0 || mChar > 9) {
          sequential = false;
          break;
        }
        int nextChar = Character.getNumericValue(pin[i + 1]);
        if (nextChar < 0 || nextChar > 9) {
          sequential = false;
          break;
        }

        int nextRule = mChar - nextChar;

        // The next char is:
        // 1. not within range -2 <= x <= +2
        // 2. the same
        // 3. The same sequence continues first time sequenceRule is 0 and a value will be assigned
        // 4. A different sequence continues
        if ((nextRule > 2 || nextRule < -2) || // Not in the -2 <= x <= +2 range
          (nextRule == 0) || // The next character is the same digit
          (sequenceRule != 0 && sequenceRule != nextRule)) { // Sequence does not continue
          sequential = false;
          break;
        }
        sequenceRule = nextRule; // Sequence rule is used for keeping track
        // of the step of the sequence
      }
      if (sequential) {
        // sequential pin
        dialog.pinShouldNotBeASequence();
        return false;
      }
    }

    if (policy.getMaxRepeatedDigits().intValue() < 5) {
      /**
       * Count the number of times each digit is encountered.
       */
      int[] digitCount = new int[10];
      // Counting stops at the first non-digit, so digits after it are not counted. With a limit of
      // 2, 1121 is rejected at the third 1.
      for (char digit : pin) {
        int c = Character.getNumericValue(digit);
        if (c < 0 || c > 9) {
          // Non numeric character found, stop counting.
          break;
        } else if (++digitCount[c] > policy.getMaxRepeatedDigits().intValue()) {
          // A digit occurred too many times.
          dialog.pinShouldNotUseSimilarDigits(policy.getMaxRepeatedDigits());
          return false;
        }
      }
    }

    if (policy.getBlackList().size() > 0) {
      // Check against blacklist
      for (String bl : policy.getBlackList()) {
        // If blacklist contains a smaller or larger string, do not compare
        if (bl.length() == pin.length) {
          // Compares char by char, case-sensitive; only an entry of equal length with identical
          // characters rejects the PIN.
          int j = 0;
          while (j < pin.length && bl.charAt(j) == pin[j]) {
            j++;
          }
          if (j == pin.length) {
            // pin equals the blacklisted item
            dialog.pinBlackListed();
            return false;
          }
        }
      }
    }

    return true;
  }
}
