/*
 * Wraps an Image that is decoded at once from a resource or byte range, or kept as raw bytes by
 * fromResource and fromByteRange until releaseData decodes it. Sub-sheets share the parent's Image
 * and draw only their region through drawRegion; splitGrid and splitColumns build them row by row.
 * Decode failures are swallowed, leaving image null and the size 0 on a new sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a J2ME Image with convenience drawing.
 * Can either create a sub-image (view into a parent) or
 * load from resource bytes.
 */
public class SpriteSheet implements Tickable {
      public Image image;
      public byte[] imageData;
      /**
       * Used by draw; drawTransformed takes its own transform.
       */
      private int transform =0;// TRANS_NONE
      /**
       * Top-left of this sheet inside image; 0 for a sheet decoded from bytes.
       */
      private int regionX;
      private int regionY;
      public short width;
      public short height;

      public SpriteSheet(int assetId) {
         createImage(GameCore.loadResource(assetId));
      }
      public SpriteSheet(){}
      /**
       * Keeps the raw bytes undecoded; releaseData must run before the sheet can draw.
       */
      public  static SpriteSheet fromResource(int assetId){
         SpriteSheet sheet=new SpriteSheet();
         sheet.imageData=GameCore.loadResource(assetId);
         return sheet;
      }

      /**
       * A failed decode, including imageData already being null, is swallowed and leaves image as
       * it was; the bytes are dropped either way.
       */
      public void releaseData(){

         createImage(imageData);
         imageData=null;
      }


      public SpriteSheet(byte [] b,String name) {
         createImage(b);
      }

      public SpriteSheet(byte [] b,int off,int len) {
         createImageRegion(b,off,len);
      }

    public static SpriteSheet fromByteRange(byte b[],int off, int len){
        SpriteSheet sheet=new SpriteSheet();
        // Copies the range, so later changes to the source array do not reach the sheet.
        sheet.imageData = new byte[len];
        System.arraycopy(b, off, sheet.imageData, 0, len);
        return sheet;
     }

      private void createImage(byte [] b){
        try{
                GameCore.freeMemory();
                image = Image.createImage(b, 0, b.length);
                width = (short) image.getWidth();
                height = (short) image.getHeight();

            } catch (Exception ignored) {
            }
      }
      private void createImageRegion(byte [] b,int off,int len){
        try{
        image=Image.createImage(b, off, len);
        width = (short)image.getWidth();
        height = (short)image.getHeight();

      } catch (Exception ignored) { }
      }
      /**
       * Create a sub-image view into a parent SpriteSheet.
       * Shares the underlying Image data with the parent.
       */
      public SpriteSheet(SpriteSheet parentSheet, int regionX, int regionY,
                  int regionWidth, int regionHeight) {
         // Share the parent's image
         this.image = parentSheet.image;
         this.regionX = regionX;
          this.regionY = regionY;
          // Clamped to the part of the image right of regionX: a 100-pixel image with regionX 90
          // and regionWidth 16 gives width 10.
          this.width =(short) Math.min(regionWidth, image.getWidth() - regionX);
          this.height =(short) Math.min(regionHeight, image.getHeight() - regionY);
      }

    public SpriteSheet[] splitColumns(int colCount) {
        // A 64-wide sheet in 4 columns gives 16-pixel cells at full height.
        int colWidth = width / colCount;
        return splitGrid(colWidth, height);
    }

   public SpriteSheet[] splitGrid(int cellW, int cellH) {
      int colCount = width / cellW;
      int rowCount = height / cellH;
      // Only whole cells are made; leftover pixels at the right and bottom are dropped. A 64×32
      // sheet with 16×16 cells gives 8 cells, and cell 5 starts 16 pixels right of and below this
      // sheet's region origin.
      SpriteSheet[] cells = new SpriteSheet[rowCount * colCount];
      int idx = 0;
      for (int r = 0; r < rowCount; r++) {
         for (int c = 0; c < colCount; c++) {
            cells[idx++] = new SpriteSheet(this,
                  regionX + c * cellW, regionY + r * cellH, cellW, cellH);
         }
      }
      return cells;
   }

      // === Drawing ===

    public void draw(Graphics g, int x, int y) {
        g.drawRegion(image, regionX, regionY, width, height,
                          transform, x, y,
                          Graphics.TOP | Graphics.LEFT);
    }


    public void drawTransformed(Graphics g, int x, int y, int transformMode) {
        // Skipped only when the region ends both left of and above the origin.
        if(x+width<0&&y+height<0)return;
        g.drawRegion(image, regionX, regionY, width, height,transformMode, x, y, Graphics.TOP | Graphics.LEFT);
    }




}
