import javax.microedition.lcdui.Graphics;

/** A map sprite that applies an effect when the player touches it. */
public class Pickup extends Sprite {

    int animIndex;

    public static final int[] mapping = {
        0, 0, 240, 240
    };

    /* direction sign chosen from the lane */
    int direction = -1;
    
    /* second direction sign chosen from the lane */
    int sign = 1;
    
    int idleTicks;
    int moveTicks;
/**
     * Places the pickup on the map.
     *
     * @param template the animation to copy
     * @param tx the x-coordinate
     * @param ty the y-coordinate
     * @param lane the lane of the pickup
     * @param kind the type of the pickup
     * @param id the id of the pickup
     */
    public void init(Animation template, int tx, int ty, int lane, int kind, int id) {
        this.id = id;
        posX = tx;
        posY = ty;
        startX = tx;
        startY = ty;
        homeX = tx;
        homeY = ty;
        this.kind = kind;
        this.lane = lane;
        animation = new Animation();
        animation.copyFrom(tx, ty, template);
        timer = 0;
        elapsed = 0;
        animIndex = frameIndex();
        phase = 4;
        lifetime = 25;
        
        // As in Enemy, lanes 0 to 3 pick the two signs; other lanes keep the defaults -1 and 1.
        if (lane == 0) {
            direction = -1;
            sign = 1;
        }
        else if (lane == 1) {
            direction = 1;
            sign = 1;
        }
        else if (lane == 2) {
            direction = -1;
            sign = -1;
        }
        else if (lane == 3) {
            direction = 1;
            sign = -1;
        }
        
        idleTicks = 4 + Game.randomRange(0, 4);
        moveTicks = 9 + Game.randomRange(0, 4);
    }

    public int frameIndex() {
        if (kind > 11) {
            return kind - 12;
        }
        return kind;
    }

    public void update(int scrollX, int scrollY) {
        checkCollision(this);
        animation.setPose(posX - scrollX, posY - scrollY, animIndex);
    }

    public void scroll(int dx, int dy) {
        animation.setPose(posX - dx, posY - dy, animIndex);
    }

    // collects the pickup on contact and removes it once it has left the screen downwards
    private void checkCollision(Pickup star) {
        // Collection is skipped while the player is in state 9 and for kind 6, which is triggered
        // only through an explicit trigger call.
        if (Game.player.state != 9 
        && kind != 6 
        && Game.bodyPart.sprite.intersects(animation.sprite)) {
            trigger(false);
        }
        
       // State 9 marks the sprite as done once it is off screen and more than 40 pixels below the
       // camera top.
       if (!Game.isOnScreen(posX - Game.cameraX, posY - Game.cameraY, 30, 30) 
       && posY  -Game.cameraY > 40) {
            state = 9;
        }
    }

    public void render(Graphics g) {
        if (Game.isOnScreen(posX - Game.cameraX, posY - Game.cameraY, 20, 20)) {
            animation.paint(g);
        }
    }

    /**
     * applies the effect of the pickup
     */
    public void trigger(boolean killed) {
        // State 9 makes trigger run only once, even if contact continues over several frames.
        if (state == 9) {
            return;
        }
        state = 9;
        
        // Kind ranges: 0 to 11 are plain effects, 12 to 20 are items indexed from 0, 21 to 24 are
        // stones and 25 and up are relics.
        if (kind < 12) {
            switch (kind) {
                case 0:
                    Game.addScore(300);
                    Game.setMessage(0);
                    break;
                case 1:
                    Game.addLife();
                    Game.setMessage(1);
                    break;
                case 3:
                    Game.addTime(500);
                    Game.setMessage(3);
                    break;
                case 6:
                    // Kind 6 spawns a new item where it stood; the extra effect appears only when
                    // trigger is called with killed set.
                    Game.addItem(Game.goods, this.posX, this.posY, this.lane, 0, 0);
                    if (killed) {
                        Game.spawnEffect(5, this.posX, this.posY, 1);
                    }
                    break;
                case 7:
                    Game.unlockDoor();
                    Game.setMessage(4);
                    break;
                case 9:
                    Game.addBonus();
                    Game.setMessage(2);
                    break;
                case 10:
                    Game.useSwitch(id);
                    break;
                default:
                    break;
            }
        }
        else if (kind < 21) {
            System.out.println("type="+kind);
            Game.collected[kind - 12] = true;
            Game.player.type = Game.itemWeapons[kind - 12];
            // The weapon time is left unchanged when the new type equals the type of item 2.
            if (Game.player.type != Game.itemWeapons[2]) {
                if (Game.player.type == 18
                || Game.player.type == 8
                || Game.player.type == 9
                || Game.player.type == 4) {
                    Actor.weaponTime = 300;
                }
                else if (Game.player.type == 5
                || Game.player.type == 12
                || Game.player.type == 22) {
                    Actor.weaponTime = 100;
                }
                else {
                    Actor.weaponTime = 200;
                }
            }
            
            if (kind == 13) {
                Game.setMessage(7);
            }
            if (kind == 19) {
                Game.setMessage(25);
            }
            if (kind == 15) {
                Game.setMessage(26);
            }
            if (kind == 12) {
                Game.setMessage(29);
            }
            if (kind == 17) {
                Game.setMessage(28);
            }
            if (!Game.hasItems) {
                Game.hasItems = true;
            }
        }
        else if (kind < 25) {
            // Kinds 21 to 24 map to stone slots 0 to 3; for example, kind 22 marks stonesFound[1]
            // and selects index 1.
            Game.stonesFound[kind-21] = true;
            Game.setMessage(9);
            Game.player.update(Game.player.posX, Game.player.posY, kind - 21, Game.player.headColour, 0);
            Game.selectedIndex = kind - 21;
            
            if (!Game.hasBonus) {
                Game.hasBonus = true;
            }
        }
        else {
            // Kinds 25 and up index relicsFound directly, with no upper bound checked here.
            Game.relicsFound[kind - 25] = true;
            Game.setMessage(8);
            Game.player.update(Game.player.posX, Game.player.posY, Game.player.bodyColour, kind - 25, 0);
            
            if (!Game.hasBonus) {
                Game.hasBonus = true;
            }
        }
    }
    
}
