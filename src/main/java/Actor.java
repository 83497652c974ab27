/*
 * Moves one projectile or scripted mover per tick and removes it by setting state 9. initialize
 * resets position, frame, hit points and script counters, and loadScript optionally attaches a
 * parsed script. update then advances it by kind, actorMode and variant, checks the screen area
 * and passability, applies collisions and places the animation at world position minus the camera
 * offset passed in. Kind 0 shots damage scripted actors, pickups and wandering variant 8 actors,
 * and some split into fans, waves or rings through Game.spawnShot. Other actors run their script,
 * bounce inside bounds, or move along an angle or toward a point, using shared 36-entry
 * fixed-point sine and cosine tables.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Moving sprite whose behaviour is picked by actorMode (0 for shots, 1 for scripted movers) and
 * variant. state 9 marks it finished; it is then no longer updated or drawn.
 */
public class Actor extends Sprite {
  /**
   * Shared by all actors and used only by randomNear; nextInt() % 40 can be negative, so offsets
   * spread both ways.
   */
  public static Random random = new Random();
  /**
   * Frame number passed to animation.setPose, recomputed from actorMode, variant and layer.
   */
  int frameIndex;
  int actorMode;
  int destX;
  int destY;
  public static short weaponTime = 0;
  private boolean spawning;
  private int spawnTimer;
  private int parseIndex;
  public int cost;
  public boolean loop;
  public int scriptDelay;
  /**
   * One row per script step: column 0 command, 1 angle (negative means keep the current lane), 2
   * ticks per repeat, 3 direction or layer, 4 speed or bullet type, 5 extra repeats.
   */
  private int[][] script;
  /**
   * One flag per script row, set when that row finishes; null means no script, and update then
   * uses chase or plain movement.
   */
  public boolean[] fired;
  public int step;
  public int damage;
  /**
   * Indexed by variant, so only variants 0 to 22 have hit points; a larger variant throws
   * ArrayIndexOutOfBoundsException in initialize.
   */
  private static final int[] hitPointsTable = new int[] { 10, 20, 20, 20, 10, 10, 30, 30, 10, 20, 40, 40, 50, 6, 15, 15, 50, 30, 10, 50, 60, 70, 80 };
  /**
   * Pairs of x and y offsets from the player, chosen by the player's layer: layer 1 reads entries
   * 2 and 3, giving (0, -30).
   */
  public static byte[] offsets = new byte[] { 0, 20, 0, -30, -20, -5, 20, -5, -20, 20, 20, 20, -20, -20, 20, -20 };
  int targetX;
  int targetY;
  /**
   * dirX and dirY are signs, and rangeX and rangeY are step sizes; chase moves dir * range per
   * tick and bounceOffWalls flips the sign.
   */
  int dirX = -1;
  int dirY = 1;
  int rangeX = 5;
  int rangeY = 6;
  private int bounces = 0;
  /**
   * Chase area in screen coordinates: left, top, width and height, so x runs 0 to 240 and y 50 to
   * 240.
   */
  public static final int[] bounds = new int[] { 0, 50, 240, 190 };
  /**
   * Ticks in the current repeat of the current script row; repeatCount counts finished repeats of
   * that row.
   */
  public int tickCount;
  public int repeatCount;
  /**
   * Leftover from the minor-axis division in stepPosition, carried to the next tick so rounding
   * does not build up.
   */
  public int remainder = 0;
  /**
   * Row chosen by delay (0 to 4), column by timer; variant 18 adds the entry to lane for ticks 0
   * to 3, so row 0 at tick 3 adds 33, which mod 36 turns three steps back.
   */
  public static byte[][] angleTable = new byte[][] { { 1, 1, 1, 33, 34, 35, 1, 1, 1 }, { 2, 2, 2, 30, 32, 34, 2, 2, 2 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 35, 35, 35, 3, 2, 1, 35, 35, 35 }, { 34, 34, 34, 6, 4, 2, 34, 34, 34 } };
  /**
   * Eight (x, y) sign pairs; randomNear reads pair dirIndex, and drawTrail walks all eight.
   */
  public static final byte[] unitDirs = new byte[] { -1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1 };
  public static final byte[] kindCodes = new byte[] { 17, 18, 19, 20, 32, 35, 0, 1 };
  // Fixed-point sine and cosine (scaled by 10240) in 10-degree steps
  private static final short[] sinTable = new short[] { 0, 1778, 3502, 5120, 6582, 7844, 8868, 9622, 10084, 10240, 10084, 9622, 8868, 7844, 6582, 5120, 3502, 1778, 0, -1778, -3502, -5120, -6582, -7844, -8868, -9622, -10084, -10240, -10084, -9622, -8868, -7844, -6582, -5119, -3502, -1778 };
  /**
   * Both tables take an angle index mod 36 and are read as value / 10240 after multiplying by a
   * distance.
   */
  private static final short[] cosTable = new short[] { 10240, 10084, 9622, 8868, 7844, 6582, 5119, 3502, 1778, 0, -1778, -3502, -5120, -6582, -7844, -8868, -9622, -10084, -10240, -10084, -9622, -8868, -7844, -6582, -5119, -3502, -1778, 0, 1778, 3502, 5119, 6582, 7844, 8868, 9622, 10084 };

