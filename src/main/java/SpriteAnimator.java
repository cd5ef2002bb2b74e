/*
 * Tracks one sprite's position, sequence and frame over a SpriteSheet, and steps frames with a
 * countdown read from the sheet. setSequence or play picks a sequence and a mode, animate advances
 * the countdown once per call, and render draws through the sheet. Mode 0 loops, modes 1 and 2
 * stop on the last frame, and mode 3 never advances. Mode 2 also draws its last frame only once
 * after each new sequence.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteAnimator {
    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void setPosition(int nx, int ny) {
        x = nx;
        y = ny;
    }
	private SpriteSheet data;
	
	public byte mode;
	
	/**
	 * Calls left before the next frame, reloaded from frame attribute 5 of the sheet.
	 */
	private short frameTimer;
	private boolean dirty;	
	
	public boolean hidden;
	
	public int sequence;
	public int frameIndex;
	
	public int x;
	public int y;
	
	public Display2 screen;
	public Enemy opponent;
	public byte action;
	public byte facing;
	public byte kind;
	
	public final short getFrameValue(int index, byte offset) {
		return data.getBoxValue(sequence, frameIndex, index, offset);
	}
	
	public final void resetTimer() {
		frameTimer = 0;
	}

    public final int sequenceLength(int seq) {
        return data.getFrameCount(seq) - 1;
    }

    private short computeTimer()
	{
		return data.getFrameAttr(sequence, frameIndex, (byte) 5);
	}
	
	public SpriteAnimator(SpriteSheet data, byte t, Display2 d) {
		this(data);
		
		screen = d;
		kind = t;
		opponent = d.player;
	}
	
	public SpriteAnimator(SpriteSheet sheet) {
		data = sheet;
	}
	
	/**
	 * Asking for the sequence already playing keeps its frame and timer running; play restarts
	 * unconditionally.
	 */
	public final void setSequence(int sequence, byte play)
	{
		if(sequence != this.sequence)
		{
			this.sequence = sequence;
			frameIndex = 0;
			frameTimer = computeTimer();
			mode = play;
			dirty = true;
		}
	}
	
	public final short getBoxCount() {
		return data.getBoxCount(sequence, frameIndex);
	}

    public final void play(int sequence, int frameIndex, byte play)
	{
		this.sequence = sequence;
		this.frameIndex = frameIndex;
		frameTimer = computeTimer();
		mode = play;
		dirty = true;
	}
	
	public final void animate()
	{
		short count;
		
		// A count of -1 or 0 leaves the frame alone, which also keeps advance from taking a modulo
		// by zero.
		if((count = data.getFrameCount(sequence)) != -1 && count != 0)
		{
			switch(mode) {
			case 0:
				advance(count);
				break;
			case 1:
			case 2:
				if(!isLastFrame()) advance(count);
				break;
			}
		}
	}
	
	/**
	 * On reaching zero it moves on one frame and wraps after the last, so frame 4 of a five-frame
	 * sequence goes to 0.
	 */
	private void advance(int count) {
		// --计时器
		if(--frameTimer <= 0)
		{
			// 计时器值<=0，换帧
			frameIndex = ++frameIndex % count;
			frameTimer = computeTimer();
		}
	}

    public final boolean isLastFrame()
	{
		return frameIndex == data.getFrameCount(sequence) - 1;
	}
	
	public final void render(Graphics graphics, int x, int y, int pixel, int frameLength) {
		switch(mode) {
		case 0:
		case 1:
		case 3:
			data.drawFrame(graphics, x, y, pixel, frameLength);
			break;
		case 2:
			if(!isLastFrame()) {
				data.drawFrame(graphics, x, y, pixel, frameLength);
			} else if(dirty) {
				data.drawFrame(graphics, x, y, pixel, frameLength);
				dirty = false;
			}
			break;
		}
	}
}
