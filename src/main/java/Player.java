/**
 * The ball: an Enemy with velocity, rail, launcher and animation state.
 */
public class Player extends Enemy implements Tickable {
   public Vector2 force;
   public static int instanceCount = 0;
   /**
    * Each ball takes the next counter value, so ids run 0, 1, 2 in order of creation.
    */
   public int instanceId = instanceCount++;
   public static final int BALL_SIZE = GameScreen.scaleView(16, false);
   public static final int BOMB_LIMIT = GameData.fixedMultiply(16384, 16384);
   /**
    * Square of the 8192 ball radius that Enemy.collidesWith adds to actor radii.
    */
   public static final int BALL_RADIUS_SQUARED = GameData.fixedMultiply(8192, 8192);
   public static final int RELOAD_TIME = GameData.fixedMultiply(4096, 4096);
   public int speedSquared;
   public int color;
   public Vector2 velocity;
   public int ammo2;
   public int launchStage;
   public byte weaponType;
   public Vector2 releaseVelocity;
   // Movement state
    public byte speed;
   public byte weaponSlot;
    public short state;                     // character state id
   public Vector2 lastPos;
   public int animSpeed;
   public int routeIndex;               // current route index
   public int turnTimer;
   public int direction;
   public int stepSize;
   public int lastAim;
   public int lastFire;
   // Rail and bounce state, kept by GameScreen
   public int segment;                  // rail piece, -1 when free
   public int segmentDir;               // +1 or -1 along the rail
   public Vector2 railPoint;            // rail end the ball heads toward
   public int lastTouched;              // actor touched last, -1 for none
   public int lastTrigger;              // trigger piece touched last, -1 for none
   public int bounceFlags;
   public int bounceStrength;
   public int contactSide;
   // Flags
   public boolean canMove;             // movement enabled
   public boolean visible;              // drawn
   public boolean invulnerable;
   public boolean moved;
    public Player() {
      // Type 300 gets no collision shape, so the ball's width and height stay 0.
      super(300, 0, 0, (short) -1, (byte) -1);
       // Replaces the position the Enemy constructor built from (0, 0).
       this.position = new Vector2();
      this.velocity = new Vector2();
      this.releaseVelocity = new Vector2();
      this.location = new Vector2();
      this.force = new Vector2();
      this.lastPos = new Vector2();
      this.railPoint = new Vector2();
      this.speedSquared = 0;
      this.color = 10878976;
      this.ammo2 = -1;
      this.weaponType = -1;
      this.speed = 4;
      this.state = 0;
      this.animSpeed = 30;
      // Starts at -1 so the first step of Enemy.update's capture cycle, (routeIndex + 1) % 8,
      // gives 0.
      this.routeIndex = -1;
      this.turnTimer = -1;
      this.direction = 1;
      this.stepSize = 1;
      this.lastAim = -1;
      this.lastFire = -1;
      this.segment = -1;
      this.lastTouched = -1;
      this.lastTrigger = -1;



      this.canMove = true;
      this.visible = true;
      this.invulnerable = false;
      this.weaponSlot = (byte) -1;




   }
   public void setEnabled(boolean enabled) { }
   /**
    * State 1 locks movement and plays route 1. State 2 resets hitCount, plays route 3 and falls
    * back to state 0, so it is never kept. State 3 restarts the current sprite at animation 0.
    */
   public void setState(short state) {
      this.state = state;
      switch (this.state) {
         case 0:
            this.canMove = true;
            break;

         case 1:
            this.delayTicks = 0;
            this.setRoute(1, -1);
            this.canMove = false;
            this.animMode = 25;
            break;
         case 2:
            this.hitCount = 0;
            this.setRoute(3, -1);
            this.state = 0;
            this.canMove = true;
            break;
         case 3:
            // The current spriteId is used as the route type: 0 keeps sprite 0 and 1 gives sprite
            // 1, both at animation 0.
            this.setRoute(this.spriteId, 0);
            break;
      }
   }
   /**
    * Picks sprite and animation by route type, restarts at frame 0 and copies that sprite's frame
    * size into boundWidth and boundHeight. Other route types keep spriteId, which must then
    * already index GameData.frameWidth.
    */
   public void setRoute(int routeType, int flag) {
      int animation = 0;
      switch (routeType) {
         case 0:
            this.spriteId = 0;
            animation = flag;
            break;
         case 3:
            this.spriteId = 1;
            animation = 1;
            break;
         case 1:
            this.spriteId = 1;
            animation = 0;
            break;

         default:
            break;
      }
      this.animFrame = GameData.packFrameRef(animation, 0);
      this.boundWidth = GameData.frameWidth[(this.spriteId)];
      this.boundHeight = GameData.frameHeight[(this.spriteId)];
      // updateRoute steps with animSpeed, not the animMode that Enemy.update uses.
      this.animSpeed = 1;
   }
   public int hitCount;
   public void updateRoute() {
      // In state 3 the frame is held still.
      if (this.state != 3) {
         // Sprite 1 in state 0 plays once: when its animation wraps, the ball returns to route 0,
         // animation 0.
         if (this.spriteId == 1 && this.state == 0 && GameData.isWrapped(this.animFrame)) {
            this.setRoute(0, 0);
         }
         this.animFrame = GameData.advanceFrame(this.spriteId, this.animFrame, this.animSpeed);
      }
   }
}
