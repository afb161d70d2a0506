/*
 * Defines the actors the ball meets, each built from a numeric type that selects its collision
 * shape, size and behaviour. The constructor picks a shape (circle, box or none) by type and reads
 * a packed size from GameCanvas.frameData for the current world variant. Each update runs the
 * type's timer: an animation hold, a countdown that hides the ball and then sets its release
 * velocity, or a capture that cycles the ball's frames. Timers fire world events through
 * GameCore.world.runEvent and then advance the sprite frame. collidesWith tests the ball against
 * the shape and leaves a contact vector in location for the caller.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A table actor that the ball meets: bumpers, targets, holes, gates, lamps and the like.
 */
public class Enemy extends GameObject {

   /**
    * Ball and actor must hold the same value, or collidesWith returns false without testing.
    */
   public byte group;
   public int bounceForce;
   public short spriteId;         // -1 if no sprite
   public Vector2 position;
   public Vector2 screenPos;
    public int width;
    public int height;
    /**
     * Pixel size of the filled circles drawShape paints; Player.setRoute sets it from the sprite's
     * frame size.
     */
    public short boundWidth, boundHeight;
   public int animFrame;          // current animation frame index
   /**
    * -1 keeps the frame index that makeFrameRef gives; any other value is written into the frame
    * by startAnim and stopAnim.
    */
   public int cellIndex=-1;
   /**
    * Step passed to GameData.advanceFrame each tick; for type 30 the value 1 also means idle, and
    * startAnim switches it to 2.
    */
   public int animMode=1;
    public byte category;         // collision shape: -1=none, 0=circle, 1=box
   public Enemy(int objectType, int x, int y, short sprite, byte group) {
      // type is not assigned yet at this point
      if ((super.type < 300)| (super.type==110)| (super.type==109)) {
         // super.type still holds the field default 0 here, because GameObject() assigns nothing,
         // so this test passes and every Enemy gets both positions.
         position = new Vector2(x, y);       // store world position
         // The scaled coordinate is shifted right by 10, the opposite of the <<10 applied to width
         // and height below.
         screenPos = new Vector2(GameScreen.scaleView(x, true)>>10, GameScreen.scaleView(y, true)>>10);
      }
      this.group = group;
      // -1 means no frame reference; update advances frames only while this or spriteId is not -1.
      this.animFrame = -1;
      this.spriteId = sprite;
      frozen = false;
      // --- base init + type-specific defaults ---
      super.type  = (short) objectType;
      super.targetId = -1;
      super.eventId = -1;
      super.eventParam = -1;
      switch (super.type) {
         // Type 6 starts armed, then falls through to take a circle shape.
         case 6:
            super.armed= true;

         case 0:
         case 5:
         case 7:
         case 8:
         case 9:
         case 20:
         case 25:
         case 26:
         case 27:
         case 29:
         case 30:
            category = 0;
            this.location = new Vector2();
            break;

         case 10:
         case 11:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 21:
         case 22:
         case 28:
            // Box types span from position to position plus width and height.
            this.category = 1;
            this.location = new Vector2();
            break;

         // No shape and no location vector; collidesWith returns before using either.
         default:
            category = -1;
            break;
      }

      if (category != -1) {
         // The low byte is the width and the bits from 8 up are the height, each shifted into <<10
         // units: 5653 (row 0, type 0) gives width 21 and height 22. Rows hold 31 entries, so only
         // types 0 to 30 can be looked up.
         width = (GameCanvas.frameData[GameCore.world.variant][super.type] & 0xff)<<10;
         height   = GameCanvas.frameData[GameCore.world.variant][super.type]>>8<<10;

      }


   }
   public void drawSprite(Graphics gfx, int offsetX, int offsetY) {
      GameData.drawFrame(gfx, spriteId,animFrame,this.screenPos.posX + offsetX, this.screenPos.posY + offsetY);
   }
    /**
     * Only types 6 and 23 draw a shape; every other type draws nothing here.
     */
    public void drawShape(Graphics gfx, int offsetX, int offsetY) {
      switch (type) {
         case 6: {
            GameCanvas.setColor(gfx, 12302520);
            gfx.fillArc(screenPos.posX + offsetX, screenPos.posY + offsetY, boundWidth, boundHeight, 0, 360);
            GameCanvas.setColor(gfx, 0x00FFFFFF);
            // A one-pixel line half the circle's width, starting a quarter of the way in, at half
            // its height.
            gfx.fillRect(screenPos.posX + offsetX + (this.boundWidth>>2), screenPos.posY + offsetY+(boundHeight>>1), this.boundWidth>>1, 1);
            break;
         }

         case 23: {
            // phase 0 and 1 select different colour pairs; for type 23, startAnim sets phase to 1
            // and stopAnim sets it to 0.
            GameCanvas.setColor(gfx, phase == 0 ? 7558180 : 10446864);
            gfx.fillArc(screenPos.posX + offsetX, screenPos.posY + offsetY, this.boundWidth, this.boundHeight, 0, 360);
            GameCanvas.setColor(gfx, phase == 0 ? 9337128 : 13740823);
            // The inner circle is inset one pixel on every side, leaving a one-pixel ring of the
            // outer colour.
            gfx.fillArc(screenPos.posX + offsetX + 1, screenPos.posY + offsetY + 1, this.boundWidth - 2, this.boundHeight - 2, 0, 360);
            break;
         }
      }
   }
   // === Update: type-specific logic ===

