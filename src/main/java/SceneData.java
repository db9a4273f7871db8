/**
 * Capacities are fixed at 3 text blocks and 6 events of up to 4 item id/tag pairs; loadScene
 * writes into them in place, so older entries past the new counts remain.
 */
class SceneData {
    public byte blockCount;
    public byte[] blockSizes = new byte[3];
    public byte[][] blockItemIds = new byte[3][4];
    public byte[][] blockTags = new byte[3][4];
    public byte eventCount;
    public byte[] eventSizes = new byte[6];
    public byte[][] eventItemIds = new byte[6][4];
    public byte[][] eventTags = new byte[6][4];
    public byte[] eventKinds = new byte[6];
    public byte[] eventScenes = new byte[6];
    public byte[] eventGroups = new byte[6];
    public byte[] eventKeys = new byte[6];
    public byte grantedItem;
    
}
