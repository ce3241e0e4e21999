package net.java.valnelio.jmdi.comm;

/**
 * Simple coder that prepends {byteCodings} onto the front of the
 * byte stream passed in
 */
public class WrapperCoder implements ByteCoder {

    private byte[] byteCodings;

    /**
     * Builds the wrapper from the "byteCodings" property and reserves room for it
     */
    public void startEncode(CoderBuffer cb) throws Exception {
        byteCodings = ("{" + cb.getProperties().getString("byteCodings") + "}").getBytes();
        cb.adjustLength(byteCodings.length, 0);
    }

    /**
     * Prepends the wrapper to the buffer contents
     */
    public void encode(CoderBuffer cb) throws Exception {
        cb.setBufferStart(cb.getBufferStart() - byteCodings.length);
        System.arraycopy(
            byteCodings,
            0,
            cb.getByteBuffer(),
            cb.getBufferStart(),
            byteCodings.length);
        cb.setBufferLength(cb.getBufferLength() + byteCodings.length);
        cb.getProperties().put("contentEncoding", "x-wrap");
    }

    public void startDecode(CoderBuffer cb) throws Exception {
    }

    /**
     * Strips the leading {...} wrapper from the buffer contents
     */
    public void decode(CoderBuffer cb) throws Exception {

        byte[] inputData = cb.getByteBuffer();
        int offset = cb.getBufferStart();

        if (inputData[offset] == '{') {
            int c = 1;
            while (inputData[offset + c] != '}')
                c++;

            cb.setBufferStart(offset + c + 1);
            cb.setBufferLength(cb.getBufferLength() - c - 1);
        } else {
            throw new Exception("Invalid wrapper format");
        }
    }

    public void finish(CoderBuffer cb) throws Exception {
    }

}
