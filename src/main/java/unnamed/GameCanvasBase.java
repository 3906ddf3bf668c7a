package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base canvas for loading and drawing images, raw frames, tables, records and strings. initialize
 * must run before any load call, since it allocates the arrays those calls fill.
 */
public abstract class GameCanvasBase extends GameCanvas{

	//------------------------------------------------------
	// private & public members
	public Graphics g;
	public Display display;

	public int loadCount; //used to count how much data was loaded
	public Image[] images;

	static final int IMAGE_MAX = 41;

	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	public byte[][] pixelData;

	public int[][] palettes; //used to hold the raw image palette data
	public int[] paletteSizes;
	public short[][] frameSizes;

	public boolean[] keyStates; //used to record key presses
	//------------------------------------------------------
	public GameCanvasBase(){
		super(false); // false = don't supress key events
		setFullScreenMode(true); // true = enable full-screen mode
	}

	//------------------------------------------------------
	// low-level games utilities
	public final void initialize(){
		// Indices used by updateKeyState: 0 fire, 1 up, 2 down, 3 left, 4 right.
		keyStates = new boolean[5]; // only five key states are needed for this game
		allocateImages();
		allocateTableData();
		allocateFrames();
	}

	public final void allocateImages(){

		images = new Image[IMAGE_MAX]; //create a new image array
	}

	/**
	 * range_end is exclusive. With showloadBar set, a paint is forced before each blocking load so
	 * a bar based on loadCount can advance.
	 */
	public final void loadImages(int range_start, int range_end, boolean showloadBar){
		int count = range_end - range_start;
		for(int i = 0; i < count; ++i){
			if(showloadBar){
				repaint();
				serviceRepaints();
			}
			loadImage(i+range_start);
		}
	}

	public final void unloadImages(int range_start, int range_end){ //used to clear the images
		int count = range_end - range_start;
		for(int i = 0; i<count; ++i){
			unloadImage(i + range_start);
		}
	}


	/**
	 * Ids below 10 are zero padded, so 7 opens Res07.dat and 12 opens Res12.dat. id must be below
	 * IMAGE_MAX. Any load failure becomes a RuntimeException.
	 */
	public final void loadImage(int id){
		try{
			String fileString;
			if (id < 10)
				fileString = "/S60_HM/Resource/Res0"+id+".dat";
			else
				fileString = "/S60_HM/Resource/Res"+id+".dat";
			loadCount++;
			images[id] = Image.createImage(fileString);
			System.gc();
		}catch(NullPointerException ex){
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}catch(Exception ex){
			throw new RuntimeException(ex.getMessage());
		}
	}

	//clear the image so it can be reallocated
	public final void unloadImage(int id){
		images[id] = null;
		System.gc();
	}