    public void update() {
       if (frozen) return;
       switch (type) {

          // Animation sequences
          case 30:
             // Type 30 idles while animMode is 1; after startAnim sets it to 2, it falls into the
             // timed hold below.
             if (animMode == 1) {
                break;
             }
          case 0:
          case 1:
          case 2:
          case 12:
          case 13:
          case 14:
             // The hold runs while the sprite shows a frame whose index is not 0 or while a count
             // is under way.
             if ((spriteId != -1 && GameData.getSpriteIndex(animFrame) != 0) || delayTicks > -1) {
                int limit = 24;
                if (type == 0) limit = 18;
                else if (type == 13 || type == 12 || type == 14)
                   limit = 40;
                // Example: type 0 starting from delayTicks 0 reaches 18 after 18 ticks and stops
                // on the 19th; types 12 to 14 hold to 40, the others to 24.
                if (delayTicks < limit) {
                   delayTicks++;
                } else {
                   stopAnim();
                   delayTicks = -1;
                   // A type 30 ending with phase 1 runs its target event and event 23 when
                   // world.exitOpen is set; otherwise a ball in state 3 gets release velocity (0,
                   // 1024) and event 11 goes to eventId.
                   if (type == 30 && this.phase == 1) {
                      if (GameCore.world.exitOpen) {
                         if (super.targetId > -1) GameCore.world.runEvent(super.targetId, this.eventAction, -1, true);
                         GameCore.world.runEvent(0, 23, -1, false);
                      } else if (GameCore.world.player.state == 3) {
                         GameCore.world.player.releaseVelocity.setXY(0, 1024);
                         GameCore.world.runEvent(super.eventId, 11, 0, true);
                      }
                      phase = 0;
                   }
                }
             }
             break;

          // Countdown timer entities
          case 22:
             // Falls through to the type 7 countdown, with heading pinned to 180.
             heading = 180;
          case 7:
             if (countdown > 0) {
                countdown--;
                // In the last 25 ticks the ball is hidden once and the animation starts.
                if (countdown < 26 && GameCore.world.player.visible) {
                   GameCore.world.player.visible = false;
                   startAnim();
                }
                // At zero the ball gets a release velocity along heading, unless heading is below
                // 0; then event 11 goes to eventId and the animation stops.
                if (countdown == 0) {
                   if (heading > -1) {
                      int speed = GameData.fixedMultiply(15360, 15360);
                      GameCore.world.player.releaseVelocity.setXY(
                         GameData.fixedMultiply(GameData.sine(heading), speed), GameData.fixedMultiply(GameData.cosine(heading), speed));
                   }
                   GameCore.world.runEvent(super.eventId, 11, 0, true);
                   stopAnim();
                }
             }
             break;

          case 10:
          case 11:
             if (countdown > 0) {
                countdown--;
                // If the animation has not wrapped yet, countdown goes back to 1, so the check
                // repeats each tick until it does.
                if (countdown == 0) {
                   if (GameData.isWrapped(animFrame)) {
                      stopAnim();
                   } else {
                      countdown = 1;
                   }
                }
             }
             break;

          case 27:
             if (countdown > 0) {
                --countdown;
                // Unarmed: the ball is hidden once countdown is below 25. Until then each tick
                // moves player.routeIndex to the next value in 0..7 (from -1 it goes to 0) and
                // shows it through setRoute(0, ...).
                if (!(super.armed)) {
                   if (countdown < 25 && GameCore.world.player.visible) {
                      GameCore.world.player.visible = false;
                      startAnim();
                   } else if (GameCore.world.player.visible) {
                      GameCore.world.player.routeIndex = (GameCore.world.player.routeIndex + 1) % 8;
                      GameCore.world.player.setRoute(0, GameCore.world.player.routeIndex);
                   }
                } else if (spriteId == -1 || GameData.isWrapped(animFrame)) {
                   GameCore.world.player.visible = true;
                   stopAnim();
                }

                // At zero animMode returns to 1. An unarmed actor hands the ball on through its
                // target event and keeps it hidden. An armed one sends event 11, launches the ball
                // along heading at scale 30720 and disarms.
                if (countdown == 0) {
                   animMode = 1;
                   if (!(super.armed)) {
                      if (super.targetId > -1) {
                         GameCore.world.runEvent(super.targetId, this.eventAction, super.eventParam, true);
                         GameCore.world.player.visible = false;
                      }
                   } else {
                      int scale = 30720;

                      GameCore.world.runEvent(super.eventId, 11, 0, true);

                      GameCore.world.player.releaseVelocity.setXY(GameData.fixedMultiply(GameData.sine(heading), scale), GameData.fixedMultiply(GameData.cosine(
                              heading), scale));
                      super.armed = false;
                   }
                }
             }
             break;
       }

       if (animFrame != -1 || spriteId != -1) {
          animFrame = GameData.advanceFrame(spriteId, animFrame, animMode);
       }
    }

