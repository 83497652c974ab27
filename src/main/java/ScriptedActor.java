/*
 * Runs one scripted enemy or object: parseConfig turns a comma-separated char array into a header
 * of three values and rows of six ints, and runScript walks those rows one step at a time, each
 * opcode setting state, moving along a lane angle, firing bullets or registering spawn points.
 * update is the per-tick entry: while the death effect runs it does only that; otherwise it checks
 * contact with Game.bodyPart, culls actors below the view, runs the wait timer, the script and the
 * platform touch test, then picks a frame and places the animation. onFinish handles defeat by
 * spawning the group, dropping items and starting a wait, pulse or explosion. All of this reads
 * and writes static Game state, and isAlive treats states 5 and 9 as not alive.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Runtime actor driven by a sequence of simple scripting commands.
 */
public class ScriptedActor extends Sprite {
    /** Sprite frame to display */
    int frameIndex;
    public int cooldown;
    /** Player currently standing on us */
    public boolean onTarget;
    /** Horizontal distance to a paired actor, drawn as a bar */
    private int hintValue = 0;
    /** Whether actor should render its marker */
    public boolean markerVisible;
    /** Reader index into script fields */
    private int parseIndex;
    /**
     * First header field of the config.
     */
    public int maxHits;
    /**
     * Copy of lifetime taken at initialize.
     */
    public int maxLifetime;
    /** Whether script repeats */
    public boolean looping;
    /**
     * Second header field of the config.
     */
    public int scriptDelay;
    /** Completion flags for steps */
    public boolean[] stepDone;
    /** Current step index */
    public int stepIndex;
    /** Parsed steps (6 ints each) */
    private int[][] script;
    /**
     * A nonzero value makes onFinish drop a goods item of type 7 just above the actor.
     */
    public int spawnDelay;
    /** Group id */
    public int groupId = 0;
    /** Ticker for special scripted animation */
    public int animTicks = 0;
    /** Death effect in progress */
    private boolean exploding;
    /**
     * Ticks since the death effect began; updateEffect fires bursts at fixed ticks and ends
     * everything at 25.
     */
    private int effectTicks;
    /** Pulse effect active */
    private boolean effectActive;
    /**
     * Ticks of the pulse effect, compared against pulseFrames and effectDuration.
     */
    private int effectTick;
    /**
     * Next entry of pulseFrames and pulseCounts to wait for; wraps to 0 after the last.
     */
    private int pulseIndex;
    /**
     * Tick count at which updatePulse switches the pulse off.
     */
    private int effectDuration;
    /**
     * Left edge of the box that pulse particles are spread over.
     */
    private int effectBaseX;
    /** Ticks at which particles are triggered */
    public static final byte[] pulseFrames = new byte[]{1, 8, 10, 15, 18, 20, 25, 30, 40};
    /** Particles spawned at each pulse frame */
    public static final byte[] pulseCounts = new byte[]{1, 1, 1, 1, 3, 1, 1, 3, 1};

    /**
     * Ticks updateWait allows in state 5 before setting state 9.
     */
    private int waitDuration;
    private int waitTimer;
    /** Ticks for current step */
    public int scriptTicks;
    /** Loop counter for current step */
    public int scriptLoops;

    /**
     * Alpha of the countdown overlay: starts at 225 and drops by timeDecrement on each drawn
     * frame.
     */
    private int timeLeft;
    /**
     * Set to 225 / s; for s = 15 it is 15, so timeLeft goes 225, 210, ..., 105, 90 and the
     * countdown ends on the ninth draw.
     */
    private int timeDecrement;
    /**
     * Overlay size, the sprite size plus 5.
     */
    private int bubbleW;
    private int bubbleH;
    /** Buffer for alpha-filled tile */
    private static int[] tileBuffer;
    /**
     * Size of the cached tile; fillTileBuffer compares requested sizes against these.
     */
    private static int tileWidth = 24;
    private static int tileHeight = 24;
    private int effectBaseY;
    /**
     * Holds the full width passed to startPulse; updatePulse uses half of it.
     */
    private int effectRadiusX;
    private int effectRadiusY;

    /**
     * When the actor can act and overlaps the body part, score drops by 1000 for kinds 26, 31, 32
     * and 33, which stay alive; every other kind loses 100 and is finished with force.
     */
    private void updateCollision() {
		if (Game.player == null || Game.paused) return;
		if (canAct()) {
			if (this.animation.sprite.intersects(Game.bodyPart.sprite)) {
				// Kind 34 also takes the else branch below, so it loses 400 in total and is
				// finished.
				if (kind == 34) Game.addScore(-300);
				if (kind == 26 || kind == 31 || kind == 32 || kind == 33) {
					Game.addScore(-1000);
				} else {
					Game.addScore(-100);
					onFinish(true);
				}
			}
		}
		if (!Game.isOnScreen(posX - Game.cameraX, posY - Game.cameraY, 60, 60)) return;
    }

