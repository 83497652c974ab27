import javax.microedition.lcdui.Graphics;

/**
 * A plain data holder with no-op hooks; subclasses override update, scroll and render. The next
 * field allows instances to be chained in a list.
 */
public class Sprite {
    
    public int id;
    
    /** the sprites position */
    public int posX;
    public int posY;
    
    /** the initial position */
    public int startX;
    public int startY;
    
    /** the state of the object */
    public int state;
    
    /** the phase of the object */
    public byte phase = 6;

    public boolean active;
    
    /** the home position of the object */
    public int homeX;
    public int homeY;
    
    /** the type of the object */
    public int kind;
    
    /** the level of the object */
    public byte level;
    
    /** the variant of the object */
    public int variant;
    
    /** the lane of the object */
    public int lane;
    
    /** the layer of the object */
    public byte layer;
    
    /** some delay, if needed */
    public int delay;

    public int timer;
    
    public int elapsed;
    
    public byte facing;

    public byte mode;

    public int frame;
    
    public int stage;
    
    /** the current animation */
    public Animation animation;
    
    public int score;
    
    public int lifetime;
    
    /** next object */
    public Sprite next;
    
    /** whether the object is shown */
    public boolean visible = true;

    public void update(int scrollX, int scrollY) {
    }

    public void handleEvent(int event) {
    }

    public void scroll(int dx, int dy) {
    }

    public void render(Graphics g) {
    }
    
}