     /**
      * Other types get frame reference 1, with cellIndex applied when set, and type 23 gets phase
      * 1 even without a sprite; type 30 only switches animMode to 2.
      */
     public void startAnim() {
       if(type!=30) {
      if (spriteId != -1) {
      animFrame =   GameData.makeFrameRef(1);
            if (cellIndex > -1) {
               animFrame =  GameData.withFrameIndex(spriteId, animFrame, cellIndex);
            }
         }
         if (type == 23) phase = 1;
      }
       else { animMode=2;}
    }
     /**
      * Mirrors startAnim with frame reference 0, but leaves animMode alone, so a type 30 stays at
      * 2.
      */
     public void stopAnim() {
        if (spriteId != -1) {
           animFrame =  GameData.makeFrameRef(0);
           if (cellIndex > -1) {
              animFrame =  GameData.withFrameIndex(spriteId, animFrame, cellIndex);
           }
        }
        if (type == 23) phase = 0;
     }



    public boolean collidesWith(Player ball) {
       if (ball.group != group || this.category == -1) return false;
       switch (category) {
          case 0: {
             // A type 7 that is still counting down ignores the ball.
             if (type == 7 && countdown > 0) return false;

             int halfW = (this.width )>>1;
             // The centre uses halfW on both axes, so the circle is sized from width alone.
             int cx = this.position.posX + halfW;
             int cy = this.position.posY + halfW;
             // location keeps the unnormalised offset from centre to ball for the caller.
             this.location.setXY(ball.position.posX - cx, ball.position.posY - cy);
             int radius = halfW;
             if (type == 7) { radius >>= 2; }
            else if (type == 20) { radius >>= 1; }
             int dist =  GameData.lengthSquared(this.location);
             // 8192 is the ball radius; BALL_RADIUS_SQUARED is its square. Example: width 21504
             // gives halfW 10752, which type 7 quarters to 2688, so the limit is 10880 squared.
             // dist 0, with the ball exactly at the centre, counts as no hit.
             return dist > 0 && dist <= GameData.fixedMultiply(8192 + radius, 8192 + radius);
          }
          case 1: {
            if (GameData.circleTouchesBox(
                  this.position.posX,
                  this.position.posY,
                  this.position.posX + this.width,
                  this.position.posY + this.height,
                  ball.position.posX,
                  ball.position.posY,
                  8192,
                  Player.BALL_RADIUS_SQUARED
             )) {
                // The normal depends on which side the ball centre lies beyond, checked in the
                // order right, greater y, left. Any other case, including a centre inside the box,
                // gets (0, -1024).
                if (ball.position.posX > this.position.posX && ball.position.posX > this.position.posX + this.width) {
                   this.location.setXY(1024, 0);
                   } else if (ball.position.posY > this.position.posY && ball.position.posY > this.position.posY + this.height) {
                   this.location.setXY(0, 1024);
                   } else if ( (ball.position.posX < this.position.posX)) {
                   this.location.setXY(-1024, 0);
                   } else {
                   this.location.setXY(0, -1024);
                }
                return true;
             }
             break;
          }
       }

       return false;
    }



}