    /**
     * Attack kinds are skipped when a boss-type finish clears the other actors.
     */
    public boolean isAttackKind() {
		return ((kind == 11) || (kind == 12) || (kind == 13) || (kind == 21) || (kind == 25)
			|| (kind == 26) || (kind == 31) || (kind == 32) || (kind == 33));
    }

    /**
     * Kinds listed here never collide, and nothing collides while in state 5.
     */
    public boolean canAct() {
		return (kind != 20 && kind != 6 && this.state != 5 && kind != 11
			&& kind != 12 && kind != 13 && kind != 24 && kind != 30);
    }

    /**
     * sx and sy are the camera offset subtracted to get screen coordinates.
     */
    public void update(int sx, int sy) {
		if (exploding) {
			updateEffect();
			return;
		}
		updateCollision();
		// Dropping more than its height plus 8 below the view removes the actor, except platforms
		// of kind 24.
		if (Game.isBelowView(this, this.animation.sprite.height + 8) && kind != 24) {
			this.state = 9;
		}
		updateWait();
		runScript();
		updateTouch();
		this.frameIndex = chooseFrame();
		updateHint();
		// A removed actor is not given a new pose.
		if (this.state == 9) {
			// nothing
		} else {
			this.animation.setPose(this.posX - sx, this.posY - sy, this.frameIndex);
		}
    }

    /**
     * Repositions the animation for a new camera offset without running any logic.
     */
    public void scroll(int sx, int sy) {
		this.animation.setPose(this.posX - sx, this.posY - sy, this.frameIndex);
    }

    /**
     * For platform kind 24, the test point sits 10 pixels above the player's position and must
     * fall in the 48x48 box centred horizontally on the actor and ending at its position.
     */
    private void updateTouch() {
		if (this.kind == 24 && Game.player != null) {
			boolean atTarget = Game.rectsOverlap(this.posX - 24, this.posY - 48, 48, 48,
			Game.player.posX, Game.player.posY - 10, 1, 1);
			if (atTarget) {
				// A platform claims the player only while no other actor holds onTarget.
				if (!isOtherTouching()) {
					this.onTarget = true;
				}
			} else {
				this.onTarget = false;
			}
		}
    }

    private boolean isOtherTouching() {
		if (Game.scriptedActors != null) {
			for (int i = 0; i < Game.scriptedActors.size(); i++) {
				ScriptedActor a = (ScriptedActor) Game.scriptedActors.get(i);
				if (a.onTarget && !a.equals(this)) return true;
			}
		}
		return false;
    }

    /**
     * Only kind 5 uses the hint bar.
     */
    private void updateHint() {
		if (this.kind != 5) return;
		this.hintValue = computeHint();
    }

    /**
     * delay doubles as a role here: an actor with delay 0 looks for a live kind-5 actor with delay
     * 1 within 5 pixels vertically. For this at x 100 and partner at x 180 it returns 85, and
     * drawOverlays draws a bar 85 - 32 = 53 wide.
     */
    private int computeHint() {
		if (this.delay != 0) return 0;
		if (Game.scriptedActors != null) {
			for (int i = 0; i < Game.scriptedActors.size(); i++) {
				ScriptedActor a = (ScriptedActor) Game.scriptedActors.get(i);
				if (isAlive(a) && a.kind == 5 && Game.abs(this.posY - a.posY) <= 5 && a.delay == 1) {
					return Game.abs((a.posX - this.posX) + 5);
				}
			}
		}
		return 0;
    }

    public static boolean isAlive(Sprite a) {
		if (a == null) return false;
		return (a.state != 5 && a.state != 9);
    }

    /**
     * Draws a 14x6 dark shadow centred on the world point; three stacked rectangles give it
     * rounded ends. Kind 1 is shifted 2 left and 3 up.
     */
    private void drawMarker(int x, int y, Graphics g) {
		if (!this.markerVisible) return;
		g.setColor(0x424542);
		int mx = x - Game.cameraX - 7;
		int my = y - Game.cameraY - 3;
		if (kind == 1) {mx -= 2; my -= 3;}
		g.setClip(mx, my, 14, 6);
		g.fillRect(mx + 3, my, 8, 6);
		g.fillRect(mx + 1, my + 1, 12, 4);
		g.fillRect(mx, my + 2, 14, 2);
    }

    /**
     * Actors that fail the 60x60 on-screen test are not drawn.
     */
    public void render(Graphics g) {
		if (!Game.isOnScreen(this.posX - Game.cameraX, this.posY - Game.cameraY, 60, 60)) return;
		drawMarker(this.posX, this.posY, g);
		this.animation.paint(g);
		drawOverlays(g);
    }

    /**
     * The countdown is advanced from here, so its speed follows render calls, not update calls.
     */
    private void drawOverlays(Graphics g) {
		if (this.hintValue > 0 && this.delay == 0) {
			drawBar(g, (this.posX - Game.cameraX) + 16, (this.posY - Game.cameraY) - 29, this.hintValue - 32);
		}
		if (((kind == 11) || (kind == 12) || (kind == 13)) && this.state == 2) {
			drawCountdown(g);
		}
    }

