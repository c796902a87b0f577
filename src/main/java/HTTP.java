import java.io.UnsupportedEncodingException;

// URL encoding for CLDC, which has no java.net.URLEncoder
public final class HTTP
{
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Letters, digits and "-_.*" stay as they are, a space becomes '+', and every other byte of the
     * UTF-8 form becomes %XX.
     */
    public static String urlEncode(String text)
    {
        byte[] bytes;
        try
        {
            bytes = text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            bytes = text.getBytes();
        }
        StringBuffer encoded = new StringBuffer();
        for (int index = 0; index < bytes.length; index++)
        {
            int c = bytes[index] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                c == '-' || c == '_' || c == '.' || c == '*')
                encoded.append((char)c);
            else if (c == ' ')
                encoded.append('+');
            else
                encoded.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
        }
        return encoded.toString();
    }
}
