/*
 * Retrofit converter that reads response bodies as text and writes String request bodies as bytes.
 * fromBody starts from a decoded default charset and lets the body's MIME type override it. It
 * then reads the whole stream through fromStream and closes the reader. toBody accepts only
 * Strings, encodes them in the same decoded charset and wraps them in StringBody. Each class here
 * keeps its own ENCODED table and decode routine.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public final class StringConverter
implements Converter {
    private static final byte[] ENCODED = new byte[]{68, -4, -82, -54, 2, -6, 8, 54, -70, 13, -12, 14, -18, 16, -20, 4, -4, 0, 13, 24, -12, -45, -7, 8, 7, 67, -79, -2, -6, 83, -69, -2, 1, -13, 10, -2, 68, -84, -2, 1, 8, -6, 6, -21, -2, -11, 82, -68, -13, 0, -9, 16, -14, -3, 14, -14, 81, -69, -12, 9, -15, 82, -79, -2, -6, 83, -76, -4, -2, -9, 86, -73, -8, -9, 86, -85, 4, 78, -73, 6, -14, 9, -9, 6, 68, -68, -10, 10, -19, -1, 82, -80, 8, 69, -85, -6, 8, 10, 42, 25};
    /**
     * Combined with 21 to seed the decode call for the unsupported-type message in toBody.
     */
    private static int mask = 32;

    @Override
    public final Object fromBody(TypedInput typedInput, Type type) throws ConversionException {
        InputStreamReader inputStreamReader = null;
        // Default charset, kept when the body has no MIME type and passed to parseCharset as the
        // fallback otherwise.
        String charset = StringConverter.decode(StringConverter.ENCODED[17], - StringConverter.ENCODED[12], (- StringConverter.ENCODED[12]) | 8).intern();
        if (typedInput.mimeType() != null) {
            String mimeType = typedInput.mimeType();
            charset = MimeUtil.parseCharset(mimeType, charset);
        }
        String result = null;
        try {
            // An unsupported charset throws UnsupportedEncodingException here, an IOException,
            // which the next handler turns into a null result.
            inputStreamReader = new InputStreamReader(typedInput.in(), charset);
            result = StringConverter.fromStream(inputStreamReader);
        }
        catch (IOException iOException) {
            if (inputStreamReader == null) return result;
            try {
                inputStreamReader.close();
                return result;
            }
            catch (IOException closeException) {
                return result;
            }
        }
        catch (Throwable throwable) {
            // Other throwables are rethrown after a close attempt; a failed close does not replace
            // them.
            if (inputStreamReader == null) throw throwable;
            try {
                inputStreamReader.close();
            }
            catch (IOException iOException) {
                throw throwable;
            }
            throw throwable;
        }
        // Normal path: close the reader, ignoring a close failure, and return the text.
        try {
            inputStreamReader.close();
            return result;
        }
        catch (IOException iOException) {
            return result;
        }
    }

    @Override
    public final TypedOutput toBody(Object object) {
        // Only String bodies are supported; a null object reaches getClass below and throws
        // NullPointerException.
        if (object instanceof String) {
            try {
                String string = (String)object;
                String charset = StringConverter.decode(StringConverter.ENCODED[17], - StringConverter.ENCODED[12], (- StringConverter.ENCODED[12]) | 8).intern();
                byte[] bytes = string.getBytes(charset);
                // The same decoded charset names the bytes' encoding in the MIME type, so the
                // declared charset matches the bytes.
                String mimeCharset = StringConverter.decode(StringConverter.ENCODED[17], - StringConverter.ENCODED[12], (- StringConverter.ENCODED[12]) | 8).intern();
                return new StringBody(bytes, mimeCharset);
            }
            catch (UnsupportedEncodingException unsupportedEncodingException) {
                throw new IllegalArgumentException(StringConverter.decode(- StringConverter.ENCODED[12], StringConverter.ENCODED[17], StringConverter.ENCODED[17] | 22).intern(), unsupportedEncodingException);
            }
        }
        // Message is a decoded prefix followed by the rejected class.
        StringBuilder stringBuilder = new StringBuilder().append(StringConverter.decode(mask | 21, (mask | 21) & 91, ENCODED[17]).intern()).append(object.getClass());
        throw new IllegalArgumentException(stringBuilder.toString());
    }

    /**
     * Reads the whole reader line by line and appends the system line separator after every line,
     * including the last. For example, "a\r\nb" becomes "a" + sep + "b" + sep. An empty stream
     * gives "".
     */
    public static String fromStream(Reader in) throws IOException {
        BufferedReader reader = new BufferedReader(in);
        StringBuilder result = new StringBuilder();
        String newLine = System.getProperty(StringConverter.decode(ENCODED[59], ENCODED[59] | 32, (ENCODED[59] | 32) - 2).intern());
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
            result.append(newLine);
        }
        return result.toString();
    }

    // Builds a string from the ENCODED table.
    private static String decode(int lengthSeed, int charSeed, int indexSeed) {
        // Output has lengthSeed + 5 bytes starting at charSeed + 67. The index is advanced before
        // each read, so the first step uses table[43 - indexSeed]. Each next byte subtracts
        // table[index] + 1.
        int value = charSeed + 67;
        int index = 42 - indexSeed;
        byte[] table = ENCODED;
        int length = lengthSeed + 5;
        int position = 0;
        byte[] out = new byte[length];
        int last = length - 1;
        do {
            out[position] = (byte)value;
            ++index;
            if (position == last) {
                return new String(out, 0);
            }
            ++position;
            value = value - table[index] - 1;
        } while (true);
    }

    /**
     * Request body over a fixed byte array; its MIME type string is built once in the constructor
     * and it gives no file name.
     */
    static final class StringBody
    implements TypedOutput {
        private final byte[] stringBytes;
        private final String mimeType;
        private static final byte[] ENCODED = new byte[]{86, 127, 63, -9, -13, 2, 6, 5, 8, 4, -17, 13, -4, 3, 65, -57, -7, 6, 3, 53, 29, -65, -3, 9, -15, 1, 16, -13, 57};
        private static int mask = 116;

        StringBody(byte[] stringBytes, String charset) {
            this.stringBytes = stringBytes;
            // One seed drives the length, start index and first byte of the decoded MIME prefix.
            int seed = ENCODED[25] - 1;
            this.mimeType = new StringBuilder().append(StringBody.decode(seed, seed, seed).intern()).append(charset).toString();
        }

        @Override
        public final String fileName() {
            return null;
        }

        @Override
        public final String mimeType() {
            return this.mimeType;
        }

        @Override
        public final long length() {
            // Byte count, which can exceed the string's character count in a multibyte charset.
            return this.stringBytes.length;
        }

        @Override
        public final void writeTo(OutputStream out) throws IOException {
            // Writes the whole array on each call without changing state, so the body can be
            // written more than once.
            out.write(this.stringBytes);
        }

        // Builds a string from the ENCODED table.
        private static String decode(int lengthSeed, int indexSeed, int charSeed) {
            int position = 0;
            // Output has 2 * lengthSeed + 26 bytes starting at 3 * charSeed + 97. The index starts
            // at 3 - 2 * indexSeed and is advanced before each read. Each next byte subtracts
            // table[index] and adds 2.
            int length = lengthSeed * 2 + 26;
            int value = charSeed * 3 + 97;
            int index = 3 - indexSeed * 2;
            byte[] table = ENCODED;
            byte[] out = new byte[length];
            int last = length - 1;
            do {
                ++index;
                out[position] = (byte)value;
                if (position == last) {
                    return new String(out, 0);
                }
                ++position;
                value = value - table[index] + 2;
            } while (true);
        }
    }

}
