/**
 * Base game object with a type and type-specific update logic.
 */
public class GameObject implements Tickable {

   public boolean frozen = false;                 // animation/movement frozen
    public short type;                 // entity type (behavior selector)
   public Vector2 location;                 // contact normal, written by the collision tests

    public short heading;
     public short delay;
   public short eventId;                 // id that events address this object by
   public short targetId;                 // linked activation/spawn object index




     public boolean armed = false;
     public short[] stepTargets;          // ids that the steps send events to, one after another
     public short[] stepActions;
     public short[] stepParams;
    public short eventParam;
   public int countdown;              // countdown timer (frames)

  public short listIndex;
   public short scoreValue;
    public byte eventAction;
       public byte stepLimit = 0;
      public int phase = 0;              // active state (boolean as int)
    public byte stepStart = 0;
    public byte stepIndex = 0;          // current index into stepTargets
   public int delayTicks;             // delay between sequence steps
   public GameObject() {}

    public GameObject(int eventType) {
       frozen = false;
       this.type = (short) eventType;
       this.targetId = -1;
       this.eventId = -1;
       this.eventParam = -1;

        }

   public void update() {
      if (frozen) return;
      switch (type) {
         case 101: {   // spawn stepTargets one by one
            if (delayTicks > -1) {
               if (delayTicks == 0) {
                  // Spawns one id per step and waits countdown ticks between spawns. The sequence
                  // then resets so it can be restarted by setting delayTicks.
                  if (stepIndex < stepTargets.length) {
                     GameCore.world.runEvent(stepTargets[stepIndex], this.eventAction, this.eventParam, true);
                     stepIndex++;
                     delayTicks = countdown;
                  } else {
                     delayTicks = -1;   // sequence complete
                     stepIndex = 0;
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
                  GameCore.world.runEvent(targetId, this.eventAction, scoreValue, true);
                  // -1 marks the activation as spent, so it fires only once.
                  countdown = -1;
               }
            }
            break;
         }
      }
   }


}
