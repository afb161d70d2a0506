/**
 * Lightweight 2D point/vector.
 */
public class Vector2 implements Tickable {

    public int posX;
    public int posY;

    public Vector2() {
      this.posX = 0;
        this.posY = 0;
    }

    public Vector2(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }
    public Vector2(Vector2 other) {
        this.posX = other.posX;
        this.posY = other.posY;
    }

    // === Assignment ===
    public void copyFrom(Vector2 other) {
        this.posX = other.posX;
        this.posY = other.posY;
    }

    public void setXY(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    // === Arithmetic ===

     // returns a new Vector2, no mutation
     public Vector2 minus(Vector2 other) {
        // Allocates a new vector on every call.
        return new Vector2(this.posX - other.posX, this.posY - other.posY);
    }



                                          // this = this * scalar
    public void scaleFixed(int scalar) {
        // Scales both axes in place through fixedMultiply.
        this.posX = GameData.fixedMultiply(posX,scalar);
        this.posY = GameData.fixedMultiply(posY,scalar);
    }

}
