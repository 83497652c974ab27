/*
 * Loads a binary animation resource and draws it frame by frame with MIDP Graphics. loadAnimation
 * opens "/<set>.ani", and readHeader checks the JCANI tag and 020 version before filling images,
 * sprites (source rectangles), frameInfo and frameParts (per-frame bounds and pieces), and seqInfo
 * and sequences (frame lists). Callers step through a sequence with setPose or play, and paint
 * draws every piece of the current frame through drawRegion. updateSprite keeps sprite sized to
 * the current frame's bounds. copyFrom reuses another instance's loaded arrays, and images can be
 * recoloured through PngImage when useCustomImages is set.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Animation {

	public Image[] images = null;
	public int frameCount;
	public short[][] sprites = null;
	/**
	 * Eight bytes per frame; bytes 0 to 3 are the left, top, right and bottom bounds relative to
	 * x, y, as updateSprite reads them.
	 */
	public byte[][] frameInfo = null;
	/**
	 * For each frame, the pieces to draw: sprite index, x and y offset, and a flags byte whose low
	 * four bits pick a transform and whose bits 0x10 and 0x20 change how the offsets are read.
	 */
	public byte[][][] frameParts = null;
	public byte[][] seqInfo = null;
	public byte[][][] sequences = null;
	/**
	 * frameIndex is the position inside sequences[seqIndex]; lastSeq holds the previous sequence
	 * so that setPose can detect a switch.
	 */
	private int frameIndex = 0;
	private int lastSeq = 0;
	private int seqIndex = 0;
	public int x, y;

	public Sprite3 sprite;

	private boolean needsReset = true;
	private boolean visible = true;

	public boolean useCustomImages;
	public int imageIndex;//变色精灵图

	/**
	 * Pairs of PALETTES rows used for recolouring; for example, imageIndex 2 replaces the colours
	 * of row 3 with those of row 4.
	 */
	public static final byte[][] IMAGE_INDEX_MAP = { { 0, 1 }, { 0, 2 },
			{ 3, 4 }, { 5, 6 }, { 7, 8 }, { 9, 10 }, { 11, 12 }, { 13, 14 },
			{ 15, 16 }, { 17, 18 }, { 19, 20 } };

	public PngImage imageBuilder;

	public static int[][] PALETTES = { // 色板色值
			{ 16688548, 16147299, 13483482, 9671858, 16770816, 16185054,
					12961189, 9671547, 7500378, 8613727, 8087127, 5718843,
					12910592, 11930884, 10158080, 7867945, 7995392, 6881280,
					4784416, 2556674, 786433, 5266552, 4539992, 3089474,
					7303029, 6842474, 5263188, 4276553, 2697518, 1710621 },

			{ 16771478, 16766538, 14795468, 11836586, 7405312, 16250846,
					13026981, 9737339, 7566170, 9343563, 8152663, 5784380,
					13474048, 12884480, 11041792, 9456386, 9004288, 7952640,
					5905920, 3614720, 852225, 7557752, 6443337, 4335155,
					8617061, 7960154, 6511684, 5655866, 5655866, 2630163 },

			{ 10930168, 6856175, 12048841, 10005913, 12910592, 16185058,
					12566957, 9014150, 6777189, 6311825, 7363682, 4995655,
					937413, 1065402, 735141, 1517940, 534667, 5492, 2234423,
					1587, 529, 6772850, 4668005, 2434626, 7762561, 6708851,
					4933721, 4210507, 2630706, 1578529 },

			{ 14211805, 10921895, 6842994, 4735570, 4531532, 13563135,
					7395556, 1606482, 2178344 },

			{ 16250326, 11776939, 6842994, 4670289, 3287353, 16623011,
					15618882, 10758441, 4005686 },

			{ 3796457, 4625059, 3501705, 2701445, 3287353, 14211805,
					10921895, 6842994, 4670289, 16063019 },

			{ 3796315, 4629355, 2978130, 1728612, 2698553, 14211805,
					10921895, 6842994, 4670289, 4670289 },

			{ 16770816, 12953981, 10451788, 16578276, 12960934, 7302771,
					5197651, 4211016, 2697261, 720896, 2491137, 16184799,
					16623011, 16081763, 15154218, 12845056, 11865347, 7802409,
					4718879 },

			{ 65292, 6276974, 5021569, 14871038, 10724551, 7500653, 5460814,
					4736831, 2895143, 2827, 9511, 15398623, 16636323,
					16103523, 15182378, 12874240, 10041443, 7811086, 4721665 },

			{ 11665151, 7077630, 16777215, 14669506, 12822695, 9862271,
					7166033, 4140868, 1051154, 16708606, 16698879, 14197470,
					13402872, 11171518, 9726116, 7427720, 5521255 },

			{ 16755481, 16711680, 16777215, 14669506, 12822695, 9862271,
					7166033, 3097647, 1051154, 15990518, 13500377, 10673835,
					9500802, 7913078, 7913078, 6326358, 4745023 },

			{ 15527145, 14277593, 12829883, 11251372, 10395033, 9211529,
					7829885, 7170663, 5656654, 4734529, 3286069, 1118481,
					9292280, 7126007, 5285867, 4102879, 2853849, 2522313,
					1930690, 1074102, 675497, 2050955, 736644, 9326158 },

			{ 15526380, 14408153, 12893124, 11447467, 10262942, 9341324,
					8027511, 6907757, 5197398, 2566703, 2372912, 1118481,
					13891725, 13170540, 11987792, 10078520, 7454464, 8697646,
					8765981, 4035072, 5212942, 5606175, 3430416, 5133454 },

			{ 15920874, 15263460, 11579568, 7170153, 4538178, 4538178,
					15584372, 14914129, 12937537, 8474155, 5846315, 3874845,
					16777215, 16776984, 14614412, 15929638, 10427701, 10323825 },

			{ 15920874, 16315572, 11839913, 7170153, 3155756, 2958895,
					15688515, 12399379, 8858194, 7146283, 5843779, 3874096,
					16777215, 261900, 9240497, 15929638, 10427701, 10323825 },

			{ 16645599, 15590839, 13485460, 11312500, 9667675, 8022084,
					5852971, 4469802, 13355968, 11448493, 11443857, 8484975,
					8486780, 6641517, 4867909, 3414813, 1508101, 2824217,
					10216090, 6531425, 4426819, 87816, 13409057 },

			{ 16250623, 13028849, 9739469, 7635884, 5991059, 4478330,
					2765913, 2767429, 13421760, 11514029, 11443857, 8550511,
					8486780, 6707054, 4933701, 3480350, 1573638, 2889754,
					16777181, 15590213, 14260540, 9259029, 13474849 },

			{ 16645599, 15590839, 13485460, 11312500, 9667675, 8022084,
					5852971, 4469802, 13355968, 11448493, 11443857, 8484975,
					8486780, 6641517, 4867909, 3414813, 1508101, 2824217,
					10216090, 6531425, 4426819, 87816, 13409057 },

			{ 16250623, 13028849, 9739469, 7635884, 5991059, 4478330,
					2765913, 2767429, 13421760, 11514029, 11443857, 8550511,
					8486780, 6707054, 4933701, 3480350, 1573638, 2889754,
					16777181, 15590213, 14260540, 9259029, 13474849 },

			{ 16645599, 15590839, 13485460, 11312500, 9667675, 8022084,
					5852971, 4469802, 13355968, 11448493, 11443857, 8484975,
					8486780, 6641517, 4867909, 3414813, 1508101, 2824217,
					10216090, 6531425, 4426819, 87816, 13409057 },

			{ 16250623, 13028849, 9739469, 7635884, 5991059, 4478330,
					2765913, 2767429, 13421760, 11514029, 11443857, 8550511,
					8486780, 6707054, 4933701, 3480350, 1573638, 2889754,
					16777181, 15590213, 14260540, 9259029, 13474849 }

	};//颜色 

	public  void copyFrom(int mapx,int mapy, Animation source) {
		// Stores the position in screen space by subtracting the map offset. The arrays are
		// assigned rather than cloned, so both instances share them, while seqIndex and frameIndex
		// stay separate.
		x=mapx-Game.cameraX;
		y = mapy-Game.cameraY;
		images = source.images;
		frameCount = source.frameCount;
		sprites = source.sprites;
		frameInfo = source.frameInfo;
		frameParts = source.frameParts;
		sequences = source.sequences;
		seqInfo = source.seqInfo;
		
		try{
			// A failure here, such as a source with no sequences, is printed and the sprite is
			// kept as created so far.
			createSprite();
		updateSprite();
		}catch(RuntimeException e){
			e.printStackTrace();
			}
		
	}

	public boolean readHeader(DataInputStream dis, int imageToLoad) {
		final byte[] fileFeature = new byte[] { 'J', 'C', 'A', 'N', 'I' };
		final byte[] versionFeature = new byte[] { '0', '2', '0' };
		byte[] header = new byte[fileFeature.length + versionFeature.length];

		try {
			// The first eight bytes must be JCANI followed by 020; any mismatch returns false
			// before anything is allocated.
			dis.read(header);
			// 读取文件标记及版本信息
			for (int i = 0; i < fileFeature.length; i++) {
				if (fileFeature[i] != header[i]) {
					System.out.println("---精灵文件版本错误");
					return false;// 文件标记判断
				}
			}
			for (int i = 0; i < versionFeature.length; i++) {
				if (versionFeature[i] != header[i + 5]) {
					System.out.println("精灵文件版本错误");
					return false;// 版本判断
				}
			}

			// 读取图片信息
			byte imageCount = dis.readByte();// 动画图片引用总数，1byte
			images = new Image[imageCount];
			for (int i = 0; i < imageCount; i++) {
				String imagePath = dis.readUTF();// UTF字符串，图片的相对路径

				// An imageToLoad of 2 loads every image plainly with Game.loadImage. Any other
				// value loads only the image at that index, through loadImage so recolouring
				// applies, and leaves the rest null.
				if (imageToLoad == 2) {// 2代表所有图片都加载

					images[i] = Game.loadImage(imagePath);
				} else if (imageToLoad == i) {// 只加载自身图片
					images[i] = loadImage(imagePath);
				}

			}

			// 读取Sprite信息
			int spriteCount = dis.read();// 精灵总数
			sprites = new short[spriteCount][4];
			for (int i = 0; i < sprites.length; i++) {
				// Word 0 holds the source x in its low 12 bits and the image choice in bit 0x4000;
				// words 1 to 3 are the source y, width and height, as paint uses them.
				sprites[i][0] = dis.readShort();// 精灵使用的图片索引号，0x4000位选择图片
				sprites[i][1] = dis.readShort();
				sprites[i][2] = dis.readShort();
				sprites[i][3] = dis.readShort();
			}

			// 读取FrameInfo信息
			frameCount = dis.read();// 帧种类数
			frameInfo = new byte[frameCount][8];
			frameParts = new byte[frameCount][][];
			for (int i = 0; i < frameInfo.length; i++) {
				frameInfo[i][0] = dis.readByte();// 帧边界值，相对动画坐标点
				frameInfo[i][1] = dis.readByte();
				frameInfo[i][2] = dis.readByte();
				frameInfo[i][3] = dis.readByte();
				frameInfo[i][4] = dis.readByte();
				frameInfo[i][5] = dis.readByte();
				frameInfo[i][6] = dis.readByte();
				frameInfo[i][7] = dis.readByte();
				frameParts[i] = new byte[dis.read()][4];// 读取帧显示片个数
				for (int k = 0; k < frameParts[i].length; k++) {
					frameParts[i][k][0] = dis.readByte(); // 精灵索引
					frameParts[i][k][1] = dis.readByte(); // 坐标
					frameParts[i][k][2] = dis.readByte();
					byte reverse = dis.readByte(); // 变换及镜像值
					frameParts[i][k][3] = reverse;
				}
			}

			// 读取序列数目
			int seqCount = dis.read();
			seqInfo = new byte[seqCount][4];
			sequences = new byte[seqCount][][];
			// 读取动画序列
			for (int i = 0; i < seqInfo.length; i++) {
				seqInfo[i][0] = dis.readByte();
				seqInfo[i][1] = dis.readByte();
				seqInfo[i][2] = dis.readByte();
				seqInfo[i][3] = dis.readByte();

				// 当前序列帧数
				sequences[i] = new byte[dis.read()][2];
				for (int j = 0; j < sequences[i].length; j++) {
					sequences[i][j][0] = dis.readByte(); // 帧索引号
					sequences[i][j][1] = dis.readByte();
				}
			}

		} catch (Exception e) {

			// Any read error is printed and true is still returned, with the arrays filled up to
			// the point of failure.
			e.printStackTrace();
		}
		return true;
	}

	public Image loadImage(String path) {
		Image image = null;
		if (useCustomImages) {
			
			// Recolouring decodes the PNG through PngImage, swaps the palette pair chosen by
			// imageIndex, and then builds the Image.
			imageBuilder = new PngImage(path,
					(byte) 1);
			// 换色
			imageBuilder.replaceColor(
					PALETTES[IMAGE_INDEX_MAP[imageIndex][0]],
					PALETTES[IMAGE_INDEX_MAP[imageIndex][1]]);
			
			image = imageBuilder.createImage();
		} else {// 不换色的图片
			try {
				image = Game.loadImage(path);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		return image;
		
	}

	public boolean loadAnimation(String set, int imageToLoad) { //imageToLoad是图片编号
		// Clears the old frame data first; images stays until readHeader replaces the array. Answers
		// whether readHeader read the file.
		reset();

		InputStream is = ("a".getClass().getResourceAsStream("/" + set
				+ ".ani"));
		DataInputStream dis = new DataInputStream(is);
		
		boolean loaded = readHeader(dis, imageToLoad);
		
	
		try {
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		createSprite();

		return loaded;

	}

	private void createSprite() {// 初始化新的动画类
		// The sprite starts with zero size at x, y; updateSprite sets the real bounds later.
		sprite = new Sprite3(x, y, 0, 0);
	}

	private void updateSprite() {// 按当前帧更新边界
		// Bounds come from the frame's four edges: frameInfo {-8,-16,8,0} at x=100, y=200 gives
		// (92, 184, 16, 16). Runtime errors inside the try are ignored and the old bounds stay.
		int currentFrame = toUnsigned(sequences[seqIndex][frameIndex][0]);
		try {
			int x_ = x + frameInfo[currentFrame][0];
			int y_ = y + frameInfo[currentFrame][1];
			int w_ = frameInfo[currentFrame][2] - frameInfo[currentFrame][0];
			int h_ = frameInfo[currentFrame][3] - frameInfo[currentFrame][1];
			sprite.setBounds(x_, y_, w_, h_);
		} catch (RuntimeException e) {

		}

	}

	public void reset() {// 初始化
		// Rewinds the indices and drops references to the frame and sequence data; images and
		// sprite are left as they are.
		frameIndex = 0;
		lastSeq = 0;
		seqIndex = 0;

		if (sprites != null) {
			sprites = null;
		}
		if (frameInfo != null) {
			frameInfo = null;
		}
		if (frameParts != null) {
			for (int i = 0; i < frameParts.length; i++) {
				frameParts[i] = null;
			}
			frameParts = null;
		}
		if (seqInfo != null) {
			seqInfo = null;
		}
		if (sequences != null) {
			for (int i = 0; i < sequences.length; i++) {
				sequences[i] = null;
			}
			sequences = null;
		}
	}

	public int nextFrame(int seqIndex, int frameIndex) {// 下一帧
		// Wraps to 0 after the last entry, so a three-frame sequence goes 0, 1, 2, 0 and a
		// one-frame sequence always gives 0.
		return (
		frameIndex < (sequences[seqIndex].length - 1))
				? (frameIndex + 1)
				: 0;
	}

	public boolean isLastFrame() //判断帧已经到最后
	{
		if (frameIndex == sequences[seqIndex].length - 1) {
			
			return true;
		} else {
			
			return false;
		}
	}

	public void paint(Graphics g)//绘制常规动画
	{
		int currentFrame;
		int x_, y_;
		int sheet = 0;
		if (visible) {
			// 修正剩余点
			if (frameIndex > (sequences[seqIndex].length - 1)) {
				// Wraps an index that is past the end, for example after setSequence switched to a
				// shorter sequence. paint itself never advances frames; play or setPose does that.
				frameIndex = 0;
			}
			// 播放一桢
			currentFrame = toUnsigned(sequences[seqIndex][frameIndex][0]);
			for (int i = 0; i < frameParts[currentFrame].length; i++) {
				byte info[] = frameParts[currentFrame][i];
				short p[] = sprites[toUnsigned(info[0])];
				// mapTransform turns the low four bits into a MIDP Sprite transform constant.
				byte trans = mapTransform(info[3] & 0x0F);
				int xtrans = info[3] & 0x10, ytrans = info[3] & 0x20;
				// With flag 0x10 for x or 0x20 for y, the offset shifts by 256 toward the opposite
				// sign, so 10 becomes -246 and -10 becomes 246.
				x_ = ((xtrans == 0) ? info[1] : (info[1] > 0 ? (info[1] - 256)
						: (info[1] + 256)))
						+ x;
				y_ = ((ytrans == 0) ? info[2] : (info[2] > 0 ? (info[2] - 256)
						: (info[2] + 256)))
						+ y;

				// Bit 0x4000 picks images[0] or images[1].
				sheet = (p[0] & 0x4000) >> 14;

				drawRegion(g, images[sheet], x_, y_, p[0] & 0x0FFF, p[1],
						p[2], p[3], Graphics.TOP | Graphics.LEFT,
						toUnsigned(trans));
			}
		}
		// Bounds are refreshed after every paint, even when nothing was drawn.
		updateSprite();
	}

	public void play(int x_, int y_) {

		setPose(x_, y_, seqIndex);
	}

	public void setPose(int x_, int y_, int seq) {
		x = x_;
		y = y_;
		lastSeq = seqIndex;
		seqIndex = seq;

		// A switch to another sequence rewinds to its first frame; otherwise the frame steps on.
		if (lastSeq != seqIndex) {
			resetFrame();
		} else {
			frameIndex = nextFrame(seq, frameIndex);
		}
		updateSprite();
	}

	public void setSequence(int seq) {
		seqIndex = seq;
	}

	public void resetFrame()//重置帧
	{
		frameIndex = 0;
	}

	public void setFrame(int frame) {
		// Wraps by the length, so with four frames setFrame(5) gives 1 and setFrame(3) the last.
		frameIndex = frame % sequences[seqIndex].length;
	}

	private final byte mapTransform(int index) {
		// Maps the file's codes to MIDP Sprite transforms; unknown codes give TRANS_NONE.
		switch (index) {
		case 0:
			return Sprite.TRANS_NONE;
		case 1:
			return Sprite.TRANS_ROT90;
		case 2:
			return Sprite.TRANS_ROT180;
		case 3:
			return Sprite.TRANS_MIRROR_ROT90;
		case 4:
			return Sprite.TRANS_MIRROR;
		case 5:
			return Sprite.TRANS_ROT270;
		case 6:
			return Sprite.TRANS_MIRROR_ROT180;
		case 7:
			return Sprite.TRANS_MIRROR_ROT270;
		}
		return Sprite.TRANS_NONE;
	}

	public static int toUnsigned(byte b) {
		// Reads a byte as a value from 0 to 255, so -1 becomes 255.
		int s = b;
		if (b < 0) {
			s = s & 0xFF;
		}
		return s;
	}

	


	public static void drawRegion(Graphics g, Image img, int x_dest,
			int y_dest, int x_src, int y_src, int w, int h, int anchor,
			int trans) {
		// A region with no size or with a negative source corner is not drawn.
		if (w <= 0 || h <= 0 || x_src < 0 || y_src < 0) {
		
			System.out.println("????????????????????fuck~~!");
			return;
		}
		// Clamps the region to the image: with width 100, x_src 90 and w 20, w becomes 10.
		if (x_src + w > img.getWidth()) {
			w = img.getWidth() - x_src;
		}
		if (y_src + h > img.getHeight()) {
			h = img.getHeight() - y_src;
		}
		// Resets the clip to the full 240 by 320 screen before every draw.
		g.setClip(0, 0, 240, 320);
				
		g
				.drawRegion(img, x_src, y_src, w, h, trans, x_dest, y_dest,
						anchor);


	}
}
