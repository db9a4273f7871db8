/**
 * Holds one item slot: a few byte fields plus parallel id and label arrays. The default
 * constructor allocates four of each; the copy constructor copies the bytes and sizes both arrays
 * to exactly length entries, leaving them null when length is zero or negative.
 */
class ItemSlot {
    public byte kind;
    public byte targetScene;
    public byte key;
    public byte length;
    public byte[] ids;
    public char[] labels;
    public byte targetGroup;

    public ItemSlot() {
        this.ids = new byte[4];
        this.labels = new char[4];
    }

    public ItemSlot(ItemSlot slot) {
        this.kind = slot.kind;
        this.targetScene = slot.targetScene;
        this.key = slot.key;
        this.length = slot.length;
        this.targetGroup = slot.targetGroup;
        
        if (this.length > 0) {
            this.ids = new byte[this.length];
            this.labels = new char[this.length];
            for (int i = 0; i < this.length; ++i) {
                this.ids[i] = slot.ids[i];
                this.labels[i] = slot.labels[i];
            }
        } else {
            this.ids = null;
            this.labels = null;
        }
    }
}
