/**
 * Sized for up to four codes and four characters; writers must keep counts within that.
 */
class TextHolder {
    public String title;
    public String text;
    public byte kind;
    public byte[] codes = new byte[4];
    public char[] charBuffer = new char[4];
}