  /**
   * computeFrame reads actorMode, variant and layer, so those must be set before frameIndex;
   * damage likewise needs variant first.
   */
  public void initialize(Animation template, int mode, int startPosX, int startPosY, int kind, int variant, int layerIndex, int phaseIndex, int laneIndex, int delayTicks) {
    this.actorMode = mode;
    this.posX = startPosX;
    this.posY = startPosY;
    startX = startPosX;
    startY = startPosY;
    homeX = startPosX;
    homeY = startPosY;
    this.kind = kind;
    this.variant = variant;
    layer = (byte)layerIndex;
    lane = laneIndex;
    animation = new Animation();
    animation.copyFrom(posX, posY, template);
    phase = (byte)phaseIndex;
    frameIndex = computeFrame();
    delay = delayTicks;
    timer = 0;
    elapsed = 0;
    damage = getHitPoints();
    remainder = 0;
    state = 0;
    fired = null;
    resetScript();
    bounces = 0;
    // Cleared by tickSpawn on the first update, so an actor counts as spawning only until its
    // first tick; while set, isActive is false.
    spawning = true;
    // Variant 8 wanderers get 50 lifetime and score (400 in actorMode 2) and a random diagonal
    // heading with x and y steps of 3 plus Game.randomRange(0, 4).
    if (this.variant == 8) {
      lifetime = 50;
      score = 50;
      if (this.actorMode == 2) {
        lifetime = 400;
        score = 400;
      }
      dirX = Game.randomRange(0, 100) > 50 ? 1 : -1;
      dirY = Game.randomRange(0, 100) > 50 ? 1 : -1;
      rangeX = 3 + Game.randomRange(0, 4);
      rangeY = 3 + Game.randomRange(0, 4);
    }
  }

  public void loadScript(int index) {
    // Script 0 means none: fired stays null, so update never calls runScript.
    if (index == 0) {
      return;
    }
    parseScript(Game.bulletScripts[index]);
  }

  /**
   * Layout: the first two chars are skipped, then a header of cost, scriptDelay and loop, then rows
   * of 6 ints. Each row has 5 commas and ends with CR LF, and the header has 2 commas. For two rows:
   * (2 + 10 - 2) / 5 = 2.
   */
  public void parseScript(char[] chars) {
    if (chars == null) {
      return;
    }
    // The first two chars are skipped before the header is read.
    parseIndex = 2;
    int rows = (StringUtil.countChar(chars, ',') - 2) / 5;
    cost = readInt(chars);
    scriptDelay = readInt(chars);
    loop = readInt(chars) == 1;
    script = new int[rows][6];
    for (int row = 0; row < script.length; ++row) {
      for (int col = 0; col < script[0].length; ++col) {
        script[row][col] = readInt(chars);
      }
    }
    parseIndex = 2;
    // Every row starts unfired; a non-null fired is what sends update into runScript.
    fired = new boolean[script.length];
    step = 0;
  }

  // Reads the next comma- or line-separated integer starting at parseIndex
  public int readInt(char[] chars) {
    StringBuffer buffer = new StringBuffer();
    try {
      while (chars[parseIndex] != '\r' && chars[parseIndex] != ',') {
        buffer.append(chars[parseIndex]);
        ++parseIndex;
      }
      if (chars[parseIndex] == '\r') parseIndex += 2;
      if (chars[parseIndex] == ',') parseIndex++;
    } catch (Exception e) {
    }
    return Integer.parseInt(buffer.toString());
  }

