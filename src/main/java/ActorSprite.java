/*
 * Draws an actor's three-part body and, while animating, the effect frames its current kind fires
 * on a schedule driven by a counter. setState moves the actor and forwards level, palette and mode
 * to GameState only when they differ from the cached copies, arming the shared Geometry.cooldown
 * on a mode change. Each triggered shot in animate then calls tickCooldown, which counts that
 * shared value down and drops kind to 0 once it runs out. paint places the head, body and tail
 * parts through paintParts before drawing them, while animate reads per-kind muzzle offsets from
 * the static offsets table, turns facing into an angle step with angleOf and draws through
 * GameState.drawFrame or drawSpread.
 */
import javax.microedition.lcdui.Graphics;

public class ActorSprite extends Entity {
   /**
    * level, palette and mode start at -1 so the first setState call passes each of them on to
    * GameState, as long as the real value is not -1.
    */
   public int level = -1;
   public int palette = -1;
   public int mode = -1;
   /**
    * Holds the result of canShoot(slot), refreshed at the end of each setState call.
    */
   public boolean active;
   public int slot;
   /**
    * animate draws nothing unless this is set.
    */
   public boolean animating;
   /**
    * Selects the effect branch in animate; once tickCooldown resets it to 0, animate runs the kind
    * 0 branch and the cooldown stops counting.
    */
   public int kind;
   /**
    * Records whether the current counter value fired; set by every animate branch that has a
    * schedule.
    */
   private boolean triggered;
   /**
    * Frame numbers that kind 18 steps through, one per animate call.
    */
   private byte[] frameSeq;
   /**
    * Counts kind 18 firings; frameIndex is the current position in frameSeq.
    */
   private int tick;
   private int frameIndex;
   // Per-kind x/y offset pairs, indexed by facing << 1.
   public static byte[][] offsets;

   public ActorSprite() {
      // The starting kind is entry 2 of the shared default table; the sequence goes 0,1,1,0 and
      // then 2,3,4,4,3,2, so kind 18 plays each run forward and back.
      this.kind = GameState.defaultKinds[2];
      this.frameSeq = new byte[]{(byte)0, (byte)1, (byte)1, (byte)0, (byte)2, (byte)3, (byte)4, (byte)4, (byte)3, (byte)2};
   }

   /**
    * Counts down the cooldown shared through Geometry, only while GameState.phase is 2 and kind is
    * non-zero; at 0 or less the actor falls back to kind 0. Example: with a cooldown of 100 armed
    * by setState, the 100th counted shot sets kind to 0.
    */
   private void tickCooldown() {
      if(this.kind != 0 && GameState.phase == 2) {
         --Geometry.cooldown;
         if(Geometry.cooldown <= 0) {
            this.kind = 0;
         }
      }

   }

   /**
    * The position is always written, but level, palette and mode reach GameState only when they
    * change, so repeating a call with the same values changes nothing else.
    */
   public void setState(int x, int y, int level, int palette, int mode) {
      this.posX = x;
      this.posY = y;
      if(this.level != level) {
         GameState.setLevel(level);
         this.level = level;
         // A level change also resets both delays to 24.
         this.fireDelay = 24;
         this.reloadDelay = 24;
      }

      if(this.palette != palette) {
         GameState.setPalette(palette);
         this.palette = palette;
      }

      if(this.mode != mode) {
         GameState.setMode(mode);
         // The cooldown length depends on the kind of GameState.mainSprite, not on this actor's
         // kind: 300 for kinds 18, 8, 9 and 4, 100 for 5, 12 and 22, and 200 otherwise. It is
         // armed only while this actor's kind is non-zero.
         if(this.kind != 0) {
            if(GameState.mainSprite.kind != 18 && GameState.mainSprite.kind != 8 && GameState.mainSprite.kind != 9 && GameState.mainSprite.kind != 4) {
               if(GameState.mainSprite.kind != 5 && GameState.mainSprite.kind != 12 && GameState.mainSprite.kind != 22) {
                  Geometry.cooldown = 200;
               } else {
                  Geometry.cooldown = 100;
               }
            } else {
               Geometry.cooldown = 300;
            }
         }

         // Cached after setMode, so a later call with the same mode skips both setMode and the
         // cooldown reset.
         this.mode = mode;
      }

      this.active = this.canShoot(this.slot);
   }