    /**
     * Alternates between a thin and a thicker three-layer bar on even and odd frames, which makes
     * it flicker.
     */
    private void drawBar(Graphics g, int x, int y, int w) {
    	g.setClip(x - 5, y - 5, w + 5, 20);
		if ((Game.frameCounter % 2) == 0) {
			g.setColor(0xddfe8c);
			g.fillRect(x, y, w, 4);
			g.setColor(0xfefe18);
			g.fillRect(x, y + 1, w, 2);
			g.setColor(0xffffff);
			g.fillRect(x, y + 2, w, 1);
		} else {
			g.setColor(0xddfe8c);
			g.fillRect(x, y - 1, w, 6);
			g.setColor(0xfefe18);
			g.fillRect(x, y, w, 3);
			g.setColor(0xffffff);
			g.fillRect(x, y + 1, w, 2);
		}
    }

    /**
     * Start, home and current positions all begin at the spawn point.
     */
    public void initialize(int posX, int posY, Animation sprite, int kind, int variant, int layer, int phase, int lane, int delay, int lifetime, int groupId, int configIndex, int spawnDelay, int id) {
	    this.id = id;
	    this.posX = posX;
	    this.posY = posY;
	    this.startX = posX;
	    this.startY = posY;
	    this.homeX = posX;
	    this.homeY = posY;
	    this.kind = kind;
	    this.variant = variant;
	    this.layer = (byte) layer;
	    this.lane = lane;
		this.animation = new Animation();

		this.animation.copyFrom(posX, posY, sprite);
		
		this.phase = (byte) phase;
		this.frameIndex = chooseFrame();
		this.delay = delay;
		this.elapsed = 0;
		this.score = 0;
		this.lifetime = lifetime;
		this.maxLifetime = this.lifetime;
		this.groupId = groupId;
		this.spawnDelay = spawnDelay;
	
		// configIndex selects the script text in Game.enemyScripts; a null entry leaves the actor
		// without a script, and runScript then does nothing.
		parseConfig(Game.enemyScripts[configIndex]);
	
		// Only kinds 0 and 1 draw the ground marker.
		if (kind == 0 || kind == 1) this.markerVisible = true;
		if (kind == 5) this.hintValue = 0;
    }

    /**
     * Reading starts at index 2, skipping the first two chars. Three header fields come first,
     * then rows of six fields, separated by commas or a two-char line break.
     */
    public void parseConfig(char[] data) {
		if (data == null) return;
		this.parseIndex = 2;
		// With the header on one line and each row of six on its own line, every row adds 5 commas
		// and the header 2; for 12 commas this gives (12 - 2) / 5 = 2 rows.
		int rows = (StringUtil.countChar(data, ',') - 2) / 5;
		this.maxHits = readField(data);
		this.scriptDelay = readField(data);
		this.looping = readField(data) == 1;
		this.script = new int[rows][6];
		for (int i = 0; i < this.script.length; i++) {
			for (int j = 0; j < this.script[0].length; j++) {
				this.script[i][j] = readField(data);
			}
		}
		this.parseIndex = 2;
		// One completion flag per script row.
		this.stepDone = new boolean[this.script.length];
		this.stepIndex = 0;
    }

    /**
     * Collects chars up to the next comma or '\r', then skips past a two-char line break and/or a
     * comma. Running off the end of the array is caught and the collected text is still parsed; an
     * empty field makes Integer.parseInt throw NumberFormatException.
     */
    public int readField(char[] data) {
		StringBuffer sb = new StringBuffer();
		try {
			while (data[this.parseIndex] != '\r' && data[this.parseIndex] != ',') {
				sb.append(data[this.parseIndex]);
				this.parseIndex++;
			}
			if (data[this.parseIndex] == '\r') this.parseIndex += 2;
			if (data[this.parseIndex] == ',') this.parseIndex++;
		} catch (Exception ex) {}
		return Integer.parseInt(sb.toString());
	}