	public final void drawImage(int id, int x, int y){
		g.drawImage(images[id], x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the whole image with the transform applied; width and height are the untransformed
	 * source size.
	 */
	public final void drawImageTransformed(int id, int x, int y, int transform){
		int width = getImageWidth(id);
		int height = getImageHeight(id);
		g.drawRegion(images[id], 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawRgb(int[] rgb, int x, int y, int width, int height, boolean transparent){
		g.drawRGB(rgb, 0, width, x, y, width, height, transparent);
	}

	/**
	 * rgb is read as a buffer tileSize pixels wide. The part starting at (xTile, yTile) is drawn
	 * at the same offset from (x, y).
	 */
	public final void drawRgbTile(int[] rgb, int x, int y, int width, int height, int xTile, int yTile, int tileSize, boolean transparent){
		g.drawRGB(rgb, yTile*tileSize+xTile, tileSize, x+xTile, y+yTile, width, height, transparent);
	}

	/**
	 * Frames are stacked vertically, so frame n starts at y = n * frameHeight.
	 */
	public final void drawStripFrame(int id, int frameNumber, int frameWidth, int frameHeight, int x, int y, int transform) {// function used to draw animation for a strip image
		g.drawRegion(images[id], 0, frameNumber*frameHeight, frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Frames fill columns of eight, top to bottom: frame 11 is column 1 (11 >> 3), row 3 (11 & 7).
	 */
	public final void drawBitFrame(int id, int frameNumber, int frameWidth, int frameHeight, int x, int y, int transform){ //function to draw a specific frame from an animation frame grid
		int offsetX = frameWidth * (frameNumber >> 3);
		int offsetY = frameHeight * (frameNumber & 7);

		g.drawRegion(images[id], offsetX, offsetY, frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawBitFrame(int id, int frameNumber, int frameWidth, int frameHeight, int x, int y){ //function to draw a specific frame from an animation frame grid
		drawBitFrame(id, frameNumber, frameWidth, frameHeight, x, y, 0);
	}

	public final void drawStripFrame(int id, int frameNumber, int frameWidth, int frameHeight, int x, int y){ //function used to draw animation for a strip image
		drawStripFrame(id, frameNumber, frameWidth, frameHeight, x, y, 0);
	}

	/**
	 * imageWidth is the number of cells in each column: with 4, frame 6 is column 1, row 2.
	 */
	public final void drawGridCell(int id, int frameNumber, int frameWidth, int frameHeight, int x, int y, int imageWidth, int transform){ //function to draw a cell from a frame grid
		int imageY = (frameNumber % imageWidth) * frameHeight;
		int imageX = (frameNumber / imageWidth) * frameWidth;

		g.drawRegion(images[id], imageX, imageY, frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Same cell layout as drawGridCell.
	 */
	public final void drawGridCellAt(int id, int frameNumber, int frameWidth, int frameHeight, int x, int y, int imageWidth, int transform){ //function to draw a cell from a frame grid
		int imageY = (frameNumber % imageWidth) * frameHeight;
		int imageX = (frameNumber / imageWidth) * frameWidth;

		g.drawRegion(images[id], imageX, imageY, frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Only one clip is held, so nested save and restore pairs overwrite each other.
	 */
	public final void saveClip(){
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public final void restoreClip(){
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final int getImageWidth(int id){
		return images[id].getWidth();
	}

	public final int getImageHeight(int id){
		return images[id].getHeight();
	}

	//========================================================
	//below is for raw files
	public static final int FRAME_COUNT = 33;

	private InputStream rawStream; //used to read in the raw data stream

	public final void allocateFrames() //function to allocate frame arrays
	{
		pixelData = new byte[FRAME_COUNT][];
		palettes = new int[FRAME_COUNT][];
		paletteSizes = new int[FRAME_COUNT];
		frameSizes = new short[FRAME_COUNT][2];
	}

	public final void loadRawRange(int start, int end, boolean showLoadBar)
	{
		for (int i = start; i < end; i++){
			if(showLoadBar){
				repaint();
				serviceRepaints();
			}
			loadRaw(i);
		}
		sleep(100);
	}

	public final void unloadRawRange(int start, int end)
	{
		for (int i = start; i < end; i++)
		{
			unloadRaw(i);
		}
	}

	/**
	 * File layout: a colour count byte, the transparent index as an unsigned short, that many RGB
	 * triples, width and height as unsigned shorts, then width*height palette-index bytes.
	 */
	public final void loadRaw(int id){
		try{
			int i;
			String fileString;
			if(id < 10)		// zero pad numbers less than 10
				fileString = "/S60_HM/RawRes/Res0"+id+".raw";
			else
				fileString = "/S60_HM/RawRes/Res"+id+".raw";
			loadCount++;
			rawStream = this.getClass().getResourceAsStream(fileString);
			DataInputStream inputStream = new DataInputStream(rawStream);
			try{
				int numColors = inputStream.readUnsignedByte();
				int transparentColor = inputStream.readUnsignedShort();
				palettes[id] = new int[numColors];
				for (int c = 0; c < numColors; c++){
					int red = inputStream.readUnsignedByte();
					int green = inputStream.readUnsignedByte();
					int blue = inputStream.readUnsignedByte();

					int alpha = 0xff;
					// The palette is kept as ARGB so frames can go through drawRGB. Only the
					// transparent index gets alpha 0.
					if(c == transparentColor)//set the transparent color
						alpha = 0;
					palettes[id][c] = ((alpha << 24) | (red << 16) | (green << 8) | blue);
				}

				paletteSizes[id] = numColors;
				int frameWidth  = inputStream.readUnsignedShort();
				int frameHeight = inputStream.readUnsignedShort();
				// Sizes above 32767 turn negative in the short array.
				frameSizes[id][0] = (short)frameWidth;
				frameSizes[id][1] = (short)frameHeight;
				int numPixels = frameWidth * frameHeight;

				pixelData[id] = new byte[numPixels];
				for (i = 0; i < numPixels; i++){
					pixelData[id][i] = inputStream.readByte();
				}
				inputStream.close();
				rawStream = null;
			}catch (EOFException ex){
			}
		}catch(IOException ex){
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}catch(NullPointerException ex){
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}
	}

	public final void unloadRaw(int id){
		pixelData[id] = null;
		palettes[id] = null;
		System.gc();
	}

	public final int getFrameWidth(int frameNumber){
		return (frameSizes[frameNumber][0]);
	}

	public final int getFrameHeight(int frameNumber) {
		return (frameSizes[frameNumber][1]);
	}

	public final boolean isLeft(int keyCode){
		boolean result = false;

		if (keyCode == -3 || keyCode == Canvas.KEY_NUM4){ // -3 is the left cursor key code
			result = true;
		}
		return result;
	}

	public final boolean isRight(int keyCode){
		boolean result = false;
		if (keyCode == -4 || keyCode == Canvas.KEY_NUM6){ // -4 is the right cursor key code
			result = true;
		}	
		return (result);
	}

	public final boolean isUp(int keyCode){
		boolean result = false;

		if (keyCode == -1 || keyCode == Canvas.KEY_NUM2){ // -1 is the up cursor key code
			result = true;
		}
		return (result);	
	}

	public final boolean isDown(int keyCode){
		boolean result = false;

		if (keyCode == -2 || keyCode == Canvas.KEY_NUM8){ // -2 is the down cursor key code
			result = true;
		}
		return result;
	}

	public final boolean isFire(int keyCode){
		boolean result = false;

		// -6 is the left soft key, -5 the select key
		if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyCode == -5){
			result = true;
		}
		return result;
	}

	public final boolean isCancel(int keyCode){
		boolean result = false;
		if (keyCode == Canvas.KEY_NUM0 || keyCode == -7){ // -7 is the right soft key
			result = true;
		}
		return result;
	}

	public final boolean isRightSoftKey(int keyCode){ //used to determine if right soft key is pressed
		boolean result = false;

		if (keyCode == -7){
			result = true;
		}
		return result;
	}

	/**
	 * A press makes this key the only one set, so the game sees one direction or fire at a time. A
	 * release clears just this key.
	 */
	private void setKeyState(int keyId, boolean keyState){		
		if(keyState){//a key was pressed in so set the key to true and clear all of the others

			for(int i = 0; i < keyStates.length; ++i){
				if(i == keyId)
					keyStates[i] = true;
				else
					keyStates[i] = false;
			}
		}else
			keyStates[keyId] = false;


	}

	public final void updateKeyState(int keyCode, boolean keyState){ //updates the key state look up array
		// Fire is tested first, so a code that matches it is never read as a direction.
		if(isFire(keyCode)){
			setKeyState(0, keyState);
		}else{ //if the key was not a fire key see if it's a directional key
			if(isLeft(keyCode)){

				setKeyState(3, keyState);
			}else if(isRight(keyCode))
				setKeyState(4, keyState);
			else if(isDown(keyCode))
				setKeyState(2, keyState);
			else if(isUp(keyCode))
				setKeyState(1, keyState);
		}
	}

	//========================================================
	// tablefunctions
	static final int TABLE_COUNT = 11;
	public byte[][] tableData;
	private InputStream dataStream; //used to read in the table data stream

	/**
	 * Byte length read for each table id; id must be below TABLE_COUNT.
	 */
	private static final int[] tableSize = {12997, 121,1475,236,1363,220,506,1024,180,2737,2664};

	public final void allocateTableData() //function to allocate table arrays
	{
		tableData = new byte[TABLE_COUNT][];		
	}

	public final void loadTableRange(int start, int end, boolean showLoadBar)
	{
		for (int i = start; i < end; i++){
			if(showLoadBar){
				repaint();
				serviceRepaints();
			}
			loadTable(i);
		}
		sleep(100);
	}

	public final void unloadTableRange(int start, int end)
	{
		for (int i = start; i < end; i++)
		{
			unloadTable(i);
		}
	}

	public final void loadTable(int id){
		try{
			String fileString;
			if(id<10)
				fileString = "/S60_HM/Data/tab0"+id+".bin";
			else
				fileString = "/S60_HM/Data/tab"+id+".bin";
			loadCount++;
			// A missing resource gives a null stream, which ends in a RuntimeException through the
			// NullPointerException handler.
			dataStream = this.getClass().getResourceAsStream(fileString);
			int length = tableSize[id];
			tableData[id] = new byte[length];
			int nRead = 0;					
			int offset = 0;
			int total = 0;
			// read may return fewer bytes than asked for, so reading repeats until the buffer is
			// full or the stream ends.
			do{				
				nRead = dataStream.read(tableData[id], offset, tableData[id].length - total);
				offset+= nRead;
				total+=nRead;
			}while(nRead != -1 && total < tableData[id].length);
			dataStream.close();
			dataStream = null;		
		}catch(IOException ex){
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}catch(NullPointerException ex){
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}
	}

	public final void unloadTable(int id){
		tableData[id] = null;
		System.gc();
	}

	//========================================================
	//below are the support, extras functions
	public static boolean bSound;
	public static boolean bSFX;
	public static boolean bMusic;
	public static boolean pauseRequested;
	public static boolean bVibration;

	/**
	 * A negative time throws IllegalArgumentException, which is ignored.
	 */
	public final void vibrate(int key, int ms){// time, in milliseconds, that the phone should vibrate; 0 turns off vibrator
		if(bVibration){
			try{
				display.vibrate(ms);
			}catch(IllegalArgumentException ex){
			}
		}
	}

	/**
	 * An interrupt ends the sleep early without notice.
	 */
	public static final void sleep(int ms) //function to put the game thread to sleep
	{
		try{
			Thread.sleep(ms);
		}catch (InterruptedException ex){
		}
	}

	private long frameStartTime;
	private long timerNow;
	private long msPerTick;

	/**
	 * Spaces returns from this method at least 1000/framesPerSecond ms apart: at 20 fps, 30 ms since
	 * the previous return sleeps 20 ms. A zero or backward clock step counts as 10 ms.
	 * framesPerSecond must not be 0.
	 */
	public final void limitFrameRate(int framesPerSecond){
		previousFrameTime = lastFrameTime;

		lastFrameTime = System.currentTimeMillis();

		long timeBetweenFrames = 1000 / framesPerSecond;

		long elapsedTime = (lastFrameTime - previousFrameTime);

		if (elapsedTime <= 0)
			elapsedTime = 10;


		if (elapsedTime < timeBetweenFrames)
		{
			sleep((int)(timeBetweenFrames - elapsedTime));
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * Must be called before getElapsedTicks, which divides by msPerTick. Over 1000 ticks per
	 * second makes msPerTick 0.
	 */
	public final void startTimer(int ticksPerSecond) //used to start the timer
	{
		frameStartTime = System.currentTimeMillis();
		timerNow = 0;
		msPerTick = 1000 / (ticksPerSecond);
	}

	/**
	 * At 25 ticks per second (40 ms each) and 130 ms elapsed this returns 3; partial ticks are
	 * dropped.
	 */
	public final int getElapsedTicks() //function returns how many ticks have elapsed since startTimer was called
	{
		timerNow = System.currentTimeMillis();
		long timeElapsed = timerNow - frameStartTime;
		int ticksElapsed = (int)(timeElapsed / msPerTick);

		return ticksElapsed;
	}

	public static final void sampleClock(){
		long clockTime;
		clockTime = System.currentTimeMillis();
	}

	private long lastFrameTime;
	private long previousFrameTime;

	//========================================================
	// record store functions

	private RecordStore recordStore;
	private String recordStoreName;

	public final void setRecordName(String name){
		recordStoreName = name;
	}

	/**
	 * Opens with create set and closes at once, only so that the store exists. A null name uses
	 * the one from setRecordName.
	 */
	public final void ensureRecordStore(String name){		
		try{
			String storeName;

			if(name != null)
				storeName = name;
			else
				storeName = recordStoreName;

			recordStore = RecordStore.openRecordStore(storeName, true);
			recordStore.closeRecordStore(); 
		}catch (RecordStoreException ex){
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * A null name uses the one from setRecordName, as in ensureRecordStore.
	 */
	public final void deleteRecordStore(String name){
		try{
			if(name != null)
				RecordStore.deleteRecordStore(name);
			else
				RecordStore.deleteRecordStore(recordStoreName);
		}catch (RecordStoreException ex){
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Returns null when the store has no records. pos is an RMS record id, which starts at 1; an
	 * unknown id ends in a RuntimeException.
	 */
	public final byte[] readRecord(int pos){
		try{
			byte[] data = null;
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			try{
				if(recordStore.getNumRecords() != 0){
					data = recordStore.getRecord(pos);
				}
			}finally{
				recordStore.closeRecordStore();
			}
			return data;
		}catch(RecordStoreException ex){
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * If the store holds fewer than pos records the data is appended and the new id returned;
	 * otherwise record pos is overwritten and -1 returned.
	 */
	public final int writeRecord(byte[] data, int pos){
		try{
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			int ret = -1;

			try{
				if(recordStore.getNumRecords()<pos){
					ret = recordStore.addRecord(data, 0, data.length);
				}else{

					recordStore.setRecord(pos, data, 0, data.length);
				}
			}finally{
				recordStore.closeRecordStore();
			}
			return ret;
		}catch(RecordStoreException ex){
			throw new RuntimeException(ex.getMessage());
		}
	}

	//========================================================
	//used to load in the string resources from a binary file
	public String[][] stringTable;
	static final int STRING_TABLE_SIZE = 20;

	/**
	 * Input holds STRING_TABLE_SIZE groups, each an int count followed by that many readUTF
	 * strings. Short or malformed input throws a RuntimeException.
	 */
	public final void loadStrings(byte[] in){
		try{
			stringTable = new String[STRING_TABLE_SIZE][];
			ByteArrayInputStream byteStream = new ByteArrayInputStream(in);
			DataInputStream dataStream = new DataInputStream(byteStream);
			int count;
			for(int i = 0; i < STRING_TABLE_SIZE; i++){
				count = dataStream.readInt(); //find out number of strings for file
				stringTable[i] = new String[count];
				for(int j = 0; j < count; ++j){
					stringTable[i][j] = dataStream.readUTF();
				}	
			}
		}catch(IOException ex){
			throw new RuntimeException(ex.getMessage());
		}
		System.gc();
	}

	public static int lastTableLoaded;
}