   /**
    * In this class every slot is accepted.
    */
   public boolean canShoot(int slot) {
      return true;
   }

   public void paint(Graphics graphics, int viewX, int viewY) {
      // paintParts must run first so each part has this frame's position and frame number before
      // it draws onto graphics.
      this.paintParts(viewX, viewY);
      GameState.headPart.paint(graphics);
      GameState.bodyPart.paint(graphics);
      GameState.tailPart.paint(graphics);
   }

   public void paintParts(int viewX, int viewY) {
      // All three parts share one screen point, the world position minus the view origin, and
      // every branch below gives them the same frame too.
      int headX = this.posX - viewX;
      int headY = this.posY - viewY;
      int headFrame = 0;
      int bodyX = this.posX - viewX;
      int bodyY = this.posY - viewY;
      int bodyFrame = 0;
      int tailX = this.posX - viewX;
      int tailY = this.posY - viewY;
      int tailFrame = 0;
      // Type 0 asks frameFor with 0 and types 1 and 4 ask it with 8, both keyed on facing; any
      // other type keeps frame 0.
      switch(this.type) {
      case 0:
         headFrame = GameState.frameFor(0, this.facing);
         bodyFrame = headFrame;
         tailFrame = headFrame;
         break;
      case 1:
      case 4:
         headFrame = GameState.frameFor(8, this.facing);
         bodyFrame = headFrame;
         tailFrame = headFrame;
         break;
      default:
         break;
      }

      GameState.headPart.paint(headX, headY, headFrame);
      GameState.bodyPart.paint(bodyX, bodyY, bodyFrame);
      GameState.tailPart.paint(tailX, tailY, tailFrame);
   }

