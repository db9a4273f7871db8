class ItemSlot {
    public byte kind;
    public byte level;
    public byte state;
    public byte length;
    public byte[] ids;
    public char[] labels;
    public byte flags;

    /**
     * A fresh slot holds up to four ids and labels.
     */
    public ItemSlot() {
        this.ids = new byte[4];
        this.labels = new char[4];
    }

    /**
     * Copies only the first length ids and labels; a non-positive length leaves both arrays null,
     * so readers must check them.
     */
    public ItemSlot(ItemSlot slot) {
        this.kind = slot.kind;
        this.level = slot.level;
        this.state = slot.state;
        this.length = slot.length;
        this.flags = slot.flags;
        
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