  /**
   * Frame depends on actorMode and variant, and some variants also use the layer. Variants not
   * listed give frame 0.
   */
  public int computeFrame() {
    int frame = 0;
    if (actorMode == 0) {
      switch (variant) {
        case 0:
          frame = Game.lookupFrame(8, layer);
          break;
        case 1:
          frame = Game.lookupFrame(16, layer);
          break;
        case 2:
        case 3:
        case 4:
          frame = 25;
          break;
        case 5:
        case 21:
        case 22:
          frame = Game.lookupFrame(41, layer);
          break;
        case 6:
          frame = Game.lookupFrame(26, layer);
          break;
        case 7:
          frame = Game.lookupFrame(26, layer);
          break;
        case 8:
          frame = Game.lookupFrame(26, layer);
          break;
        case 9:
          frame = Game.lookupFrame(65, layer);
          break;
        case 10:
          frame = Game.lookupFrame(57, layer);
          break;
        case 11:
          frame = Game.lookupFrame(57, layer);
          break;
        case 12:
          frame = Game.lookupFrame(57, layer);
          break;
        case 13:
          frame = Game.lookupFrame(49, layer);
          break;
        case 14:
        case 15:
          frame = 40;
          break;
        case 16:
          frame = Game.lookupFrame(31, layer);
          break;
        case 17:
          frame = 39;
          break;
        case 18:
          frame = Game.lookupFrame(81, layer);
          break;
        case 19:
          frame = Game.lookupFrame(73, layer);
          break;
        case 20:
          frame = 24;
          break;
      }
    } else if (actorMode == 1) {
      switch (variant) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
          // Variants 0 to 4 use their own number as the frame.
          frame = variant;
          break;
        case 5:
          frame = Game.lookupFrame(5, layer);
          break;
        case 6:
          frame = Game.lookupFrame(13, layer);
          break;
        case 7:
          frame = 21;
          break;
        case 8:
          frame = 22;
      }
    } else {
      frame = 0;
    }
    return frame;
  }

  public int getHitPoints() {
    return hitPointsTable[variant];
  }

  public void render(Graphics graphics) {
    drawSelf(graphics);
  }

  /**
   * Point next to the player for the player's current layer; burst uses it when a kind 0 shot
   * bursts while still spawning.
   */
  private int[] getFollowPosition() {
    int[] pos = new int[2];
    pos[0] = Game.player.posX + offsets[0 + (Game.player.layer << 1)];
    pos[1] = Game.player.posY + offsets[1 + (Game.player.layer << 1)];
    return pos;
  }

  /**
   * Always sets state 9. A spawning kind 0 shot shows effect 6 beside the player even if
   * withEffect is false; otherwise kind 0 below variant 4 uses effect 6, other kind 0 uses 0,
   * other kinds use 1, actorMode 2 forces 0, and variant 19 shows effect 6 100 pixels lower.
   */
  public void burst(boolean withEffect) {
    if (spawning && kind == 0) {
      int[] pos = getFollowPosition();
      Game.spawnEffect(6, pos[0], pos[1], 1);
      state = 9;
      return;
    } else {
      state = 9;
      if (withEffect) {
        int effect = 1;
        if (kind == 0) {
          if (variant < 4) {
            effect = 6;
          } else {
            effect = 0;
          }
        }
        if (actorMode == 2) {
          effect = 0;
        }
        if (variant == 19) {
          Game.spawnEffect(6, posX, posY + 100, 1);
        } else {
          Game.spawnEffect(effect, posX, posY, 1);
        }
      }
    }
  }

  private void tickSpawn() {
    if (!spawning) {
      return;
    }
    spawnTimer++;
    // spawnTimer reaches 1 on the first call, so spawning always ends after one tick.
    if (spawnTimer >= 1) {
      spawnTimer = 0;
      spawning = false;
    }
  }

  /**
   * offsetX and offsetY are subtracted from the world position to place the animation; finished
   * actors return at once.
   */
  public void update(int offsetX, int offsetY) {
    if (state == 9) {
      return;
    }
    tickSpawn();
    if (kind == 0) {
      // A kind 0 shot outside the screen area is removed with no effect; one on impassable ground
      // bursts.
      if (!Game.isOnScreen(posX - Game.cameraX, posY - Game.cameraY, 10, -10)) {
        state = 9;
        return;
      }
      if (!Game.isPassable(this, layer, (byte)1, Game.cameraX, Game.cameraY)) {
        burst(true);
        return;
      }
      damageTargets();
      // Variant 21 lives six ticks and never moves.
      if (variant == 21) {
        ++timer;
        if (timer == 6) {
          state = 9;
        }
      } else if (variant != 5 && variant != 22) {
        if (variant == 9) {
          updateFlight(offsetX, offsetY);
          return;
        }
        if (variant == 13) {
          updateSeek(offsetX, offsetY);
          return;
        }
        // Variants 10 to 12 split after 10 ticks into spread level 1 to 3, which spawnSpread turns
        // into 5, 9 or 11 shots.
        if (variant == 10 || variant == 11 || variant == 12) {
          ++timer;
          if (timer >= 10) {
            state = 9;
            spawnSpread(variant - 9, layer);
          }
        } else if (variant == 14) {
          ++timer;
          if (timer == 3) {
            spawnWave();
            state = 9;
          }
        } else if (variant == 15) {
          ++timer;
          --phase;
          if (phase < 6) {
            phase = 6;
          }
          if (timer == 10) {
            state = 9;
          }
          if (Game.actors != null) {
            for (int idx = 0; idx < Game.actors.size(); ++idx) {
              Actor other = (Actor)Game.actors.get(idx);
              // The wave sweeps away enemy bullets; the player's shots (kind 0) share this list.
              if (other.kind != 0 && animation.sprite.intersects(other.animation.sprite)) {
                other.burst(true);
              }
            }
          }
        } else if (variant == 16) {
          // Variant 16 becomes a ring of nine shots on tick 8.
          ++timer;
          if (timer == 8) {
            state = 9;
            spawnRing();
          }
        }
      } else {
        // Variants 5 and 22 end on tick 10 and then scatter eight pieces through drawTrail; until
        // then they move along their lane in the final branch.
        ++timer;
        if (timer == 10) {
          state = 9;
        }
        if (state == 9) {
          drawTrail();
        }
      }
      if (variant == 17) {
        // Variant 17 turns one lane step (10 degrees) on each of ticks 1 to 9 and speeds up by one
        // a tick to a cap of 18, then moves like a plain shot.
        ++timer;
        if (timer < 10) {
          lane = ++lane % 37;
        }
        ++phase;
        if (phase > 18) {
          phase = 18;
        }
      }
      if (variant == 18) {
        // Variant 18 turns by angleTable during ticks 0 to 3, speeds up until tick 4, then slows
        // to 9; it switches to sequence 1 once the animation shows its last frame after tick 4,
        // and ends on tick 26.
        int[] pos;
        if (timer <= 3) {
          int length = angleTable[0].length;
          int index = timer % length;
          int turn = angleTable[delay][index];
          lane = (lane + turn) % 36;
        }
        ++timer;
        if (timer >= 4) {
          --phase;
          if (phase < 9) {
            phase = 9;
          }
        } else {
          ++phase;
        }
        pos = offsetAlong(posX, posY, phase, lane);
        posX = pos[0];
        posY = pos[1];
        if (timer > 4 && animation.isLastFrame()) {
          animation.setSequence(1);
        } else if (timer < 4) {
          animation.setSequence(0);
        }
        animation.setPose(posX - offsetX, posY - offsetY, frameIndex);
        if (timer >= 26) {
          state = 9;
        }
        return;
      } else if (variant == 19) {
        ++timer;
        // Variant 19 moves once before its first pose; from tick 2 it moves after setPose, so the
        // drawn pose trails the position by one tick.
        if (timer == 1) {
          int[] pos = offsetAlong(posX, posY, phase, lane);
          posX = pos[0];
          posY = pos[1];
        }
        animation.setPose(posX - offsetX, posY - offsetY, frameIndex);
        if (timer < 2) {
          animation.setSequence(1);
        } else {
          animation.setSequence(2);
          int[] pos = offsetAlong(posX, posY, phase, lane);
          posX = pos[0];
          posY = pos[1];
        }
        return;
      } else {
        int[] pos = offsetAlong(posX, posY, phase, lane);
        posX = pos[0];
        posY = pos[1];
        animation.setPose(posX - offsetX, posY - offsetY, frameIndex);
      }
    } else {
      // Unlike kind 0 shots, leaving the screen only marks state 9, and collisions are still
      // checked on this tick before returning.
      if (!Game.isOnScreen(posX - Game.cameraX, posY - Game.cameraY, 10, 10)) {
        state = 9;
      }
      checkCollisions();
      if (!Game.isPassable(this, layer, (byte)1, Game.cameraX, Game.cameraY)) {
        burst(true);
      }
      if (state == 9) {
        return;
      }
      if (fired != null) {
        runScript();
        animation.setPose(posX - offsetX, posY - offsetY, frameIndex);
        return;
      }
      if (variant == 8) {
        chase();
        animation.setPose(posX - offsetX, posY - offsetY, frameIndex);
        return;
      }
      int[] pos = new int[2];
      // lane 40 means "move toward a point". stepPosition gets destX and destY as the
      // destination, with phase as the speed.
      if (lane == 40) {
        pos = stepPosition(startX, startY, destX, destY, phase, posX, posY);
      } else {
        pos = offsetAlong(posX, posY, phase, lane);
      }
      posX = pos[0];
      posY = pos[1];
      animation.setPose(posX - offsetX, posY - offsetY, frameIndex);
    }
  }

  /**
   * Reposition the animation for a new camera offset without moving.
   */
  public void scroll(int offsetX, int offsetY) {
    animation.setPose(posX - offsetX, posY - offsetY, frameIndex);
  }

  /**
   * Target is in screen coordinates so bounceOffWalls can clamp it against bounds; chase adds the
   * camera back.
   */
  public void computeTarget() {
    targetX = posX + dirX * rangeX - Game.cameraX;
    targetY = posY + dirY * rangeY - Game.cameraY;
  }

  private void chase() {
    computeTarget();
    bounceOffWalls(this);
    posX = targetX + Game.cameraX;
    posY = targetY + Game.cameraY;
    // Each axis can add one bounce a tick, so the wanderer bursts on its eleventh wall hit.
    if (bounces > 10) {
      burst(true);
    }
  }

  /**
   * x keeps a 10 pixel margin on both sides, y a 20 pixel margin at the top and none at the
   * bottom: targetX 5 is clamped to 10 and dirX flips; targetX 235 becomes 230.
   */
  private void bounceOffWalls(Actor actor) {
    int margin = 10;
    if (actor.targetX - margin < bounds[0]) {
      actor.targetX = bounds[0] + margin;
      actor.dirX *= -1;
      ++bounces;
    } else if (actor.targetX + margin > bounds[0] + bounds[2]) {
      actor.targetX = bounds[0] + bounds[2] - margin;
      actor.dirX *= -1;
      ++bounces;
    }
    if (actor.targetY - margin * 2 < bounds[1]) {
      actor.targetY = bounds[1] + margin * 2;
      actor.dirY *= -1;
      ++bounces;
    } else if (actor.targetY > bounds[1] + bounds[3]) {
      actor.targetY = bounds[1] + bounds[3];
      actor.dirY *= -1;
      ++bounces;
    }
  }

  /**
   * A row runs in periods of column 2 ticks and moves on after column 5 + 1 periods; with columns
   * 2 = 10 and 5 = 2, checkRepeat returns true when repeatCount reaches 3, after 30 ticks.
   */
  private void runScript() {
    if (fired == null) {
      return;
    }
    // At the end a non-looping script idles with direction 0 every tick; a looping one clears all
    // flags and starts again.
    if (step >= fired.length) {
      if (!loop) {
        state = 0;
        setDirection(0);
        return;
      }
      step = 0;
      for (int idx = 0; idx < fired.length; ++idx) {
        fired[idx] = false;
      }
    }
    if (checkRepeat(step)) {
      fired[step] = true;
      ++step;
      resetScript();
      // After the last row is flagged, the end is handled on the next tick.
      if (step == fired.length) {
        return;
      }
    }
    // Incremented after checkRepeat, so tickCount is 1 on the first tick of each period, which
    // commands 2 and 6 to 8 use to fire once per period.
    ++tickCount;
    if (!fired[step]) {
      switch (script[step][0]) {
        case 0:
          setDirection(script[step][3]);
          state = 0;
          break;
        case 1: {
          // Commands 1 and 3 move every tick, 2 and 6 to 8 fire, 4 hides the actor through state
          // 5, and 5 removes it.
          int angle = Game.abs(script[step][1]);
          if (script[step][1] < 0) {
            angle = lane;
          }
          launch(angle, script[step][3], script[step][4], true);
          state = 4;
          break;
        }
        case 2:
          if (tickCount == 1) {
            int angle = Game.abs(script[step][1]);
            if (script[step][1] < 0) {
              angle = lane;
            }
            fireBullets(script[step][3], angle, script[step][4], 1);
          }
          break;
        case 3: {
          // Column 1 is the modulus here, so it must be nonzero; its sign chooses cos or sin for x
          // in launch.
          int period = Game.abs(script[step][1]);
          if (Game.frameCounter % period == 0) {
            ++lane;
            lane %= 36;
          }
          launch(this.lane, script[step][3], script[step][4], script[step][1] >= 0);
          state = 4;
          break;
        }
        case 4:
          state = 5;
          break;
        case 5:
          state = 9;
          break;
        case 6:
        case 7:
        case 8:
          if (tickCount == 1) {
            int angle = Game.abs(script[step][1]);
            if (script[step][1] < 0) {
              angle = lane;
            }
            int count = 0;
            if (script[step][0] == 6) {
              count = 3;
            } else if (script[step][0] == 7) {
              count = 5;
            } else if (script[step][0] == 8) {
              // 36 is read by fireBurst as a full ring of nine bullets.
              count = 36;
            }
            fireBullets(script[step][3], angle, script[step][4], count);
          }
          break;
        case 9: {
          int period = Game.abs(script[step][1]);
          if (Game.frameCounter % period == 0) {
            ++lane;
            // Command 9 is command 3 with lane wrapping at 18, so it sweeps only half the circle.
            lane %= 18;
          }
          launch(this.lane, script[step][3], script[step][4], script[step][1] >= 0);
          state = 4;
        }
      }
    }
    // Commands may change layer, so the frame is recomputed.
    frameIndex = computeFrame();
  }

  /**
   * newLayer 9 aims at the player through setDirection. Target 40 aims at the player's position,
   * and target 99 uses the direction of the layer toward the player. With no player, targets 40 and
   * 99 fall back to direction 9.
   */
  private void fireBullets(int newLayer, int target, int bulletType, int count) {
    if (newLayer == 9) {
      setDirection(newLayer);
    } else {
      layer = (byte)newLayer;
    }
    int[] playerPos = new int[2];
    if (target == 40) {
      if (Game.player == null) {
        target = 9;
      } else {
        // playerPos stays (0, 0) except for target 40.
        playerPos = ScriptedActor.getPlayerPosition(posX, posY);
      }
    } else if (target == 99) {
      if (Game.player == null) {
        target = 9;
      } else {
        layer = Game.directionTo(this, Game.player.posX, Game.player.posY, 10, 10);
        target = Sprite2.lookupAngle(layer);
      }
    }
    if (count == 1) {
      ScriptedActor.fireBullet(bulletType, posX, posY, layer, target, playerPos[0], playerPos[1]);
    } else {
      fireBurst(bulletType, posX, posY, layer, target, playerPos[0], playerPos[1], count);
    }
  }

  /**
   * Uses this actor's lane field as scratch, leaving it at 40 after a fan or 32 after a ring,
   * which later rows with a negative angle will read.
   */
  private void fireBurst(int bulletType, int baseX, int baseY, int layerVal, int target, int targetPosX, int targetPosY, int count) {
    if (count == 36) {
      // A count of 36 fires nine bullets at lanes 0, 4, ..., 32, 40 degrees apart.
      for (int i = 0; i < 9; ++i) {
        lane = i * 4;
        ScriptedActor.fireBullet(bulletType, baseX, baseY, layerVal, lane, targetPosX, targetPosY);
      }
      return;
    }
    for (int i = 0; i < count; ++i) {
      // Other counts make a fan one lane apart centred on target: count 5 with target 9 gives
      // lanes 7 to 11, each bullet aimed at a point 20 units out with lane 40.
      lane = (target + (36 - (count >> 1) + i)) % 36;
      int[] pos = offsetAlong(baseX, baseY, 20, lane);
      lane = 40;
      int pointX = pos[0];
      int pointY = pos[1];
      ScriptedActor.fireBullet(bulletType, baseX, baseY, layerVal, lane, pointX, pointY);
    }
  }

  private boolean checkRepeat(int index) {
    // With column 2 at 0 every tick closes a period.
    if (tickCount >= script[index][2]) {
      tickCount = 0;
      ++repeatCount;
      if (repeatCount > script[index][5]) {
        return true;
      }
    }
    return false;
  }

  private void resetScript() {
    tickCount = 0;
    repeatCount = 0;
  }

  public void setDirection(int direction) {
    // 9 means face the player through Game.directionTo; without a player the layer is set to 9.
    if (direction == 9) {
      if (Game.player == null) {
        layer = (byte)direction;
      } else {
        layer = Game.directionTo(this, Game.player.posX, Game.player.posY, 10, 10);
      }
    } else {
      layer = (byte)direction;
    }
  }

  /**
   * cosForX false swaps the tables, mirroring the angle across the diagonal.
   */
  public void launch(int lane, int direction, int speed, boolean cosForX) {
    setDirection(direction);
    this.lane = lane;
    int[] pos = offsetByAngle(posX, posY, speed, this.lane, cosForX);
    posX = pos[0];
    posY = pos[1];
  }

  /**
   * The step depends only on from and to, so the heading stays fixed. The major axis moves speed
   * units and the minor axis gets its share with remainder carried: from (0,0) to (30,10) at speed
   * 4, y moves 1, 1, then 2, for 4 over 12 units of x.
   */
  public int[] stepPosition(int fromX, int fromY, int toX, int toY, int speed, int curX, int curY) {
    int dx = toX - fromX;
    int dy = toY - fromY;
    int[] result = new int[2];
    int x = curX;
    int y = curY;
    int steps = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
    if (dx != 0 || dy != 0) {
      if (steps == Math.abs(dx)) {
        x += speed * dx / steps;
        y += (speed * dy + remainder) / steps;
        remainder = (speed * dy + remainder) % steps;
      } else {
        y += speed * dy / steps;
        x += (speed * dx + remainder) / steps;
        remainder = (speed * dx + remainder) % steps;
      }
    }
    result[0] = x;
    result[1] = y;
    return result;
  }

  public static int[] offsetByAngle(int x, int y, int distance, int angle, boolean cosForX) {
    int[] result = new int[2];
    if (cosForX) {
      result[0] = x + distance * cosTable[angle % 36] / 10240;
      result[1] = y + distance * sinTable[angle % 36] / 10240;
    } else {
      result[0] = x + distance * sinTable[angle % 36] / 10240;
      result[1] = y + distance * cosTable[angle % 36] / 10240;
    }
    return result;
  }

  public static int[] randomNear(int baseX, int baseY, int dirIndex) {
    int[] result = new int[2];
    // Zero sign components leave that axis unchanged; pair 1 is (0, -1), so only y moves, by up to
    // 29 either way.
    result[0] = baseX + unitDirs[dirIndex << 1] * (random.nextInt() % 40);
    result[1] = baseY + unitDirs[(dirIndex << 1) + 1] * (random.nextInt() % 30);
    return result;
  }

  public void drawTrail() {
    // One shot per sign pair, each at a random point near the actor, with lane reset to 0 first.
    for (int dir = 0; dir < unitDirs.length >> 1; ++dir) {
      lane = 0;
      int[] pos = randomNear(posX, posY, dir);
      Game.spawnShot(Game.shotTemplate, pos[0], pos[1], 0, 21, 1, 0, lane, 0);
    }
  }

  private void spawnRing() {
    // Nine shots 40 degrees apart, each starting 3 units out along its lane.
    int ringRadius = 3;
    for (int k = 0; k < 9; ++k) {
      lane = k * 4;
      int[] pos = offsetAlong(posX, posY, ringRadius, lane);
      Game.spawnShot(Game.shotTemplate, pos[0], pos[1], 0, 17, 1, ringRadius, lane, 0);
    }
  }

  private void spawnWave() {
    // Three groups around the layer's angle: lanes base-3 to base-1 and base+1 to base+3 at radius
    // 6, then base-2 to base+2 placed 26 units behind. With base 9: lanes 6 to 8, 10 to 12, then 7
    // to 11.
    int radius = 14;
    int baseAngle = Sprite2.lookupAngle(layer);
    int idx;
    for (idx = 0; idx < 3; ++idx) {
      lane = (baseAngle + (33 + idx)) % 36;
      int[] pos = offsetAlong(posX, posY, radius - 8, lane);
      Game.spawnShot(Game.shotTemplate, pos[0], pos[1], 0, 15, 1, radius, lane, 0);
    }
    for (idx = 0; idx < 3; ++idx) {
      lane = (baseAngle + (37 + idx)) % 36;
      int[] pos = offsetAlong(posX, posY, radius - 8, lane);
      Game.spawnShot(Game.shotTemplate, pos[0], pos[1], 0, 15, 1, radius, lane, 0);
    }
    int innerRadius = radius + 2;
    for (idx = 0; idx < 5; ++idx) {
      lane = (baseAngle + (34 + idx)) % 36;
      int[] pos = offsetAlong(posX, posY, -innerRadius - 10, lane);
      Game.spawnShot(Game.shotTemplate, pos[0], pos[1], 0, 15, 1, innerRadius, lane, 0);
    }
  }

  private void checkCollisions() {
    if (Game.player == null) {
      return;
    }
    // Hitting the player's body costs the player this shot's damage. Variant 19 goes back to state 0
    // instead of being removed.
    if (animation.sprite.intersects(Game.bodyPart.sprite)) {
      burst(true);
      Game.damagePlayer(-damage);
      state = 9;
      if (variant == 19) {
        state = 0;
      }
    }
    // Hitting a decoration removes the actor without an effect.
    if (Game.decorations != null) {
      for (int idx = 0; idx < Game.decorations.size(); ++idx) {
        Decoration decoration = (Decoration)Game.decorations.get(idx);
        if (animation.sprite.intersects(decoration.animation.sprite)) {
          burst(false);
          state = 9;
        }
      }
    }
  }

  /**
   * False while spawning, so a new shot skips scripted actors on its first tick.
   */
  public boolean isActive() {
    return state != 9 && !spawning;
  }

  private void damageTargets() {
    ScriptedActor target;
    Pickup pickup;
    Actor actor;

    // Level 17 turns off all shot damage.
    if (Game.levelId == 17) {
      return;
    }
    if (Game.scriptedActors != null) {
      for (int idx = 0; idx < Game.scriptedActors.size(); ++idx) {
        target = (ScriptedActor)Game.scriptedActors.get(idx);
        // Kinds 24 and 34 and states 2, 5 and 9 are skipped. burst sets state 9, so after the
        // first hit isActive and the state checks stop further hits in every loop.
        if (target.kind != 24 && target.kind != 34 && isActive() && target.state != 2 && target.state != 5 && target.state != 9 && animation.sprite.intersects(target.animation.sprite)) {
          switch (variant) {
            default:
              burst(true);
              // At player weapon type 4, targets take a third of the damage (integer division).
              if (Game.player.type == 4) {
                target.lifetime -= damage / 3;
              } else {
                target.lifetime -= damage;
              }
              if (target.lifetime <= 0) {
                target.onFinish(true);
              }
              if (variant == 19 || variant == 16) break;
              state = 9;
          }
        }
      }
    }
    if (Game.pickups != null) {
      for (int idx = 0; idx < Game.pickups.size(); ++idx) {
        pickup = (Pickup)Game.pickups.get(idx);
        if (state == 9 || pickup.kind != 6 || !animation.sprite.intersects(pickup.animation.sprite)) continue;
        pickup.lifetime -= damage;
        if (pickup.lifetime <= 0) {
          pickup.trigger(true);
        }
        burst(true);
        if (variant == 19 || variant == 16) continue;
        state = 9;
      }
    }
    if (Game.actors != null) {
      for (int idx = 0; idx < Game.actors.size(); ++idx) {
        actor = (Actor)Game.actors.get(idx);
        // Targets are the wandering variant 8 movers, not the player's own shots of variant 8.
        if (state == 9 || actor.kind == 0 || actor.variant != 8 || !animation.sprite.intersects(actor.animation.sprite)) continue;
        actor.lifetime -= damage;
        if (actor.lifetime <= 0) {
          actor.burst(true);
        }
        burst(true);
        if (variant == 19 || variant == 16) continue;
        state = 9;
      }
    }
  }

  private void spawnSpread(int spreadLevel, byte spreadLayer) {
    // Levels 1 and 2 give 5 and 9 shots, and any other level gives 11, one lane apart around the
    // layer's angle: level 1 with base 27 gives lanes 25 to 29.
    int count = spreadLevel == 1 ? 5 : (spreadLevel == 2 ? 9 : 11);
    int radius = 6;
    int baseAngle = Sprite2.lookupAngle(spreadLayer);
    for (int idx = 0; idx < count; ++idx) {
      lane = (baseAngle + (36 - (count >> 1) + idx)) % 36;
      int[] pos = offsetAlong(posX, posY, radius, lane);
      Game.spawnShot(Game.shotTemplate, pos[0], pos[1], 0, 13, spreadLayer, radius, lane, 0);
    }
  }

  /**
   * Nearest means smallest vertical distance only, written into each candidate's cooldown field.
   * Kinds 34, 22 and 24, states 5 and 9, and kind 21 unless in state 0 are skipped, and a winner
   * outside the 60 pixel margin gives null.
   */
  private ScriptedActor findNearestTarget() {
    ScriptedActor nearest = null;
    if (Game.levelId == 17) {
      return null;
    }
    if (Game.scriptedActors != null) {
      for (int idx = 0; idx < Game.scriptedActors.size(); ++idx) {
        ScriptedActor candidate = (ScriptedActor)Game.scriptedActors.get(idx);
        if (candidate.kind == 34 || candidate.kind == 22 || candidate.kind == 24 || candidate.state == 5 || candidate.state == 9 || candidate.kind == 21 && candidate.state != 0) continue;
        if (nearest == null) {
          candidate.cooldown = Game.abs(candidate.posY - posY);
          nearest = candidate;
          continue;
        }
        candidate.cooldown = Game.abs(candidate.posY - posY);
        if (nearest.cooldown <= candidate.cooldown) continue;
        nearest = candidate;
      }
    }
    if (nearest != null && !Game.isOnScreen(nearest.posX - Game.cameraX, nearest.posY - Game.cameraY, 60, 60)) {
      return null;
    }
    return nearest;
  }

  private void updateSeek(int offsetX, int offsetY) {
    // elapsed is reused as a mode flag: 0 flies straight, 1 homes; no search happens before tick
    // 7.
    timer++;
    if (timer < 7) {
      elapsed = 0;
    } else {
      next = findNearestTarget();
      if (next == null || next.state == 9) {
        elapsed = 0;
      } else {
        elapsed = 1;
      }
    }
    switch (elapsed) {
      case 0:
        if (timer > 7) {
          ++phase;
          if (phase >= 14) {
            phase = 14;
          }
        }
        int[] pos = offsetAlong(posX, posY, phase, lane);
        posX = pos[0];
        posY = pos[1];
        break;
      case 1:
        if (next == null || next.state == 9) {
          elapsed = 0;
          phase = 14;
          break;
        }
        int jitterX = 0;
        int jitterY = 0;
        // Every seventh tick the aim point is nudged by a random offset so the path wavers.
        if (timer % 7 == 0) {
          jitterX = Game.randomRange(0, 40) - 20;
          jitterY = Game.randomRange(0, 40);
        }
        layer = Game.directionTo(this, next.posX + jitterX, next.posY - jitterY, 8, 8);
        frameIndex = Game.lookupFrame(49, layer);
        lane = Sprite2.lookupAngle(layer);
        ++phase;
        if (phase >= 14) {
          phase = 14;
        }
        pos = offsetAlong(posX, posY, phase, lane);
        posX = pos[0];
        posY = pos[1];
    }
    animation.setPose(posX - offsetX, posY - offsetY, frameIndex);
  }

  private void updateFlight(int offsetX, int offsetY) {
    // For 14 ticks delay picks the path: 0 to 2 rise 1 to 3 pixels a tick; 3 and up drift sideways
    // by an amount set by delay % 4, leftward for delays 3 to 6, and from tick 12 also rise delay
    // % 4 * 5. Delay 7 moves right 4 and rises 15 a tick. After that it flies along its lane.
    timer++;
    if (timer < 15) {
      switch (delay) {
        case 0: {
          posY--;
          break;
        }
        case 1: {
          posY -= 2;
          break;
        }
        case 2: {
          posY -= 3;
        }
      }
      if (delay >= 3) {
        if (delay % 4 == 3) {
          posX += delay == 3 ? -4 : 4;
        }
        if (delay % 4 == 0) {
          posX += delay == 4 ? -1 : 1;
        }
        if (delay % 4 == 1) {
          posX += delay == 5 ? -2 : 2;
        }
        if (delay % 4 == 2) {
          posX += delay == 6 ? -3 : 3;
        }
      }
      if (timer >= 12 && delay > 2) {
        posY -= delay % 4 * 5;
      }
    } else {
      int[] pos = offsetAlong(posX, posY, phase, lane);
      posX = pos[0];
      posY = pos[1];
    }
    animation.setPose(posX - offsetX, posY - offsetY, frameIndex);
  }

  private void drawSelf(Graphics graphics) {
    // A kind 0 shot still spawning on impassable ground is not drawn; states 5 and 9 are hidden.
    if (kind == 0 && spawning && !Game.isPassable(this, layer, (byte)1, Game.cameraX, Game.cameraY)) {
      return;
    }
    if (state != 5 && state != 9) {
      animation.paint(graphics);
    }
  }

  /**
   * Integer offset at scale 10240: radius 20 at angle 3 (30 degrees) moves x by 20 * 8868 / 10240
   * = 17 and y by 20 * 5120 / 10240 = 10.
   */
  public static int[] offsetAlong(int baseX, int baseY, int radius, int angle) {
    int[] result = new int[2];
    result[0] = baseX + radius * cosTable[angle % 36] / 10240;
    result[1] = baseY + radius * sinTable[angle % 36] / 10240;
    return result;
  }
}
