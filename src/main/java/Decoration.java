/*
 * A map sprite that shows a copy of a template animation at a fixed map position and sets state to
 * 9 once that animation reaches its last frame. Both update and scroll pose the animation at its
 * map position minus the given scroll amounts, and render only paints it.
 */
import javax.microedition.lcdui.Graphics;

public class Decoration extends Sprite {
    
    int animIndex;

    public void init(
            Animation template,
            int tx, 
            int ty, 
            int type, 
            int level, 
            int layer,
            int index, 
            int id, 
            int delay) {
        this.posX = tx;
        this.posY = ty;
        startX = tx;
        startY = ty;
        homeX = tx;
        homeY = ty;
        this.kind = type;
        this.variant = level;
        this.layer = (byte) layer;
        this.lane = id;
        animation = new Animation();
        animation.copyFrom(tx, ty, template);
        this.phase = (byte) index;
        // frameIndex returns 0 here, so every decoration is posed with animation index 0 unless a
        // subclass overrides it.
        animIndex = frameIndex();
        this.delay = delay;
        timer = 0;
        elapsed = 0;
    }
    
    public void render(Graphics g) {
        animation.paint(g);
    }
    
    public int frameIndex() {
        return 0;
    }
    
    public void update(int scrollX, int scrollY) {
        if (animation.isLastFrame()) {
            state = 9;
        }
        animation.setPose(posX - scrollX, posY - scrollY, animIndex);
    }
    
    public void scroll(int dx, int dy){
        animation.setPose(posX - dx, posY - dy, animIndex);
    }
}