    /**
     * Has side effects: kinds 0 and 14 rewrite layer into a base direction, and kind 34 advances
     * its timer, so calling it once per tick paces that timer.
     */
    public int chooseFrame() {
		int tmpFrame = 0;
		if (kind == 0 || kind == 14) {
			layer = toBaseFrame(layer);
			switch (state) {
    		case 0:
    		case 6:
	    		tmpFrame = Game.lookupFrame(4, layer);
	    		this.animation.setSequence(1);
	    		break;
    		case 1:
    		case 2:
    		case 3:
    		case 4:
    		case 5:
    		default:
	    		tmpFrame = Game.lookupFrame(4, layer);
			}
		} else if (kind == 6 || kind == 7 || kind == 8 || kind == 9 || kind == 10 || kind == 20) {
			tmpFrame = Game.lookupFrame(0, layer);
			// Kinds 6 and 20 show frame 8 while in state 5.
			if ((kind == 6 || kind == 20) && state == 5) tmpFrame = 8;
		} else if (kind == 5) {
			// Kind 5 uses its delay value directly as the frame.
			tmpFrame = delay;
		} else if (kind == 21) {
	    	switch (state) {
	    	case 0:
	    		tmpFrame = 2;
	    		break;
	    	case 1:
	    		tmpFrame = 3;
	    		break;
	    	case 3:
	    		tmpFrame = 1;
	    		break;
			case 7:
				tmpFrame = 0;
				break;
	    	default:
	    		tmpFrame = 2;
	    	}
		} else if (kind == 22) {
	    	tmpFrame = (state == 5) ? 1 : 0;
		} else if (kind == 32) {
	    	switch (state) {
	    	case 0:
	    		tmpFrame = 0;
	    		break;
	    	case 1:
	    		tmpFrame = 2;
	    		break;
			case 7:
				tmpFrame = 1;
				break;
			case 2:
	    	case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			default:
	    		tmpFrame = 0;
	    	}
		} else if (kind == 33) {
	    	switch (state) {
	    	case 0:
	    		tmpFrame = 1;
	    		break;
	    	case 1:
	    		tmpFrame = 2;
	    		break;
	    	case 3:
	    		tmpFrame = 3;
	    		break;
			case 7:
				tmpFrame = 0;
				break;
			case 10:
				tmpFrame = 4;
				break;
			case 11:
				tmpFrame = 5;
				break;
			case 12:
				tmpFrame = 6;
				break;
			case 2:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			default:
				tmpFrame = 1;
	    	}
		} else if (kind == 34) {
			// Kind 34 shows frame 0 for ticks 1 to 59 and frame 1 for ticks 60 to 119; at tick 120
			// it finishes itself and the timer restarts.
			switch (state) {
			case 0:
				this.animTicks++;
				if (this.animTicks < 60) tmpFrame = 0;
				else if (this.animTicks <= 119) tmpFrame = 1;
				else if (this.animTicks == 120) {
					this.onFinish(true);
					this.animTicks = 0;
				}
				break;
			default:
			}
		}
		return tmpFrame;
    }
    
    /**
     * Directions 0 to 3 stay as they are, 4, 5 and 8 or above become 0, and 6 and 7 become 1.
     */
    public byte toBaseFrame(byte direction) {
		byte frame = direction;
		if (direction == 4 || direction == 5 || direction >= 8) {
			frame = 0;
		} else if (direction == 6 || direction == 7) {
			frame = 1;
		}
		return frame;
    }

    /**
     * Kind 24 platforms never finish, and repeated calls during the explosion are ignored.
     */
    public void onFinish(boolean force) {
		if (kind == 24) return;
		if (this.exploding) return;
		// These kinds mark every spawn point done and remove every non-attack actor at once.
		if (kind == 25 || kind == 26 || kind == 31 || kind == 32) {
			if (Game.spawnPoints != null) {
				for (int i = 0; i < Game.spawnPoints.size(); i++) {
					StringUtil s = (StringUtil) Game.spawnPoints.get(i);
					s.done = true;
				}
			}
			for (int i = 0; i < Game.scriptedActors.size(); i++) {
				ScriptedActor s = (ScriptedActor) Game.scriptedActors.get(i);
				// Every actor that is not itself of an attack kind is cleared at once.
				if (s.isAttackKind()) continue;
				s.state = 9;
			}
		}
		// Every kind except 34 triggers the spawn of its group.
		if (kind != 34) Game.spawnGroup(this.groupId);
		if (this.spawnDelay != 0) {
			int frIndex = Game.randomRange(0, 3);
			Game.addItem(Game.goods, this.posX, this.posY - 18, 7, frIndex, 0);
		}
		if (this.id != 0) {
			int frIndex = Game.randomRange(0, 3);
			Game.addItem(Game.goods, this.posX, this.posY, 10, frIndex, this.id);
		}
		// force marks a kill: it counts the kill and plays the death effect.
		if (force) {
			Game.killCount++;
	    	if (kind == 6 && kind == 20) {
				Game.spawnEffect(5, this.posX, this.posY, 1);
	    	} else if (kind == 11 || kind == 12 || kind == 13) {
	    		// Kinds 11 to 13 wait 24 ticks in state 5, playing the pulse, and then updateWait
	    		// removes them.
	    		startWait(24);
				startPulse(24, this.posX - (this.animation.sprite.width >> 1), this.posY - this.animation.sprite.height, animation.sprite.width, animation.sprite.height);
				return;
			} else {
				Game.spawnEffect(5, this.posX, this.posY, 1);
			}
			// The kinds that get here (25, 26, 31, 32 and 33) start the death effect in state 0
			// instead of being removed.
			if (isAttackKind() && kind != 11 && kind != 12 && kind != 13 && kind != 21) {
				this.state = 0;
				this.exploding = true;
				this.effectTicks = 0;
				return;
			}
    	}
		// Chase kinds 6, 20 and 22 are parked in state 5, which updateWait leaves alone; all
		// others are removed.
		if (canChase()) {
		    this.state = 5;
		} else {
		    this.state = 9;
		}
    }

