/**
 * Capacities are fixed at 3 layers and 6 sprites of up to 4 id/tag pairs; loadScene writes into
 * them in place, so older entries past the new counts remain.
 */
class SceneData {
    public byte layerCount;
    public byte[] layerSizes = new byte[3];
    public byte[][] layerIds = new byte[3][4];
    public byte[][] layerTags = new byte[3][4];
    public byte spriteCount;
    public byte[] spriteSizes = new byte[6];
    public byte[][] spriteIds = new byte[6][4];
    public byte[][] spriteTags = new byte[6][4];
    public byte[] spriteKinds = new byte[6];
    public byte[] spriteXs = new byte[6];
    public byte[] spriteYs = new byte[6];
    public byte[] spriteFlags = new byte[6];
    public byte flag;
    
}
