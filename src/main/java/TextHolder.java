/**
 * Sized for up to four ids and four labels; writers must keep counts within that.
 */
class TextHolder {
    public String picture;
    public String text;
    public byte length;
    public byte[] ids = new byte[4];
    public char[] labels = new char[4];
}