   /**
    * A branch whose schedule matches counter sets triggered, ticks the cooldown (every kind but
    * 19) and draws frames at posX/posY plus the offset pair for the facing.
    */
   public void animate(int counter) {
      if(this.animating) {
         byte offsetX;
         byte offsetY;
         int angle;
         switch(this.kind) {
         case 0:
         case 1:
         case 2:
            // Kinds 0 to 2 each read their own offsets row; the pair for facing f sits at entries
            // 2f and 2f+1, so facing 3 reads entries 6 and 7.
            offsetX = offsets[this.kind][0 + (this.facing << 1)];
            offsetY = offsets[this.kind][1 + (this.facing << 1)];
            // Fires when counter mod 6 is 2 or 4; counter 8 fires (8 mod 6 = 2), but 6 and 9 do
            // not.
            this.triggered = counter % 6 >= 1 && counter % 2 == 0;
            if(this.triggered) {
               this.tickCooldown();
               angle = angleOf(this.facing);
               int length = 18;
               if(this.kind == 1) {
                  length = 21;
               }

               // The second frame sits length steps from the muzzle along angle (21 for kind 1, 18
               // otherwise), so each shot draws one frame at the muzzle and one at the tip.
               int[] tip = Geometry.offsetPoint(this.posX + offsetX, this.posY + offsetY, -length, angle);
               GameState.drawFrame(GameState.sprites, this.posX + offsetX, this.posY + offsetY, 0, this.kind, this.facing, length, angle, 0);
               GameState.drawFrame(GameState.sprites, tip[0], tip[1], 0, this.kind, this.facing, length, angle, 0);
            }
            break;
         case 3:
         case 4:
            offsetX = offsets[2][0 + (this.facing << 1)];
            offsetY = offsets[2][1 + (this.facing << 1)];
            // Fires only when counter mod 6 is 3, such as at 3, 9 and 15.
            this.triggered = counter % 6 >= 1 && counter % 3 == 0;
            if(this.triggered) {
               this.tickCooldown();
               angle = angleOf(this.facing);
               int length = 18;
               this.drawSpread(GameState.sprites, this.posX + offsetX, this.posY + offsetY, 0, this.kind, this.facing, length, angle, this.kind, 0);
               // Adding 35 modulo 37 steps two back around the 37-step circle, so with angle 0 the
               // spreads use steps 0, 35 and 2; kind 4 adds the neighbours 36 and 1.
               this.drawSpread(GameState.sprites, this.posX + offsetX, this.posY + offsetY, 0, this.kind, this.facing, length, (angle + 35) % 37, this.kind, 0);
               this.drawSpread(GameState.sprites, this.posX + offsetX, this.posY + offsetY, 0, this.kind, this.facing, length, (angle + 2) % 37, this.kind, 0);
               if(this.kind == 4) {
                  this.drawSpread(GameState.sprites, this.posX + offsetX, this.posY + offsetY, 0, this.kind, this.facing, length, (angle + 36) % 37, this.kind, 0);
                  this.drawSpread(GameState.sprites, this.posX + offsetX, this.posY + offsetY, 0, this.kind, this.facing, length, (angle + 1) % 37, this.kind, 0);
               }
            }
            break;
         case 5:
         case 21:
         case 22:
            offsetX = offsets[3][0 + (this.facing << 1)];
            offsetY = offsets[3][1 + (this.facing << 1)];
            // Fires only when counter mod 12 is 4 or 8: multiples of 4 that are also multiples of
            // 6, such as 12 and 24, fail the first test.
            this.triggered = counter % 6 >= 1 && counter % 4 == 0;
            if(this.triggered) {
               this.tickCooldown();
               angle = angleOf(this.facing);
               int length = 18;
               // Kind 5 draws one frame and kind 22 draws three, at angle, two steps back and two
               // steps on; kind 21 draws nothing here but still ticks the cooldown.
               if(this.kind == 5) {
                  GameState.drawFrame(GameState.sprites, this.posX + offsetX, this.posY + offsetY, 0, this.kind, this.facing, length, angle, 0);
               }

               if(this.kind == 22) {
                  GameState.drawFrame(GameState.sprites, this.posX + offsetX, this.posY + offsetY, 0, this.kind, this.facing, length, angle, 0);
                  GameState.drawFrame(GameState.sprites, this.posX + offsetX, this.posY + offsetY, 0, this.kind, this.facing, length, (angle + 35) % 37, 0);
                  GameState.drawFrame(GameState.sprites, this.posX + offsetX, this.posY + offsetY, 0, this.kind, this.facing, length, (angle + 2) % 37, 0);
               }
            }
            break;
         case 6:
         case 7:
         case 8:
            // Fires on five of every six counter values, whenever counter mod 6 is not 0.
            this.triggered = counter % 6 >= 1;
            if(this.triggered) {
               this.tickCooldown();
               int length = 18;
               // These kinds ignore the actor's facing: kind 6 draws facing 1 only, from entries 2
               // and 3 of row 4, kind 7 adds facing 0, and kind 8 also adds facings 2 and 3, each
               // at its own pair and angle.
               int firstAngle = angleOf((byte)1);
               byte partX = offsets[4][2];
               byte partY = offsets[4][3];
               GameState.drawFrame(GameState.sprites, this.posX + partX, this.posY + partY, 0, this.kind, 1, length, firstAngle, 0);
               int partAngle;
               if(this.kind == 7 || this.kind == 8) {
                  partAngle = angleOf((byte)0);
                  partX = offsets[4][0];
                  partY = offsets[4][1];
                  GameState.drawFrame(GameState.sprites, this.posX + partX, this.posY + partY, 0, this.kind, 0, length, partAngle, 0);
               }

               if(this.kind == 8) {
                  partAngle = angleOf((byte)2);
                  partX = offsets[4][4];
                  partY = offsets[4][5];
                  GameState.drawFrame(GameState.sprites, this.posX + partX, this.posY + partY, 0, this.kind, 2, length, partAngle, 0);
                  partAngle = angleOf((byte)3);
                  partX = offsets[4][6];
                  partY = offsets[4][7];
                  GameState.drawFrame(GameState.sprites, this.posX + partX, this.posY + partY, 0, this.kind, 3, length, partAngle, 0);
               }
            }
            break;
         case 9:
            // Fires once every 16 counter values.
            this.triggered = counter % 16 == 0;
            if(this.triggered) {
               this.tickCooldown();
               int length = 24;
               int upAngle = angleOf((byte)1);
               int columnX = -8;
               int startY = -20;
               int stepY = 4;

               int index;
               // Mirrored pairs at x -8 and +8; as index goes from 2 down to 0, y becomes -12, -16
               // and -20 from posY, and index is passed as the frame.
               for(index = 2; index >= 0; --index) {
                  GameState.drawFrame(GameState.sprites, this.posX + columnX, this.posY + startY + index * stepY, 0, this.kind, 1, length, upAngle, index);
                  GameState.drawFrame(GameState.sprites, this.posX - columnX, this.posY + startY + index * stepY, 0, this.kind, 1, length, upAngle, index);
               }

               int sideX = -16;
               int sideY = 0;
               int sideStep = 4;

               // Four mirrored pairs, all at x -16 and +16 with y 0; as index falls, the left
               // frames run from 6 down to 3 and the right from 10 down to 7.
               for(index = 3; index >= 0; --index) {
                  GameState.drawFrame(GameState.sprites, this.posX + sideX, this.posY + sideY, 0, this.kind, 1, length, upAngle, 3 + index);
                  GameState.drawFrame(GameState.sprites, this.posX - sideX, this.posY + sideY, 0, this.kind, 1, length, upAngle, 7 + index);
               }
            }
            break;
         case 10:
         case 11:
         case 12:
         case 14:
         case 15:
         case 16:
            // Kind 16 reads offsets row 6; the others read row 5.
            offsetX = offsets[this.kind == 16?6:5][0 + (this.facing << 1)];
            offsetY = offsets[this.kind == 16?6:5][1 + (this.facing << 1)];
            // Fires once every 12 counter values.
            this.triggered = counter % 12 == 0;
            if(this.triggered) {
               this.tickCooldown();
               angle = angleOf(this.facing);
               // The length is 16 for kind 14, 10 for kind 16 and 4 for the rest.
               int length = this.kind == 14?16:4;
               if(this.kind == 16) {
                  length = 10;
               }

               GameState.drawFrame(GameState.sprites, this.posX + offsetX, this.posY + offsetY, 0, this.kind, this.facing, length, angle, 0);
            }
            break;
         case 18:
            // Any integer mod 1 is 0, so kind 18 fires and advances frameIndex on every call.
            this.triggered = counter % 1 == 0;
            if(this.triggered) {
               this.tickCooldown();
               ++this.tick;
               if(this.tick % 1 == 0) {
                  // Wraps after the tenth entry: frameIndex 9 becomes 10 % 10 = 0. Because it
                  // advances before drawing, the first firing after construction shows
                  // frameSeq[1].
                  this.frameIndex = ++this.frameIndex % this.frameSeq.length;
               }

               offsetX = offsets[7][0 + (this.facing << 1)];
               offsetY = offsets[7][1 + (this.facing << 1)];
               int length = 12;
               angle = angleOf(this.facing);
               GameState.drawFrame(GameState.sprites, this.posX + offsetX, this.posY + offsetY, 0, this.kind, this.facing, length, angle, this.frameSeq[this.frameIndex]);
            }
            break;
         case 19:
            offsetX = offsets[8][0 + (this.facing << 1)];
            offsetY = offsets[8][1 + (this.facing << 1)];
            // Fires every 12 counter values, only for facings 0 to 3, and never ticks the
            // cooldown.
            this.triggered = counter % 12 == 0 && this.facing <= 3;
            if(this.triggered) {
               angle = angleOf(this.facing);
               int length = 28;
               // Only the tip point, 28 steps from the muzzle, is drawn.
               int[] tip = Geometry.offsetPoint(this.posX + offsetX, this.posY + offsetY, -length, angle);
               GameState.drawFrame(GameState.sprites, tip[0], tip[1], 0, this.kind, this.facing, length, angle, 0);
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Draws one frame at the muzzle, one at length>>1 along angle and one at twice that, so an odd
    * length loses a step: 18 gives offsets -9 and -18, 7 gives -3 and -6. The frames use the kind
    * argument and this actor's facing.
    */
   public void drawSpread(Surface surface, int x, int y, int z, int baseKind, int baseFacing, int length, int angle, int kind, int frame) {
      int[] middle = Geometry.offsetPoint(x, y, -(length >> 1), angle);
      int[] end = Geometry.offsetPoint(x, y, -(length >> 1) - (length >> 1), angle);
      GameState.drawFrame(surface, x, y, z, kind, this.facing, length, angle, frame);
      GameState.drawFrame(surface, middle[0], middle[1], z, kind, this.facing, length, angle, frame);
      GameState.drawFrame(surface, end[0], end[1], z, kind, this.facing, length, angle, frame);
   }

   // Maps a facing to its step on a 37-step angle circle.
   public static int angleOf(byte facing) {
      // A facing outside 0 to 7 falls through to step 0, the same as facing 3.
      int angle = 0;
      switch(facing) {
      case 0:
         angle = 9;
         break;
      case 1:
         angle = 27;
         break;
      case 2:
         angle = 18;
         break;
      case 3:
         angle = 0;
         break;
      case 4:
         angle = 14;
         break;
      case 5:
         angle = 5;
         break;
      case 6:
         angle = 23;
         break;
      case 7:
         angle = 32;
      }

      return angle;
   }

   static {
      // Ten rows of sixteen bytes, each holding eight x/y pairs for facings 0 to 7, which matches
      // the facing << 1 indexing in animate.
      byte[][] rows = new byte[10][];
      byte[] row0 = new byte[]{(byte)0, (byte)-5, (byte)0, (byte)-20, (byte)-20, (byte)-5, (byte)20, (byte)-5, (byte)-14, (byte)-14, (byte)2, (byte)-13, (byte)-12, (byte)-21, (byte)0, (byte)-20};
      rows[0] = row0;
      byte[] row1 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)-25, (byte)-23, (byte)-13, (byte)23, (byte)-13, (byte)-17, (byte)-2, (byte)18, (byte)0, (byte)-15, (byte)-34, (byte)15, (byte)-33};
      rows[1] = row1;
      byte[] row2 = new byte[]{(byte)0, (byte)13, (byte)0, (byte)-33, (byte)-23, (byte)-11, (byte)23, (byte)-11, (byte)-17, (byte)3, (byte)18, (byte)5, (byte)-17, (byte)-32, (byte)17, (byte)-32};
      rows[2] = row2;
      byte[] row3 = new byte[]{(byte)0, (byte)6, (byte)0, (byte)-16, (byte)-16, (byte)-5, (byte)16, (byte)-5, (byte)-5, (byte)-3, (byte)7, (byte)-3, (byte)-10, (byte)-19, (byte)10, (byte)-19};
      rows[3] = row3;
      byte[] row4 = new byte[]{(byte)0, (byte)-10, (byte)0, (byte)-16, (byte)-16, (byte)-15, (byte)16, (byte)-15, (byte)-10, (byte)6, (byte)10, (byte)0, (byte)-10, (byte)-19, (byte)10, (byte)-19};
      rows[4] = row4;
      byte[] row5 = new byte[]{(byte)0, (byte)-5, (byte)0, (byte)-20, (byte)-20, (byte)-7, (byte)20, (byte)-7, (byte)-14, (byte)-7, (byte)13, (byte)-10, (byte)-10, (byte)-28, (byte)12, (byte)-30};
      rows[5] = row5;
      byte[] row6 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)-25, (byte)-20, (byte)-14, (byte)20, (byte)-14, (byte)-14, (byte)-2, (byte)13, (byte)-5, (byte)-10, (byte)-28, (byte)12, (byte)-30};
      rows[6] = row6;
      byte[] row7 = new byte[]{(byte)0, (byte)-5, (byte)0, (byte)-20, (byte)-10, (byte)-14, (byte)10, (byte)-14, (byte)-4, (byte)-14, (byte)2, (byte)-13, (byte)-3, (byte)-18, (byte)0, (byte)-20};
      rows[7] = row7;
      byte[] row8 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)-28, (byte)-14, (byte)-11, (byte)14, (byte)-11, (byte)-10, (byte)-8, (byte)10, (byte)-5, (byte)-8, (byte)-23, (byte)8, (byte)-28};
      rows[8] = row8;
      byte[] row9 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)-48, (byte)-33, (byte)-33, (byte)33, (byte)-33, (byte)-28, (byte)-20, (byte)28, (byte)-20, (byte)-18, (byte)-43, (byte)18, (byte)-43};
      rows[9] = row9;
      offsets = rows;
   }
}
