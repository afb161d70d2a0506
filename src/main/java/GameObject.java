/**
 * Base game object with a type and type-specific update logic.
 */
public class GameObject implements Tickable {

   public boolean frozen = false;                 // animation/movement frozen
    public short type;                 // entity type (behavior selector)
   public Vector2 location;                 // current position/velocity vector

    public short hitPoints;
     public short delay;
   public short partnerId;                 // link to another object by index
   public short targetId;                 // linked activation/spawn object index




     public boolean armed = false;
     public short[] frameSequence;          // object ids spawned one after another
     public short[] animFrames;
     public short[] tileIds;
    public short actionId;
   public int countdown;              // countdown timer (frames)

  public short spawnId;
   public short exitId;
    public byte layer;
       public byte subFrame = 0;
      public int phase = 0;              // active state (boolean as int)
    public byte repeat = 0;
    public byte frameIndex = 0;          // current index into frameSequence
   public int delayTicks;             // delay between sequence steps
   public GameObject() {}

    public GameObject(int eventType) {
       frozen = false;
       this.type = (short) eventType;
       this.targetId = -1;
       this.partnerId = -1;
       this.actionId = -1;

        }

   public void update() {
      if (frozen) return;
      switch (type) {
         case 101: {   // spawn frameSequence one by one
            if (delayTicks > -1) {
               if (delayTicks == 0) {
                  // Spawns one id per step and waits countdown ticks between spawns. The sequence
                  // then resets so it can be restarted by setting delayTicks.
                  if (frameIndex < frameSequence.length) {
                     GameCore.world.runEvent(frameSequence[frameIndex], this.layer, this.actionId, true);
                     frameIndex++;
                     delayTicks = countdown;
                  } else {
                     delayTicks = -1;   // sequence complete
                     frameIndex = 0;
                  }
               } else {
                  delayTicks--;
               }
            }
            break;
         }
         case 104: {   // delayed activation
            if (countdown != -1) {
               // Counts down in steps of 10; for example 25 fires on the third tick.
               countdown = countdown - 10;
               if (countdown < 0) {
                  GameCore.world.runEvent(targetId, this.layer, exitId, true);
                  // -1 marks the activation as spent, so it fires only once.
                  countdown = -1;
               }
            }
            break;
         }
      }
   }


}