    /**
     * Bursts fire at ticks 2, 6, 10, 16 and 20. The random kinds spawn 2, 3, 5, 7 and 10
     * particles, 27 in all, over a spread set by kind.
     */
    private void updateEffect() {
		this.effectTicks++;
		if (kind == 25) {
			if (this.effectTicks == 2) {
				Game.spawnEffect(5, this.posX, this.posY - 20, 1);
			}
			if (this.effectTicks == 6) {
				Game.spawnEffect(5, this.posX - 30, this.posY - 10, 1);
				Game.spawnEffect(5, this.posX + 30, this.posY - 10, 1);
			}
			if (this.effectTicks == 10) {
				Game.spawnEffect(5, this.posX - 36, this.posY - 30, 1);
				Game.spawnEffect(5, this.posX + 36, this.posY - 30, 1);
			}
			if (this.effectTicks == 16) {
				Game.spawnEffect(5, this.posX, this.posY - 15, 1);
				Game.spawnEffect(5, this.posX - 30, this.posY - 12, 1);
				Game.spawnEffect(5, this.posX + 30, this.posY - 12, 1);
				Game.spawnEffect(5, this.posX - 32, this.posY - 22, 1);
				Game.spawnEffect(5, this.posX + 32, this.posY - 22, 1);
			}
			if (this.effectTicks == 20) {
				Game.spawnEffect(5, this.posX, this.posY - 15, 1);
				Game.spawnEffect(5, this.posX - 30, this.posY - 12, 1);
				Game.spawnEffect(5, this.posX + 30, this.posY - 12, 1);
				Game.spawnEffect(5, this.posX - 32, this.posY - 22, 1);
				Game.spawnEffect(5, this.posX + 32, this.posY - 22, 1);
				Game.spawnEffect(5, this.posX - 36, this.posY - 30, 1);
				Game.spawnEffect(5, this.posX + 36, this.posY - 30, 1);
				Game.spawnEffect(5, this.posX - 30, this.posY - 10, 1);
				Game.spawnEffect(5, this.posX + 30, this.posY - 10, 1);
			}
		} else if (kind == 26 || kind == 31) {
			if (this.effectTicks == 2) {
				spawnBurst(5, this.posX, this.posY, 50, 40, 2);
			}
			if (this.effectTicks == 6) {
				spawnBurst(5, this.posX, this.posY, 50, 40, 3);
			}
			if (this.effectTicks == 10) {
				spawnBurst(5, this.posX, this.posY, 50, 40, 5);
			}
			if (this.effectTicks == 16) {
				spawnBurst(5, this.posX, this.posY, 50, 40, 7);
			}
			if (this.effectTicks == 20) {
				spawnBurst(5, this.posX, this.posY, 50, 40, 10);
			}
		} else if (kind == 32) {
			if (this.effectTicks == 2) {
				spawnBurst(5, this.posX, this.posY, 65, 15, 2);
			}
			if (this.effectTicks == 6) {
				spawnBurst(5, this.posX, this.posY, 65, 15, 3);
			}
			if (this.effectTicks == 10) {
				spawnBurst(5, this.posX, this.posY, 65, 15, 5);
			}
			if (this.effectTicks == 16) {
				spawnBurst(5, this.posX, this.posY, 65, 15, 7);
			}
			if (this.effectTicks == 20) {
				spawnBurst(5, this.posX, this.posY, 65, 15, 10);
			}
		} else if (kind == 33) {
			if (this.effectTicks == 2) {
				spawnBurst(5, this.posX, this.posY, 40, 25, 2);
			}
			if (this.effectTicks == 6) {
				spawnBurst(5, this.posX, this.posY, 40, 25, 3);
			}
			if (this.effectTicks == 10) {
				spawnBurst(5, this.posX, this.posY, 40, 25, 5);
			}
			if (this.effectTicks == 16) {
				spawnBurst(5, this.posX, this.posY, 40, 25, 7);
			}
			if (this.effectTicks == 20) {
				spawnBurst(5, this.posX, this.posY, 40, 25, 10);
			}
		}
		// At tick 25 the actor and every scripted actor are set to state 9.
		if (this.effectTicks == 25) {
			this.state = 9;
			for (int i = 0; i < Game.scriptedActors.size(); i++) {
			    ScriptedActor s = (ScriptedActor) Game.scriptedActors.get(i);
			    s.state = 9;
			}
		}
    }

    /**
     * Each offset is randomRange(0, 2 * spread) - spread, so particles centre on (x, y); for
     * spreadX 50 that is randomRange(0, 100) - 50.
     */
    public static void spawnBurst(int spriteIndex, int x, int y, int spreadX, int spreadY, int count) {
		for (int i = 0; i < count; i++) {
			int offsetX = Game.randomRange(0, spreadX * 2) - spreadX;
			int offsetY = Game.randomRange(0, spreadY * 2) - spreadY;
			Game.spawnParticle(Game.templates[spriteIndex], x + offsetX, y + offsetY, 0, 0, 0, 1, 27, 0);
		}
    }

