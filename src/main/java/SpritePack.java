/*
 * Loads a packed sprite description from the resource archive and draws its parts clipped to a
 * region. load reads the entry and builds the image path list, a shared coordinate table and one
 * record per part, then loads the images for the current mode. The getters and paint read those
 * arrays afterwards, so load must run first. Each part is either a grid of cells (type 1) or a
 * list of placed image pieces (type 2), and both store indexes into coords rather than values. The
 * selected grid part keeps an extra per-cell value that holds bit flags taken from the remaining
 * parts.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpritePack
{
	/**
	 * 0 loads whole images, 1 also cuts them into tiles, 2 reads .pixels grids in place of images.
	 */
	private byte mode;
	
	private DataInputStream reader;
	
	/**
	 * One record per part: row 0 is a header starting with the type, row 1 the cell or piece data.
	 */
	private short[][][] frames;
	private short[][][] tileData;
	/**
	 * Shared (x, y) pairs that offsets, sizes, grid dimensions and source positions all point
	 * into.
	 */
	private short[][] coords;
	
	private Image[] images;
	private Image[][] frameImages;
	
	private String[] imagePaths;
	
	public int spriteCount;
	private int totalFrames;
	public int selected;


	private short tileHeight, tileWidth;

	
	public SpritePack(byte sheetMode) {
		mode = sheetMode;
	}
	
	/**
	 * Drops images, coordinates and part records for garbage collection; load must run again
	 * before paint or any getter.
	 */
	public final void release()
	{ 
		images = null;
		coords = null; 
		frames = null;
		frameImages = null;
		imagePaths = null;
		
		System.gc();
	}

    public final void load(String fileName, int allPartCount, int spritePartCount, int selectedPart) {
		try {
// At most 15 parts beyond spriteCount are allowed, since each becomes one bit of a short flag
// (bits 0 to 14 sum to 32767). A bad argument goes to the catch below before anything is read.
if(allPartCount - spritePartCount > 15 || selectedPart >= spritePartCount || allPartCount < 0 || spritePartCount < 0 || selectedPart < 0) {
throw new IllegalArgumentException(); }
			selected = selectedPart;
			totalFrames = allPartCount; spriteCount = spritePartCount;
			ResourceIndex lc;
			
            byte[] decompressed = (lc =new ResourceIndex("/package.lclll")).readEntry(fileName);
			
			reader = new DataInputStream(new ByteArrayInputStream(decompressed));
			
			reader.skipBytes(10);
			
			// 图片路径
                short imageCount = GameUtil.readByteAsShort(reader);
			imagePaths = new String[imageCount];
			// Each image record is one skipped byte, a length byte and six skipped bytes, then
			// that many 16-bit characters read with readShortLE.
			for(int imageIndex = 0; imageIndex < imageCount; imageIndex++) {
				String filePath = "";
				reader.skipBytes(1);
                short pathLength = GameUtil.readByteAsShort(reader);
				reader.skipBytes(6);
				
                for(int charIndex = 0; charIndex < pathLength; charIndex++) {
					filePath = new StringBuffer(String.valueOf(filePath)).append((char)GameUtil.readShortLE(reader)).toString();
				}
				// Mode 2 names a .pixels file and any other mode a .png, so a stored name hero
				// becomes /hero.png.
				switch(mode)
				{
                default:
						filePath = new StringBuffer("/").append(filePath).append(".png").toString();
						break;
					case 2:
						filePath = new StringBuffer("/").append(filePath).append(".pixels").toString();
						break;
				}
				imagePaths[imageIndex] = filePath;
			}
			
			coords = new short[GameUtil.readShortLE(reader)][2];
			for(int index = 0; index < coords.length; index++)
			{
				coords[index][0] = GameUtil.readShortLE(reader);
				coords[index][1] = GameUtil.readShortLE(reader);
			}
			
			reader.skip(1L);
			
			frames = new short[spriteCount][][];
			for(int k = 0; k < spriteCount; k++)
			{
                short type = GameUtil.readByteAsShort(reader);
				
				frames[k] = new short[2][];
				// The high nibble of the type byte selects the kind: 0x2 gives a grid (type 1) and
				// 0x4 a set of pieces (type 2).
				boolean grid = (type & 0xF0) == 0x20;
				boolean sprite = (type & 0xF0) == 0x40;
				if(grid)
				{
					// Grid header: type 1, then the coords indexes of the offset, the cell size
					// and the row/column counts.
					frames[k][0] = new short[4];
					// 精灵单元
					frames[k][0][0] = 1;
					
					for(int j = 0; j < 3; j++)
					{
						frames[k][0][j + 1] = GameUtil.readShortLE(reader);
					}
                    short internalFrameCount = GameUtil.readShortLE(reader); // 某部件本帧中间的部件数量
					
					// Other grid parts keep two values per cell: the image index and a source
					// coords index. The selected part keeps a third flag slot, zeroed here and
					// filled once all parts are read.
					if(k != selected)
					{
						// 过滤帧
						frames[k][1] = new short[internalFrameCount * 2];
						int q = 0;
						for(int i = 0; i < internalFrameCount; i++)
						{
							reader.skip(1L);
							
							frames[k][1][q++] = GameUtil.readByteAsShort(reader);
							frames[k][1][q++] = GameUtil.readShortLE(reader);
						}
					}
					else
					{
						// 默认帧
						frames[k][1] = new short[internalFrameCount * 3];
						int q = 0;
						for(int i = 0; i < internalFrameCount; i++)
						{
							reader.skip(1L);
							
							frames[k][1][q++] = GameUtil.readByteAsShort(reader);
							frames[k][1][q++] = GameUtil.readShortLE(reader);
							
							frames[k][1][q++] = 0;
						}
					}
				} 
				else if(sprite)
				{
					// Piece header: type 2, then the coords indexes of the offset and the overall
					// size.
					frames[k][0] = new short[3];
					// 图单元
					frames[k][0][0] = 2;
					
					for(int j = 0; j < 2; j++)
					{
						frames[k][0][j + 1] = GameUtil.readShortLE(reader);
					}
                    short internalSpriteCount = GameUtil.readShortLE(reader); // 精灵数量 
					
					// Four values per piece: the image index, then the coords indexes of its
					// position, source position and size.
					frames[k][1] = new short[internalSpriteCount * 4];
					int q = 0;
					for(int i = 0; i < internalSpriteCount; i++)
					{
						reader.skip(1L);
						
						frames[k][1][q++] = GameUtil.readByteAsShort(reader);
						frames[k][1][q++] = GameUtil.readShortLE(reader);
						frames[k][1][q++] = GameUtil.readShortLE(reader);
						frames[k][1][q++] = GameUtil.readShortLE(reader);
					}
				}
			}
			
			// 其余部件：在选中部件的第三个值上按位记录
			for(int index = 0; index < totalFrames - spriteCount; index++)
			{	
				// For each remaining part, every cell whose image byte is not 255 adds bit index
				// to the cell with the same position in the selected part. A cell filled in
				// remaining parts 0 and 2 gets 1 + 4 = 5.
				reader.skip(7L);
				short internalFrameCount = GameUtil.readShortLE(reader);
				
				for(int frameIndex = 0; frameIndex < internalFrameCount; frameIndex++)
				{
					reader.skip(1L);
					
					if(GameUtil.readByteAsShort(reader) != 255)
					{
						frames[selected][1][frameIndex * 3 + 2] = (short) (frames[selected][1][frameIndex * 3 + 2] + GameUtil.power(2, index));
					}
					
					reader.skip(2L);
				}
			}
			
			// Runs after the part records exist, because mode 1 sizes its tiles from the selected
			// part's cells.
			loadSheets(imagePaths);
			reader.close();

			System.gc();
		}
		catch(IllegalArgumentException e) {
			e.printStackTrace();
		} catch(Exception e) {
System.out.println("fuck, call Morgan");}
	}
	
	/**
	 * A grid measures cell size times cell count, so 16-pixel cells in 10 columns give 160. Pieces
	 * return their stored size, and any other type gives -1.
	 */
	public final short getWidth(int seq)
	{
		switch(getType(seq))
		{
			case 1:
				return (short) (getCellWidth(seq) * getColCount(seq));
			case 2:
				return coords[frames[seq][0][2]][0];
			default:
				return -1;
		}
	}
	
	public final short getHeight(int seq)
	{
		switch(getType(seq))
		{
			case 1:
				return (short) (getCellHeight(seq) * getRowCount(seq));
			case 2:
				return coords[frames[seq][0][2]][1];
			default:
				return -1;
		}
	}
	
	public final short getRowCount(int seq)
	{
		if(getType(seq) == 1)
		{
			return coords[frames[seq][0][3]][0];
		}
		
		return -1;
	}
	
	public final short getColCount(int seq)
	{
		if(getType(seq) == 1)
		{
			return coords[frames[seq][0][3]][1];
		}
		
		return -1;
		
	}
	
	public final short getCellWidth(int seq)
	{
		if(getType(seq) == 1)
		{
			return coords[frames[seq][0][2]][0];
		}
		
		return -1;
	}
	
	public final short getCellHeight(int seq)
	{
		if(getType(seq) == 1)
		{
			return coords[frames[seq][0][2]][1];
		}
		
		return -1;
	}
	
	public final short getType(int seq)
	{
		return frames[seq][0][0];
	}
	
	public final short getOffsetX(int seq)
	{
		return coords[frames[seq][0][1]][0];
	}
	
	public final short getOffsetY(int seq)
	{
		return coords[frames[seq][0][1]][1];
	}
	
	/**
	 * Draws the part clipped to the region given in part coordinates, with the region's top-left
	 * corner placed at screen point (x, y); perX and perY convert between the two.
	 */
	public final void paint(Graphics getReg, int seq, boolean mirror, int x, int y, int regionX, int regionY, int regionWidth, int regionHeight)
	{
		int perX = regionX - x;
		int perY = regionY - y;
		
		switch(getType(seq))
		{
			case 1:
				int startRow = 0;
				int endRow;
				// Only rows that meet the region are visited. With offset 0, 16-pixel cells,
				// regionY 40 and height 32, rows 2 to 4 are drawn, and the end is capped at the
				// row count.
				if(getOffsetY(seq) < regionY)
				{
					startRow = (regionY - getOffsetY(seq)) / getCellHeight(seq);
					endRow = ((regionY - getOffsetY(seq) + regionHeight) / getCellHeight(seq)) + 1;
				}
				else
				{
					endRow = (regionHeight / getCellHeight(seq)) + 1;
				}
				if(endRow > getRowCount(seq))
				{
					endRow = getRowCount(seq);
				}
				
				int startCol = 0;
				int endCol;
				if(getOffsetX(seq) < regionX)
				{
					startCol = (regionX - getOffsetX(seq)) / getCellWidth(seq);
					endCol = ((regionX - getOffsetX(seq) + regionWidth) / getCellWidth(seq)) + 1;
				}
				else
				{
					endCol = (regionWidth / getCellWidth(seq)) + 1;
				}
				if(endCol > getColCount(seq))
				{
					endCol = getColCount(seq);
				}
				
				int startX = getOffsetX(seq) + startCol * getCellWidth(seq);
				int startY = getOffsetY(seq) + startRow * getCellHeight(seq);
				
				int currentX = startX;
				int currentY = startY;
				
				for(int row = startRow; row < endRow; row++)
				{
					for(int col = startCol; col < endCol; col++)
					{
						// 255表示空格子
						if(getCellValue(row, col, seq, 30000) != 255)
						{	
							GameUtil.drawImageRegion(getReg, images[getCellValue(row, col, seq, 30000)], 
									currentX - perX, currentY - perY, 
									getCellValue(row, col, seq, 30001), 
									getCellValue(row, col, seq, 30002),
									getCellWidth(seq), getCellHeight(seq));
						}
						
						currentX += getCellWidth(seq);
					}
					
					currentX = startX;
					currentY += getCellHeight(seq);
				}
				
				break;
			case 2:
				int parts = frames[seq][1].length / 4;
				// A piece is skipped unless it overlaps the region. One that does is trimmed to
				// the region and its source corner is shifted by the same amount: partX 10 with
				// regionX 14 draws from source x + 4 at px 14, four pixels narrower.
				for(int part = 0; part < parts; part++)
				{
					int partX = getPartValue(seq, part, 30003) + getOffsetX(seq);
					int partY = getPartValue(seq, part, 30004) + getOffsetY(seq);
					short partWidth = getPartValue(seq, part, 30005);
					short partHeight = getPartValue(seq, part, 30006);
					
					if(partX <= regionX + regionWidth && partX + partWidth >= regionX && partY <= regionY + regionHeight && partY + partHeight  >= regionY)
					{
						short sourceX = getPartValue(seq, part, 30001);
						short sourceY = getPartValue(seq, part, 30002);
						short imageIndex = getPartValue(seq, part, 30000);
						
						int px = partX < regionX ? regionX : partX;
						int py = partY < regionY ? regionY : partY;
						int pw = partX + partWidth > regionX + regionWidth ? (regionX + regionWidth) - px : (partX + partWidth) - px;
						int ph = partY + partHeight > regionY + regionHeight ? (regionY + regionHeight) - py : (partY + partHeight) - py;
						
						GameUtil.drawImageRegion(getReg, images[imageIndex], 
								px - perX, py - perY, 
								sourceX - (partX - px), sourceY - (partY - py), 
								pw, ph);
					}
				}
				
				break;
		}
	}

	private void loadImages(String[] imagePath)
	{
		images = new Image[imagePath.length];
		for(int index = 0; index < imagePath.length; index++) {
			images[index] = GameUtil.createPackedImage(imagePath[index]);
		}
	}
	
	/**
	 * Mode 1 also cuts each image into tiles the size of the selected part's cells, row by row. A
	 * 64×32 image with 16×16 cells gives 8 tiles, numbered row*4+col, and edge strips narrower
	 * than a cell are dropped by integer division. Mode 2 fills tileData instead of images.
	 */
	private void loadSheets(String[] imagePath)
	{
		switch(mode)
		{
			case 0:
				
				loadImages(imagePath);
				
				break;
			case 1:
				
				loadImages(imagePath);

				// 按选中部件的格子大小切分每张图
				frameImages = new Image[imagePath.length][];
				for(int k = 0; k < imagePath.length; k++) {
					Image i = GameUtil.createPackedImage(imagePath[k]);
					int w = i.getWidth();
					int h = i.getHeight();
					tileWidth = getCellWidth(selected);
					tileHeight = getCellHeight(selected);					

					frameImages[k] = new Image[(w / tileWidth) * (h / tileHeight)];
					int count = 0;
				for(int row = 0; row < h / tileHeight; row++) {				
					for(int col = 0; col < w / tileWidth; col++) {
						Image temp = Image.createImage(tileWidth, tileHeight);
						Graphics g = temp.getGraphics();
						g.drawImage(i, -(col * tileWidth), -(row * tileHeight), Graphics.TOP | Graphics.LEFT);
			
						frameImages[k][count] = temp;
						count++;
					}}
				}
				break;
			case 2:
				tileData = new short[imagePath.length][][];
				for(int index = 0; index < imagePath.length; index++) {
					tileData[index] = GameUtil.readShortGrid(imagePath[index]);
				}
				break;
		}		
	}
	
	/**
	 * x is the row and y the column. Cells are stored row by row, three values each in the
	 * selected part and two elsewhere, so row 2, column 3 of a 10-column selected part starts at
	 * 10*3*2 + 3*3 = 69. A non-grid part gives -1 and an unknown flag -2.
	 */
	private short getCellValue(int x, int y, int seq, int index)
	{
		if(getType(seq) != 1)
		{
			return -1;
		}
		
		int indexByX = 0;
		
		// 选中部件每格3个值，其余每格2个值
		if(seq == selected)
			indexByX = getColCount(seq) * 3 * x + y * 3;
		else
			indexByX = getColCount(seq) * 2 * x + y * 2;
		
		switch(index)
		{
			case 30000:
				return frames[seq][1][indexByX];
			case 30001:
				return coords[frames[seq][1][indexByX + 1]][0];
			case 30002:
				return coords[frames[seq][1][indexByX + 1]][1];
			default:
				// 胡乱传了个参数，直接返回-2
				return -2;
		}
	}
	
	/**
	 * Flag 30000 gives the image index; 30001/30002 give the source, 30003/30004 the position and
	 * 30005/30006 the size, each looked up in coords. A non-piece part gives -1 and an unknown
	 * flag -2.
	 */
	private short getPartValue(int seq, int index, int flag)
	{
		if(getType(seq) != 2)
		{
			return -1;
		}
		
		switch(flag)
		{
			case 30000:
				return frames[seq][1][index * 4];
			case 30001:
				return coords[frames[seq][1][index * 4 + 2]][0];
			case 30002:
				return coords[frames[seq][1][index * 4 + 2]][1];
			case 30003:
				return coords[frames[seq][1][index * 4 + 1]][0];
			case 30004:
				return coords[frames[seq][1][index * 4 + 1]][1];
			case 30005:
				return coords[frames[seq][1][index * 4 + 3]][0];
			case 30006:
				return coords[frames[seq][1][index * 4 + 3]][1];
			default:
				return -2;
		}
	}
}
