/**
 * Plain holder for an entry's title, text, note, image and sound strings plus a count and a level;
 * classes in the same package set the values through the setters and any class can read them
 * through the getters.
 */
public class PayOrder {
   private String title;  // 标题
	private String text; //内容
	private String note;  //描述
	private String image; //图片
	private String sound;
	private int count;
	private int level;//等级    	
	
	
	    // 访问器方法
    public int getCount() {
        return count;
    }
    
    public String getImage() {
        return image;
    }
    
    public  String getNote(){
    	return note;
    	}
    	public int getLevel(){
    return    level;
    
    	}
    	
    		
    	
    	
    	public String getText(){
    	return text;
    	}
    
    public String getTitle() {
        return title;
    }
    
    public String getSound() {
        return sound;
    }
    
    void setTitle(String title) {
        this.title = title;
    }
    void setText(String text) {
        this.text = text;
    }
    void setLevel(int level) {
        this.level = level;
    }
    void setNote(String note) {
        this.note = note;
    }
    
    void setImage(String image) {
        this.image = image;
    }
    
    void setCount(int count) {
        this.count = count;
    }
    
    void setSound(String sound) {
        this.sound = sound;
    }
}