    /**
     * x and y are the box's top-left corner; width and height are its full size.
     */
    public void startPulse(int duration, int x, int y, int width, int height) {
		this.effectActive = true;
		this.effectDuration = duration;
		this.effectBaseX = x;
		this.effectBaseY = y;
		this.effectRadiusX = width;
		this.effectRadiusY = height;
		this.pulseIndex = 0;
    }

    /**
     * On ticks matching pulseFrames, spawns pulseCounts effects near the point at half the box
     * width and three-quarters of its height (height 32 gives 16 + 8 = 24), jittered by up to 25
     * pixels with signs chosen by frame parity. With the 24-tick duration used in onFinish, the
     * pulses at ticks 1, 8, 10, 15, 18 and 20 give 8 effects.
     */
    public void updatePulse() {
		if (!this.effectActive) return;
		this.effectTick++;
		if (this.effectTick >= this.effectDuration) {
			this.effectActive = false;
			return;
		}
		if (this.effectTick == pulseFrames[this.pulseIndex]) {
			byte count = pulseCounts[this.pulseIndex];
			for (int i = 0; i < count; i++) {
				int ox = effectRadiusX >> 1;
				int oy = (effectRadiusY >> 1) + ((effectRadiusY >> 1) >> 1);
				int x = ox + ((Game.frameCounter % 2 == 0) ? Game.randomRange(0, 25) : -(Game.randomRange(0, 25)));
				int y = oy + ((Game.frameCounter % 2 == 1) ? Game.randomRange(0, 25) : -(Game.randomRange(0, 25)));
				int sx = this.effectBaseX + x;
				int sy = this.effectBaseY + y;
				Game.spawnEffect(5, sx, sy, 1);
			}
			this.pulseIndex++;
			if (this.pulseIndex >= pulseFrames.length) this.pulseIndex = 0;
		}
    }

    public void startWait(int duration) {
    	this.state = 5;
    	this.waitDuration = duration;
		this.waitTimer = 0;
    }

    public boolean canChase() {
    	return (kind == 6 || kind == 22 || kind == 20);
    }

    /**
     * Runs only in state 5 and not for chase kinds. If opcode 4 set state 5 without startWait,
     * waitDuration keeps its old value, 0 if never set, so the actor is removed on the first wait
     * tick.
     */
    public void updateWait() {
		if (this.state != 5) return;
		if (canChase() && this.state == 5) return;
		updatePulse();
		this.waitTimer++;
		if (this.waitTimer >= this.waitDuration) {
		    this.state = 9;
		}
    }

    /**
     * Row layout: [0] opcode, [1] lane or argument, [2] ticks per cycle, [3] direction, x or
     * sprite index, [4] radius, y or type, [5] extra repeats. A step lasts about [2] * ([5] + 1)
     * ticks, so [2] = 10 and [5] = 2 give 30.
     */
    public void runScript() {
		if (kind == 24 && Game.paused) return;
		if (this.state == 9 || this.state == 5 || this.script == null) return;
		// Past the last row, a non-looping script idles in state 0 facing direction 0; a looping
		// one clears its flags and starts again.
		if (this.stepIndex >= this.stepDone.length) {
			if (!this.looping) {
				this.state = 0;
				setDirection(0);
				return;
			}
			this.stepIndex = 0;
			for (int i = 0; i < this.stepDone.length; i++) {
			    this.stepDone[i] = false;
			}
		}
		if (isStepFinished(this.stepIndex)) {
			this.stepDone[this.stepIndex] = true;
			this.stepIndex++;
			resetStepCounters();
			// Stops here so stepDone is not indexed past its end.
			if (this.stepIndex == this.stepDone.length) return;
		}
		this.scriptTicks++;
		if (this.stepDone[this.stepIndex]) return;
		switch (this.script[this.stepIndex][0]) {
		case 0:
			setDirection(this.script[this.stepIndex][3]);
			this.state = 0;
		    break;
		case 1:
		    int arg = Game.abs(this.script[this.stepIndex][1]);
		    // A negative [1] keeps the actor's current lane.
		    if (this.script[this.stepIndex][1] < 0) arg = this.lane;
		    moveTo(arg, this.script[this.stepIndex][3], this.script[this.stepIndex][4], true);
		    this.state = 4;
		    break;
		case 2:
			// scriptTicks returns to 0 at each cycle, so this fires once per repeat cycle, not
			// once per step.
			if (this.scriptTicks == 1) {
			    if (kind != 21 && kind != 33) this.state = 6;
			    arg = Game.abs(this.script[this.stepIndex][1]);
			    if (this.script[this.stepIndex][1] < 0) arg = this.lane;
			    spawnAt(this.script[this.stepIndex][3], arg, this.script[this.stepIndex][4]);
			}
			break;
		case 3:
			arg = Game.abs(this.script[this.stepIndex][1]);
			// The lane advances every |[1]| frames and wraps at 36; the sign of [1] chooses
			// cosForX. A zero [1] divides by zero.
			if ((Game.frameCounter % arg) == 0) {
			    this.lane++;
			    this.lane %= 36;
			}
			moveTo(this.lane, this.script[this.stepIndex][3], this.script[this.stepIndex][4], (this.script[this.stepIndex][1] >= 0));
			this.state = 4;
	    	break;
		case 4:
		    this.state = 5;
		    break;
		case 5:
		    this.state = 9;
		    break;
		case 6:
			if (this.scriptTicks == 1) {
				// [2] is both the step length and the countdown divisor.
				startCountdown(this.script[this.stepIndex][2]);
			}
	    	break;
		case 7:
		    this.state = 0;
		    this.lane = this.script[this.stepIndex][1];
		    // Opcode 7 jumps straight to ([3], [4]) on lane [1].
		    this.posX = this.script[this.stepIndex][3];
		    this.posY = this.script[this.stepIndex][4];
			break;
		case 8:
			if (kind == 33) {
				if (this.scriptTicks == 1) {
				    this.state = 7;
				}
			} else this.state = 7;
			break;
		case 9:
		    this.state = 1;
		    break;
		case 10:
		    this.state = 3;
		    break;
		case 11:
			if (this.scriptTicks == 1) {
				int spriteIndex = this.script[this.stepIndex][3];
				Game.addSpawnPoint(spriteIndex, this.script[this.stepIndex][4], 0, this.script[this.stepIndex][1], 0, 0, 0, 0);
			}
		    break;
		case 12:
		case 13:
		case 14:
		    // Opcodes 12, 13 and 14 map to states 10, 11 and 12.
		    this.state = 9 + this.script[this.stepIndex][0] - 11;
		    break;
		}
    }

