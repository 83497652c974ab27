import javax.microedition.lcdui.Graphics;

/** An animated map sprite that triggers nothing on contact. */
public class Enemy extends Sprite {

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
     * Places the enemy on the map.
     *
     * @param template the animation to copy
     * @param tx the x-coordinate
     * @param ty the y-coordinate
     * @param lane the lane of the enemy
     * @param kind the type of the enemy
     * @param id the id of the enemy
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
        // Each enemy gets its own Animation placed from the shared template, so its position and
        // frame are not shared with others.
        animation = new Animation();
        animation.copyFrom(tx, ty, template);
        timer = 0;
        elapsed = 0;
        animIndex = frameIndex();
        phase = 4;
        lifetime = 100;
        
        // Lanes 0 to 3 pick the two signs; other lanes keep the defaults -1 and 1.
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
        
        // idleTicks and moveTicks start at base values of 4 and 9, plus a random addition whose
        // range depends on Game.randomRange.
        idleTicks = 4 + Game.randomRange(0, 4);
        moveTicks = 9 + Game.randomRange(0, 4);
    }

    /**
     * Kinds above 11 map back by subtracting 12, so both kind 2 and kind 14 use frame 2.
     */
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

    private void checkCollision(Enemy grabber) {
    }

    public void render(Graphics g) {
        // The animation is rendered only while the enemy is in or near the view.
        if (Game.isOnScreen(posX - Game.cameraX, posY - Game.cameraY, 20, 20)) {
            animation.paint(g);
        }
    }
    
}
