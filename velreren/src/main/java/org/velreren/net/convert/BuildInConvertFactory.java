/*
 * Converts an answer to String in the given charset, and returns null for any other type so that
 * later factories can answer.
 */
package org.velreren.net.convert;

/**
 * Always the first factory: converts String, and leaves every other type to the factories the
 * app adds.
 */
public class BuildInConvertFactory implements ConvertFactory {
    /**
     * One shared converter; it keeps no state, so every request can use it.
     */
    private static final IResponseConvert<String> STRING_CONVERT = new IResponseConvert<String>() {
        @Override
        public String convert(byte[] data, String charset) throws Exception {
            // An unknown charset name makes the String constructor throw
            // UnsupportedEncodingException, which leaves convert as a failure.
            return new String(data, charset);
        }
    };

    public static BuildInConvertFactory create() {
        return new BuildInConvertFactory();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> IResponseConvert<T> getConvert(Class<T> type) {
        // The cast is taken only when T is String, so the converter always matches the requested
        // type.
        return type == String.class ? (IResponseConvert<T>) STRING_CONVERT : null;
    }
}