    /**
     * A zero s throws ArithmeticException.
     */
    private void startCountdown(int s) {
    	this.state = 2;
    	this.bubbleW = this.animation.sprite.width + 5;
		this.bubbleH = this.animation.sprite.height + 5;
    	this.timeLeft = 225;
    	this.timeDecrement = 225 / s;
    }

    private void drawCountdown(Graphics g) {
		this.timeLeft -= this.timeDecrement;
		// Once the alpha falls below 100, the overlay clears and the actor returns to state 0.
		if (this.timeLeft < 100) {
	    	this.timeLeft = 0;
			this.state = 0;
		}
		fillTileBuffer(tileWidth, tileHeight, 0x1e100a, this.timeLeft);
		fillTiles(g, (this.posX - Game.cameraX) - (bubbleW >> 1), (this.posY - Game.cameraY) - bubbleH, bubbleW, bubbleH);
    }

    /**
     * Tiles overrun the box by up to one tile in each direction, and the clip trims the overrun; w
     * = 29 gives 2 tiles, 48 pixels wide, cut to 29.
     */
    private static void fillTiles(Graphics g, int x, int y, int w, int h) {
    	g.setClip(x, y, w, h);
		int tcountx = (w / tileWidth) + 1;
		int tcounty = (h / tileHeight) + 1;
		for (int i = 0; i < tcountx; i++) {
			for (int j = 0; j < tcounty; j++) {
			    g.drawRGB(tileBuffer, 0, tileWidth, x + i * tileWidth, y + j * tileHeight, tileWidth, tileHeight, true);
			}
		}
    }

    /**
     * The buffer is rebuilt only when size, colour or alpha differ from the cached first pixel.
     * The alpha changes on each countdown draw, so it is refilled then.
     */
    private static void fillTileBuffer(int w, int h, int rgb, int alpha) {
		if (tileBuffer == null || (w != tileWidth) || (h != tileHeight) || (rgb != (tileBuffer[0] & 0xFFFFFF)) || (alpha != ((tileBuffer[0] >> 24) & 0xFF))) {
			tileBuffer = new int[w * h];
		    int rgba = (alpha << 24) | rgb;
		    for (int i = 0; i < tileBuffer.length; i++) {
		    	tileBuffer[i] = rgba;
		    }
		}
    }

    private void spawnAt(int direction, int lane, int spriteType) {
    	byte localX = 0;
    	byte localY = 0;
    	// Direction 9 aims at the player through setDirection; any other value becomes the layer
    	// as is.
    	if (direction == 9) {
			setDirection(direction);
    	} else {
    		this.layer = (byte) direction;
    	}
		int[] pos = { 0, 0 };
		// Lane 40 aims at the player and lane 99 turns the actor toward the player first; both
		// fall back to lane 9 when there is none.
		if (lane == 40) {
			if (Game.player == null) lane = 9;
			else pos = getPlayerPosition(this.posX, this.posY);
		} else if (lane == 99) {
			if (Game.player == null) lane = 9;
			else {
				this.layer = Game.directionTo(this, Game.player.posX, Game.player.posY, 10, 10);
				lane = Sprite2.lookupAngle(this.layer);
			}
		}

		// Kind 6 fires from a muzzle offset taken from the pair for its layer in row 9 of
		// Sprite2.offsets.
		if (kind == 6) {
		    localX = Sprite2.offsets[9][0 + (this.layer << 1)];
		    localY = Sprite2.offsets[9][1 + (this.layer << 1)];
		}
		fireBullet(spriteType, this.posX + localX, this.posY + localY, this.layer, lane, pos[0], pos[1]);
    }

