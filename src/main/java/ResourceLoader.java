/*
 * Reads packed game data from resource files through one shared stream field, and also turns
 * sprite data and key codes into an Image and a label. The indexed files start with a table of
 * 3-byte entries: entry n sits at byte n*3 and gives how many more bytes to skip to reach record
 * n. readScriptText returns one '@'-separated field of a text record, and loadScene decodes a
 * scene straight into Incubus.canvas.sceneData, so the canvas must already exist.
 */
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ResourceLoader {
    public InputStream stream;
    public int index;
    /**
     * Holds one table entry, whose bytes are combined 7 bits apart as b0 + (b1 << 7) + (b2 << 14).
     */
    public byte[] header = new byte[3];
    public byte[] lengthBytes = new byte[2];
    /**
     * One read fills at most 700 bytes, so only the first 700 bytes of a text record are seen.
     */
    public byte[] textBuffer = new byte[700];

    /**
     * Skips offset bytes, then fills the whole array; n is not read, and any I/O failure leaves the
     * array partly filled without signalling.
     */
    public void readResource(byte[] array,String url,int n,int offset) {
        try {
        this.stream = Connector.openInputStream(url);
        this.stream.skip(offset);
        this.stream.read(array);
        this.stream.close();
        }catch(Exception ex){}
                
    }
    
    /**
     * Renders sprite data of the given size into a new mutable image: the image is filled white,
     * the manager paints the sprite over it at 0,0, and the sprite is then removed from the
     * temporary manager.
     */
    public Image createSpriteImage(byte[] data, int width, int height){
        GraphicObjectManager manager = new GraphicObjectManager();
        Sprite sprite = new Sprite(data, 0, width, height, null, 0, 1);
        manager.addObject(sprite);
        sprite.setPosition(0, 0);
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
	        
        g.setColor(0x00);
        manager.paint(image, 0, 0);
        
        manager.deleteObject(sprite);
            
        g = null;
        manager = null;
        sprite = null;
        return image;
    }
    
    /**
     * Returns the keypad character for digit, pound and star key codes, and an empty string for
     * any other code.
     */
    public String keyToString(int code){
         String disp = "";
                switch (code) {
                    case Canvas.KEY_NUM0: {
                        disp = "0";
                        break;
                    }
                    case Canvas.KEY_NUM1: {
                        disp = "1";
                         break;
                    }
                    case Canvas.KEY_NUM2: {
                        disp = "2";
                         break;
                    }
                    case Canvas.KEY_NUM3: {
                        disp = "3";
                        break;
                    }
                    case Canvas.KEY_NUM4: {
                        disp = "4";
                        break;
                    }
                    case Canvas.KEY_NUM5: {
                        disp = "5";
                         break;
                    }
                    case Canvas.KEY_NUM6: {
                        disp = "6";
                         break;
                    }
                    case Canvas.KEY_NUM7: {
                        disp = "7";
                        break;
                    }
                    case Canvas.KEY_NUM8: {
                        disp = "8";
                        break;
                    }
                    case Canvas.KEY_NUM9: {
                        disp = "9";
                         break;
                    }
                    case Canvas.KEY_POUND: {
                        disp = "#";
                         break;
                    }
                    case Canvas.KEY_STAR: {
                        disp = "*";
                         break;
                    }
                }
         return disp;
    }
    
    /**
     * mode picks the file: 0 script, 1 order or 2 image, each suffixed with id, or 99 the
     * inventory file; any other mode opens the bare "resource:" name. n picks the table entry and
     * index picks the field.
     */
    public String readScriptText(int id, int n, int mode, int index) {
        int pos1,length, offset, offset1, offset2;
        String filename = "resource:";
        try {
            offset = n * 3;
            switch (mode) {
                case 0: {
                    filename = (filename + "resource_script");
                    filename = (filename + id);
                    filename = (filename + ".bin");
                    break;
                }
                case 1: {
                    filename = (filename + "resource_order");
                    filename = (filename + id);
                    filename = (filename + ".bin");
                    break;
                }
                case 2: {
                    filename = (filename + "resource_image");
                    filename = (filename + id);
                    filename = (filename + ".bin");
                    break;
                }
                case 99: {
                    filename = (filename + "resource_inv.bin");
                    break;
                }
            }

            this.stream = Connector.openInputStream(filename);
            this.stream.skip(offset);
            this.stream.read(this.header);
            // Example: n = 2 skips 6 bytes; an entry of 5, 1, 0 gives 5 + 128 = 133, so the record
            // starts at byte 6 + 3 + 133 = 142.
            offset2 = this.header[0] + (this.header[1] << 7) + (this.header[2] << 14);
            this.stream.skip(offset2);
            offset1 = -1;
            pos1 = -1;
            this.stream.read(lengthBytes);
            // The length prefix is packed the same way: bytes 1, 44 give 128 + 44 = 172 text
            // bytes.
            length = (lengthBytes[0] << 7) + lengthBytes[1];
            this.stream.read(textBuffer);
            n = 0;
            offset = 0;
            // remember the positions of the first two '@' separators
            for (; n < length; ++n) {
                if (textBuffer[n] == '@') {
                    switch (offset) {
                        case 0: {
                            offset1 = n;
                            break;
                        }
                        case 1: {
                            pos1 = n;
                        }
                    }
                    offset++;
                }
            }

            String disp = "";
            // For "ab@cd@ef" (length 8, separators at 2 and 5): index 0 gives n 0, offset 2, "ab";
            // index 1 gives n 3, offset 5-2-1 = 2, "cd"; index 2 gives n 6, offset 8-5-1 = 2,
            // "ef". With no '@', all three indexes yield the whole text, since the -1 markers make
            // n 0 and offset length.
            switch (index) {
                case 0: {
                    if (offset1 == -1) {
                        n = 0;
                        offset = length;
                    } else {
                        n = 0;
                        offset = offset1;
                    }
                    break;
                }
                case 1: {
                    if (pos1 == -1) {
                        n = offset1 + 1;
                        offset = length - offset1 - 1;
                    } else {
                        n = offset1 + 1;
                        offset = pos1 - offset1 - 1;
                    }
                    break;
                }
                case 2: {
                    n = pos1 + 1;
                    offset = length - pos1 - 1;
                    break;
                }
            }

            // Bytes are decoded with the platform default encoding; a range outside the buffer
            // throws and ends in the catch below.
            disp = new String(this.textBuffer, n, offset);

            this.stream.close();
            this.stream = null;
            return disp;
        } catch (Exception e) {
            try { this.stream.close(); } catch (Exception ex) {}
        }
        
        return null;
    }
    
    /**
     * Scene 6 returns false without reading anything. Every other scene returns true, even when
     * loading stops early, and the fields already written then mix new and older data. offset
     * picks the entry in the same 3-byte table used by readScriptText.
     */
    public boolean loadScene(int param,int offset){
        if(param == 6)
            return false;
        int i,j;
        String st = "resource:";
       try{
           offset=offset*3;
           st=st+"resource_scene"+param+".bin";
           this.stream=Connector.openInputStream(st);
           this.stream.skip(offset);
           this.stream.read(this.header);
           offset=this.header[0]+ (this.header[1]<<7)+(this.header[2]<<14);
           this.stream.skip(offset);
           // Record layout: block count, then for each block its size and that many item id/tag
           // pairs; event count, then for each event its size, its pairs and its kind, scene,
           // group and key bytes; finally the granted item. At end of stream read returns -1,
           // which is stored as -1, so a negative count skips its loop.
           Incubus.canvas.sceneData.blockCount=(byte)this.stream.read();           
           // At most 3 text blocks of 4 entries fit; larger counts overflow the arrays and end
           // loading early through the catch.
           for(i=0;i< Incubus.canvas.sceneData.blockCount;i++){
               Incubus.canvas.sceneData.blockSizes[i]=(byte)this.stream.read();
               for(j=0;j<Incubus.canvas.sceneData.blockSizes[i];j++){
                   Incubus.canvas.sceneData.blockItemIds[i][j]=(byte)this.stream.read();
                   Incubus.canvas.sceneData.blockTags[i][j]=(byte)this.stream.read();
                   
               }
             
           }
            Incubus.canvas.sceneData.eventCount=(byte)this.stream.read();    
            // At most 6 events of 4 entries fit, as for text blocks.
            for(i=0;i<Incubus.canvas.sceneData.eventCount;i++){
                 Incubus.canvas.sceneData.eventSizes[i]=(byte)this.stream.read();
                 for(j=0;j<Incubus.canvas.sceneData.eventSizes[i];j++){
                     Incubus.canvas.sceneData.eventItemIds[i][j] = (byte)this.stream.read();
                     Incubus.canvas.sceneData.eventTags[i][j] = (byte)this.stream.read();
                 }
                 Incubus.canvas.sceneData.eventKinds[i]=(byte)this.stream.read();
                 Incubus.canvas.sceneData.eventScenes[i]=(byte)this.stream.read();
                 Incubus.canvas.sceneData.eventGroups[i]=(byte)this.stream.read();
                 Incubus.canvas.sceneData.eventKeys[i]=(byte)this.stream.read();
            }
             Incubus.canvas.sceneData.grantedItem=  (byte)this.stream.read();
             this.stream.close();
             System.gc();
        }catch(Exception ex){
           try{ this.stream.close(); }catch(Exception e){}
           return true;
           
        }
       return true;
       
    }
    

}