    /**
     * Ignores its arguments and needs a non-null player; both callers check that first.
     */
    public static int[] getPlayerPosition(int x, int y) {
		int[] result = new int[2];
		result[0] = Game.player.posX;
		result[1] = Game.player.posY;
		return result;
    }
    
    /**
     * Table row: [3] zero fires one bullet; otherwise two bullets are mirrored about (x, y) by a
     * layer-dependent offset. For layer 2 the offset is (0, 8), so the bullets land at y + 8 and y
     * - 8, plus [5] and [6]. Layers 8 and above get no offset, so both bullets start at the same
     * point.
     */
    public static void fireBullet(int typeIndex, int x, int y, int layer, int lane, int targetX, int targetY) {
		int mirrorY = 0;
		int mirrorX = 0;
		int offsetX = Game.bulletTable[typeIndex][5];
		int offsetY = Game.bulletTable[typeIndex][6];
		if (Game.bulletTable[typeIndex][3] == 0) {
			Game.spawnBullet(Game.bulletTable[typeIndex][0], x + mirrorX + offsetX, y + mirrorY + offsetY, 1, Game.bulletTable[typeIndex][1], layer, Game.bulletTable[typeIndex][2], lane, 0, Game.bulletTable[typeIndex][4], targetX, targetY);
		} else {
			switch (layer) {
			case 0:
		    mirrorX = 8;
		    mirrorY = 0;
		    break;

			case 1:
		    mirrorX = 8;
		    mirrorY = 0;
		    break;

			case 2:
		    mirrorX = 0;
		    mirrorY = 8;
		    break;

			case 3:
		    mirrorX = 0;
		    mirrorY = 8;
		    break;

			case 4:
		    mirrorX = 8 >> 1;
		    mirrorY = 8 >> 1;
		    break;

			case 5:
		    mirrorX = 8;
		    mirrorY = -(8 >> 1);
		    break;

			case 6:
		    mirrorX = -(8 >> 1);
		    mirrorY = 8 >> 1;
		    break;

			case 7:
		    mirrorX = 8 >> 1;
		    mirrorY = 8 >> 1;
		    break;

			default:
		    break;
			}
			Game.spawnBullet(Game.bulletTable[typeIndex][0], x + mirrorX + offsetX, y + mirrorY + offsetY, 1, Game.bulletTable[typeIndex][1], layer, Game.bulletTable[typeIndex][2], lane, 0, Game.bulletTable[typeIndex][4], targetX, targetY);
			Game.spawnBullet(Game.bulletTable[typeIndex][0], x - mirrorX + offsetX, y - mirrorY + offsetY, 1, Game.bulletTable[typeIndex][1], layer, Game.bulletTable[typeIndex][2], lane, 0, Game.bulletTable[typeIndex][4], targetX, targetY);
		}
    }

    /**
     * Each time scriptTicks reaches [2] it resets and counts a loop; the step ends once loops
     * exceed [5].
     */
    private boolean isStepFinished(int i) {
		if (this.scriptTicks >= this.script[i][2]) {
		    this.scriptTicks = 0;
		    this.scriptLoops++;
		    if (this.scriptLoops > this.script[i][5]) return true;
		}
		return false;
    }

    private void resetStepCounters() {
    	this.scriptTicks = 0;
    	this.scriptLoops = 0;
    }

    /**
     * Direction 9 means facing the player; without a player, layer stays 9.
     */
    public void setDirection(int direction) {
		if (direction == 9) {
		    if (Game.player == null) this.layer = (byte) direction;
		    else this.layer = Game.directionTo(this, Game.player.posX, Game.player.posY, 10, 10);
		} else {
		    this.layer = (byte) direction;
		}
    }

    /**
     * Actor.offsetByAngle gives the new position radius pixels along the lane angle.
     */
    public void moveTo(int lane, int direction, int radius, boolean cosForX) {
    	setDirection(direction);
	    this.lane = lane;
	    int[] result = Actor.offsetByAngle(this.posX, this.posY, radius, this.lane, cosForX);
	    // A platform holding the player moves the player by the same step; the home point follows
	    // only while the player is active.
	    if (kind == 24 && this.onTarget) {
			// carry the player along with the platform
			int dx = result[0] - this.posX;
			int dy = result[1] - this.posY;
			if (Game.player != null) {
				if (Game.player.active) {
					Game.player.homeX += dx;
					Game.player.homeY += dy;
				}
				Game.player.posX += dx;
				Game.player.posY += dy;
			}
	    }
	    this.posX = result[0];
	    this.posY = result[1];
    }

}
